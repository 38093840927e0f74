// Stand-in for Minecraft 1.21.3's net.minecraft.screen.GenericContainerScreenHandler (intermediary class_1707).
package net.minecraft;

public class class_1707 extends class_1703 {
    public final int rows;

    public class_1707(class_3917 type, int syncId, class_1661 playerInv, class_1263 inv, int rows) {
        // Unlike the game, this does no inventory size check and no onOpen call.
        super(type, syncId);
        this.rows = rows;
        for (int r = 0; r < rows; r++) for (int c = 0; c < 9; c++) addSlot(new class_1735(inv, r * 9 + c, 8 + c * 18, 18 + r * 18));
        addPlayerSlots(playerInv, 18 + rows * 18 + 13);
    }

    public static class_1707 method_19251(int syncId, class_1661 playerInv) {
        return new class_1707(class_3917.field_17327, syncId, playerInv, new class_1277(54), 6);
    }
}
