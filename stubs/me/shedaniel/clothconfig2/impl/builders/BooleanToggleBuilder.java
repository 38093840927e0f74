// Stand-in for Cloth Config's me.shedaniel.clothconfig2.impl.builders.BooleanToggleBuilder: a Yes/No button.
package me.shedaniel.clothconfig2.impl.builders;

import java.util.function.Function;
import me.shedaniel.clothconfig2.api.AbstractConfigListEntry;
import me.shedaniel.clothconfig2.gui.ClothConfigScreen;
import net.minecraft.class_2561;

public class BooleanToggleBuilder extends FieldBuilder<Boolean, BooleanToggleBuilder> {
    private Function<Boolean, class_2561> yesNo = b -> class_2561.method_43470(b ? "Yes" : "No");

    public BooleanToggleBuilder(class_2561 name, boolean value) {
        super(name, value);
    }

    public BooleanToggleBuilder setYesNoTextSupplier(Function<Boolean, class_2561> yesNo) {
        this.yesNo = yesNo;
        return this;
    }

    @Override
    public AbstractConfigListEntry build() {
        return new ClothConfigScreen.ButtonEntry<>(name, value, defaultValue, tooltip, saveConsumer, yesNo, b -> !b);
    }
}
