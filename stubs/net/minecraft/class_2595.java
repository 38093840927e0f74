// Stand-in for Minecraft 1.21.3's net.minecraft.block.entity.ChestBlockEntity (intermediary class_2595).
package net.minecraft;

public class class_2595 extends class_2586 {
    public class_2595(class_2338 pos) { super(pos); }

    /** How far the lid is open (0 closed, 1 open); no one opens chests in the world here. */
    public float method_11274(float tickDelta) { return 0f; }
}
