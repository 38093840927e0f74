// Stand-in for Cloth Config's me.shedaniel.clothconfig2.impl.builders.TextFieldBuilder: a free text field.
package me.shedaniel.clothconfig2.impl.builders;

import java.util.function.Function;
import me.shedaniel.clothconfig2.api.AbstractConfigListEntry;
import me.shedaniel.clothconfig2.gui.ClothConfigScreen;
import net.minecraft.class_2561;

public class TextFieldBuilder extends FieldBuilder<String, TextFieldBuilder> {
    public TextFieldBuilder(class_2561 name, String value) {
        super(name, value);
    }

    @Override
    public AbstractConfigListEntry build() {
        return new ClothConfigScreen.TextEntry<>(name, value, defaultValue, tooltip, saveConsumer, Function.identity(), Function.identity(), null);
    }
}
