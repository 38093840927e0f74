// Stand-in for Minecraft 1.21.3's net.minecraft.world.chunk.ChunkStatus (intermediary class_2806).
package net.minecraft;

public final class class_2806 {
    public static final class_2806 field_12803 = new class_2806();
}
