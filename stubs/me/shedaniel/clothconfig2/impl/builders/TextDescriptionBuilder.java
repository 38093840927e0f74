// Stand-in for Cloth Config's me.shedaniel.clothconfig2.impl.builders.TextDescriptionBuilder: a row of wrapped text.
package me.shedaniel.clothconfig2.impl.builders;

import me.shedaniel.clothconfig2.api.AbstractConfigListEntry;
import me.shedaniel.clothconfig2.gui.ClothConfigScreen;
import net.minecraft.class_2561;

public class TextDescriptionBuilder {
    private final class_2561 text;

    public TextDescriptionBuilder(class_2561 text) {
        this.text = text;
    }

    public AbstractConfigListEntry build() {
        return new ClothConfigScreen.TextDescriptionEntry(text);
    }
}
