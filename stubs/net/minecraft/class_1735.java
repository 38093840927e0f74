// Stand-in for Minecraft 1.21.3's net.minecraft.screen.slot.Slot (intermediary class_1735).
package net.minecraft;

public class class_1735 {
    public final class_1263 inventory;
    private final int index;
    public final int x, y;
    public int field_7874;

    public class_1735(class_1263 inventory, int index, int x, int y) {
        this.inventory = inventory; this.index = index; this.x = x; this.y = y;
    }

    public class_1799 method_7677() { return inventory.method_5438(index); }

    public boolean method_7681() { return !method_7677().method_7960(); }

    /**
     * Unlike Slot.setStack in the game, no markDirty call follows.
     */
    public void setStack(class_1799 s) { inventory.setStack(index, s); }
}
