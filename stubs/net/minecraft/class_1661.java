// Stand-in for Minecraft 1.21.3's net.minecraft.entity.player.PlayerInventory (intermediary class_1661):
// slots 0-8 hotbar, 9-35 main, 36-39 armour (feet to head), 40 off hand.
package net.minecraft;

public class class_1661 extends class_1277 {
    public int field_7545;

    public class_1661() { super(41); }

    /**
     * Unlike the game, a selected slot outside 0-8 is read here, not returned as empty.
     */
    public class_1799 getMainHandStack() { return method_5438(field_7545); }
}
