// Stand-in for Cloth Config's me.shedaniel.clothconfig2.impl.builders.EnumSelectorBuilder: a button cycling the constants.
package me.shedaniel.clothconfig2.impl.builders;

import java.util.function.Function;
import me.shedaniel.clothconfig2.api.AbstractConfigListEntry;
import me.shedaniel.clothconfig2.gui.ClothConfigScreen;
import net.minecraft.class_2561;

public class EnumSelectorBuilder<T extends Enum<?>> extends FieldBuilder<T, EnumSelectorBuilder<T>> {
    private final T[] constants;
    @SuppressWarnings("rawtypes")
    private Function<Enum, class_2561> nameProvider = e -> class_2561.method_43470(e.name());

    public EnumSelectorBuilder(class_2561 name, Class<T> type, T value) {
        super(name, value);
        constants = type.getEnumConstants();
    }

    @SuppressWarnings("rawtypes")
    public EnumSelectorBuilder<T> setEnumNameProvider(Function<Enum, class_2561> nameProvider) {
        this.nameProvider = nameProvider;
        return this;
    }

    @Override
    public AbstractConfigListEntry build() {
        return new ClothConfigScreen.ButtonEntry<T>(name, value, defaultValue, tooltip, saveConsumer,
                nameProvider::apply, v -> constants[(v.ordinal() + 1) % constants.length]);
    }
}
