// Stand-in for Minecraft 1.21.3's net.minecraft.client.gui.screen.ingame.GenericContainerScreen (intermediary class_476).
package net.minecraft;

public class class_476 extends class_465<class_1707> {
    public class_476(class_1707 handler, class_1661 inventory, class_2561 title) {
        super(handler, inventory, title);
        backgroundHeight = 114 + handler.rows * 18;
    }
}
