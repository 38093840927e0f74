// Stand-in for Minecraft 1.21.3's net.minecraft.world.chunk.Chunk (intermediary class_2791): a 16x16 column of the world.
package net.minecraft;

public class class_2791 implements class_1922 {
    protected final class_1937 world;
    public final int cx, cz;

    class_2791(class_1937 world, int cx, int cz) { this.world = world; this.cx = cx; this.cz = cz; }

    @Override public class_2680 method_8320(class_2338 pos) { return world.method_8320(pos); }

    public int method_12005(class_2902.class_2903 type, int x, int z) {
        return world.method_8624(type, (cx << 4) + (x & 15), (cz << 4) + (z & 15));
    }
}
