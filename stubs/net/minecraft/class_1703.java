// Stand-in for Minecraft 1.21.3's net.minecraft.screen.ScreenHandler (intermediary class_1703).
package net.minecraft;

import java.util.List;

public abstract class class_1703 {
    public final class_2371<class_1735> field_7761 = new class_2371<>();
    public final int field_7763;
    private final class_3917 type;

    protected class_1703(class_3917 type, int syncId) { this.type = type; this.field_7763 = syncId; }

    public class_3917 getType() { return type; }

    protected class_1735 addSlot(class_1735 s) {
        s.field_7874 = field_7761.size();
        field_7761.add(s);
        return s;
    }

    /** Fills the slots in order from a server's contents list. */
    public void updateSlotStacks(List<class_1799> stacks) {
        for (int i = 0; i < stacks.size() && i < field_7761.size(); i++) field_7761.get(i).setStack(stacks.get(i));
    }

    /** The player's main inventory (27 slots) and hotbar (9) below a container's slots, starting at y. */
    protected void addPlayerSlots(class_1661 inv, int y) {
        for (int r = 0; r < 3; r++) for (int c = 0; c < 9; c++) addSlot(new class_1735(inv, 9 + r * 9 + c, 8 + c * 18, y + r * 18));
        for (int c = 0; c < 9; c++) addSlot(new class_1735(inv, c, 8 + c * 18, y + 58));
    }
}
