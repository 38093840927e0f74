// Stand-in for Cloth Config's me.shedaniel.clothconfig2.impl.builders.DropdownMenuBuilder: a text field with suggested
// values (listed in its tooltip); outside suggestion mode the value must be one of them.
package me.shedaniel.clothconfig2.impl.builders;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import me.shedaniel.clothconfig2.api.AbstractConfigListEntry;
import me.shedaniel.clothconfig2.gui.ClothConfigScreen;
import net.minecraft.class_2561;

public class DropdownMenuBuilder<T> extends FieldBuilder<T, DropdownMenuBuilder<T>> {
    private final Function<String, T> toObject;
    private final List<T> selections = new ArrayList<>();
    private boolean suggestionMode = true;

    public DropdownMenuBuilder(class_2561 name, TopCellElementBuilder<T> topCell) {
        super(name, topCell.value);
        this.toObject = topCell.toObject;
    }

    public DropdownMenuBuilder<T> setSelections(Iterable<T> selections) {
        this.selections.clear();
        selections.forEach(this.selections::add);
        return this;
    }

    public DropdownMenuBuilder<T> setSuggestionMode(boolean suggestionMode) {
        this.suggestionMode = suggestionMode;
        return this;
    }

    @Override
    public AbstractConfigListEntry build() {
        List<class_2561> lines = new ArrayList<>(List.of(tooltip));
        lines.add(class_2561.method_43470("Suggestions:"));
        for (T s : selections) lines.add(class_2561.method_43470(" " + s));
        return new ClothConfigScreen.TextEntry<>(name, value, defaultValue, lines.toArray(new class_2561[0]), saveConsumer,
                String::valueOf, s -> {
                    T v = toObject.apply(s);
                    if (!suggestionMode && !selections.contains(v)) throw new IllegalArgumentException("Not one of the choices");
                    return v;
                }, null);
    }

    /** The field's starting value and how typed text becomes a value. */
    public static final class TopCellElementBuilder<T> {
        private final T value;
        private final Function<String, T> toObject;

        private TopCellElementBuilder(T value, Function<String, T> toObject) {
            this.value = value;
            this.toObject = toObject;
        }

        public static <T> TopCellElementBuilder<T> of(T value, Function<String, T> toObject) {
            return new TopCellElementBuilder<>(value, toObject);
        }
    }
}
