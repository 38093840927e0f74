// Stand-in for Cloth Config's me.shedaniel.clothconfig2.api.AbstractConfigListEntry: one row of the settings screen.
package me.shedaniel.clothconfig2.api;

import me.shedaniel.clothconfig2.gui.ClothConfigScreen;

public abstract class AbstractConfigListEntry {
    /** Adds the row's widgets and drawings to the screen at y; returns where the next row starts. */
    public abstract int layout(ClothConfigScreen screen, int y);

    /** Hands the current value to the entry's save consumer. */
    public void save() {
    }

    /** Why the value cannot be saved, or null. */
    public String getError() {
        return null;
    }
}
