// Stand-in for Minecraft 1.21.3's net.minecraft.util.math.BlockPos (intermediary class_2338).
package net.minecraft;

public class class_2338 {
    protected int x, y, z;

    public class_2338(int x, int y, int z) { this.x = x; this.y = y; this.z = z; }

    public int method_10263() { return x; }

    public int method_10264() { return y; }

    public int method_10260() { return z; }

    public long method_10063() { return method_10064(x, y, z); }

    /** x in 26 bits, z in 26 bits, y in 12 bits, as Minecraft packs them. */
    public static long method_10064(int x, int y, int z) {
        return ((long) x & 0x3FFFFFFL) << 38 | ((long) z & 0x3FFFFFFL) << 12 | ((long) y & 0xFFFL);
    }

    public class_2338 toImmutable() { return new class_2338(x, y, z); }

    @Override public boolean equals(Object o) {
        return o instanceof class_2338 p && p.x == x && p.y == y && p.z == z;
    }

    @Override public int hashCode() { return (y + z * 31) * 31 + x; }

    /**
     * Gives x,y,z, unlike Minecraft's BlockPos, which prints BlockPos{x=…, y=…, z=…}.
     */
    @Override public String toString() { return x + "," + y + "," + z; }

    /** BlockPos.Mutable. */
    public static class class_2339 extends class_2338 {
        public class_2339() { super(0, 0, 0); }

        public class_2339 method_10103(int x, int y, int z) { this.x = x; this.y = y; this.z = z; return this; }
    }
}
