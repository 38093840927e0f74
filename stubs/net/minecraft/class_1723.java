// Stand-in for Minecraft 1.21.3's net.minecraft.screen.PlayerScreenHandler (intermediary class_1723):
// slots 0-4 crafting, 5-8 armour (head to feet), 9-35 main, 36-44 hotbar, 45 off hand.
package net.minecraft;

public class class_1723 extends class_1703 {
    public class_1723(class_1661 inv) {
        super(null, 0);
        class_1277 crafting = new class_1277(5);
        for (int i = 0; i < 5; i++) addSlot(new class_1735(crafting, i, 0, 0));
        for (int i = 0; i < 4; i++) addSlot(new class_1735(inv, 39 - i, 8, 8 + i * 18));
        addPlayerSlots(inv, 84);
        addSlot(new class_1735(inv, 40, 77, 62));
    }
}
