// Stand-in for Cloth Config's me.shedaniel.clothconfig2.impl.builders.ColorFieldBuilder: an RGB colour as #RRGGBB.
package me.shedaniel.clothconfig2.impl.builders;

import me.shedaniel.clothconfig2.api.AbstractConfigListEntry;
import me.shedaniel.clothconfig2.gui.ClothConfigScreen;
import net.minecraft.class_2561;

public class ColorFieldBuilder extends FieldBuilder<Integer, ColorFieldBuilder> {
    public ColorFieldBuilder(class_2561 name, int rgb) {
        super(name, rgb);
    }

    @Override
    public AbstractConfigListEntry build() {
        return new ClothConfigScreen.TextEntry<>(name, value, defaultValue, tooltip, saveConsumer,
                v -> String.format("#%06X", v & 0xFFFFFF), s -> {
                    String hex = s.trim().replaceFirst("^(#|0x)", "");
                    if (!hex.matches("[0-9a-fA-F]{1,6}")) throw new IllegalArgumentException("Not an RGB colour (#RRGGBB)");
                    return Integer.parseInt(hex, 16);
                }, null);
    }
}
