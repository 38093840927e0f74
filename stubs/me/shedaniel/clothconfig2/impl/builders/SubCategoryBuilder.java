// Stand-in for Cloth Config's me.shedaniel.clothconfig2.impl.builders.SubCategoryBuilder: a collapsible group of entries.
package me.shedaniel.clothconfig2.impl.builders;

import java.util.ArrayList;
import me.shedaniel.clothconfig2.api.AbstractConfigListEntry;
import me.shedaniel.clothconfig2.gui.ClothConfigScreen;
import net.minecraft.class_2561;

public class SubCategoryBuilder extends ArrayList<AbstractConfigListEntry> {
    private final class_2561 name;
    private boolean expanded;
    private class_2561[] tooltip = new class_2561[0];

    public SubCategoryBuilder(class_2561 name) {
        this.name = name;
    }

    public SubCategoryBuilder setExpanded(boolean expanded) {
        this.expanded = expanded;
        return this;
    }

    public SubCategoryBuilder setTooltip(class_2561... tooltip) {
        this.tooltip = tooltip;
        return this;
    }

    public AbstractConfigListEntry build() {
        return new ClothConfigScreen.SubCategoryEntry(name, tooltip, expanded, new ArrayList<>(this));
    }
}
