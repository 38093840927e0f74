// Stand-in for Minecraft 1.21.3's net.minecraft.world.chunk.ChunkManager (intermediary class_2802).
package net.minecraft;

public class class_2802 {
    private final class_1937 world;

    class_2802(class_1937 world) { this.world = world; }

    public boolean method_12123(int cx, int cz) { return world.isChunkLoaded(cx, cz); }
}
