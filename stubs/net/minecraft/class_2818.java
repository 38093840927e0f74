// Stand-in for Minecraft 1.21.3's net.minecraft.world.chunk.WorldChunk (intermediary class_2818).
package net.minecraft;

public class class_2818 extends class_2791 {
    class_2818(class_1937 world, int cx, int cz) { super(world, cx, cz); }
}
