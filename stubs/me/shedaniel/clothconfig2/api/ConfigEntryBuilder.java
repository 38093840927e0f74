// Stand-in for Cloth Config's me.shedaniel.clothconfig2.api.ConfigEntryBuilder: starts the builder of each entry type.
package me.shedaniel.clothconfig2.api;

import java.util.List;
import me.shedaniel.clothconfig2.impl.builders.BooleanToggleBuilder;
import me.shedaniel.clothconfig2.impl.builders.ColorFieldBuilder;
import me.shedaniel.clothconfig2.impl.builders.DropdownMenuBuilder;
import me.shedaniel.clothconfig2.impl.builders.EnumSelectorBuilder;
import me.shedaniel.clothconfig2.impl.builders.FloatFieldBuilder;
import me.shedaniel.clothconfig2.impl.builders.IntSliderBuilder;
import me.shedaniel.clothconfig2.impl.builders.StringListBuilder;
import me.shedaniel.clothconfig2.impl.builders.SubCategoryBuilder;
import me.shedaniel.clothconfig2.impl.builders.TextDescriptionBuilder;
import me.shedaniel.clothconfig2.impl.builders.TextFieldBuilder;
import net.minecraft.class_2561;

public class ConfigEntryBuilder {
    ConfigEntryBuilder() {
    }

    public BooleanToggleBuilder startBooleanToggle(class_2561 name, boolean value) {
        return new BooleanToggleBuilder(name, value);
    }

    public IntSliderBuilder startIntSlider(class_2561 name, int value, int min, int max) {
        return new IntSliderBuilder(name, value, min, max);
    }

    public TextFieldBuilder startStrField(class_2561 name, String value) {
        return new TextFieldBuilder(name, value);
    }

    public TextDescriptionBuilder startTextDescription(class_2561 text) {
        return new TextDescriptionBuilder(text);
    }

    public <T extends Enum<?>> EnumSelectorBuilder<T> startEnumSelector(class_2561 name, Class<T> type, T value) {
        return new EnumSelectorBuilder<>(name, type, value);
    }

    public FloatFieldBuilder startFloatField(class_2561 name, float value) {
        return new FloatFieldBuilder(name, value);
    }

    public <T> DropdownMenuBuilder<T> startDropdownMenu(class_2561 name, DropdownMenuBuilder.TopCellElementBuilder<T> topCell) {
        return new DropdownMenuBuilder<>(name, topCell);
    }

    public StringListBuilder startStrList(class_2561 name, List<String> value) {
        return new StringListBuilder(name, value);
    }

    public SubCategoryBuilder startSubCategory(class_2561 name) {
        return new SubCategoryBuilder(name);
    }

    public ColorFieldBuilder startColorField(class_2561 name, int rgb) {
        return new ColorFieldBuilder(name, rgb);
    }
}
