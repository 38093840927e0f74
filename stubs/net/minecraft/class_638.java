// Stand-in for Minecraft 1.21.3's net.minecraft.client.world.ClientWorld (intermediary class_638):
// chunks within the view distance of the player are loaded.
package net.minecraft;

public class class_638 extends class_1937 {
    private final class_310 client;

    public class_638(class_310 client, String dimension) {
        super(dimension);
        this.client = client;
    }

    public Iterable<class_1297> method_18112() { return entities; }

    @Override public boolean isChunkLoaded(int cx, int cz) {
        class_746 p = client.field_1724;
        if (p == null || p.method_37908() != this) return false;
        int r = client.field_1690.method_38521();
        class_2338 at = p.method_24515();
        return Math.abs(cx - (at.method_10263() >> 4)) <= r && Math.abs(cz - (at.method_10260() >> 4)) <= r;
    }
}
