// Stand-in for Cloth Config's me.shedaniel.clothconfig2.impl.builders.FloatFieldBuilder: a number field; a value
// outside min..max blocks saving.
package me.shedaniel.clothconfig2.impl.builders;

import me.shedaniel.clothconfig2.api.AbstractConfigListEntry;
import me.shedaniel.clothconfig2.gui.ClothConfigScreen;
import net.minecraft.class_2561;

public class FloatFieldBuilder extends FieldBuilder<Float, FloatFieldBuilder> {
    private float min = -Float.MAX_VALUE, max = Float.MAX_VALUE;

    public FloatFieldBuilder(class_2561 name, float value) {
        super(name, value);
    }

    public FloatFieldBuilder setMin(float min) {
        this.min = min;
        return this;
    }

    public FloatFieldBuilder setMax(float max) {
        this.max = max;
        return this;
    }

    @Override
    public AbstractConfigListEntry build() {
        return new ClothConfigScreen.TextEntry<>(name, value, defaultValue, tooltip, saveConsumer, String::valueOf, s -> {
            float v;
            try {
                v = Float.parseFloat(s.trim());
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("Not a number");
            }
            if (v < min || v > max) throw new IllegalArgumentException("Must be between " + min + " and " + max);
            return v;
        }, null);
    }
}
