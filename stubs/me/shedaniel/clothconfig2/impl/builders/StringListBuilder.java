// Stand-in for Cloth Config's me.shedaniel.clothconfig2.impl.builders.StringListBuilder: a list edited as comma-separated text.
package me.shedaniel.clothconfig2.impl.builders;

import java.util.ArrayList;
import java.util.List;
import me.shedaniel.clothconfig2.api.AbstractConfigListEntry;
import me.shedaniel.clothconfig2.gui.ClothConfigScreen;
import net.minecraft.class_2561;

public class StringListBuilder extends FieldBuilder<List<String>, StringListBuilder> {
    public StringListBuilder(class_2561 name, List<String> value) {
        super(name, value);
    }

    @Override
    public AbstractConfigListEntry build() {
        return new ClothConfigScreen.TextEntry<>(name, value, defaultValue, tooltip, saveConsumer, v -> String.join(", ", v), s -> {
            List<String> out = new ArrayList<>();
            for (String item : s.split(",")) if (!item.isBlank()) out.add(item.trim());
            return out;
        }, null);
    }
}
