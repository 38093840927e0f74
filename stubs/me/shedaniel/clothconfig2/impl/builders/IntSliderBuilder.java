// Stand-in for Cloth Config's me.shedaniel.clothconfig2.impl.builders.IntSliderBuilder: an integer kept within min..max
// (typed into a field; the row's label shows the value text).
package me.shedaniel.clothconfig2.impl.builders;

import java.util.function.Function;
import me.shedaniel.clothconfig2.api.AbstractConfigListEntry;
import me.shedaniel.clothconfig2.gui.ClothConfigScreen;
import net.minecraft.class_2561;

public class IntSliderBuilder extends FieldBuilder<Integer, IntSliderBuilder> {
    private final int min, max;
    private Function<Integer, class_2561> textGetter = v -> class_2561.method_43470(String.valueOf(v));

    public IntSliderBuilder(class_2561 name, int value, int min, int max) {
        super(name, value);
        this.min = min;
        this.max = max;
    }

    public IntSliderBuilder setTextGetter(Function<Integer, class_2561> textGetter) {
        this.textGetter = textGetter;
        return this;
    }

    @Override
    public AbstractConfigListEntry build() {
        return new ClothConfigScreen.TextEntry<>(name, value, defaultValue, tooltip, saveConsumer, String::valueOf, s -> {
            try {
                return Math.max(min, Math.min(max, Integer.parseInt(s.trim())));
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("Not a whole number");
            }
        }, textGetter);
    }
}
