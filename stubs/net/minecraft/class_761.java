// Stand-in for Minecraft 1.21.3's net.minecraft.client.render.WorldRenderer (intermediary class_761).
// render lists what a frame shows near the player beyond plain terrain: entities drawn with an outline
// "[glow] <name> #rrggbb", chests "[chest] x,y,z lid=<0..1>" and barrels "[block] x,y,z <id> open=<bool>".
package net.minecraft;

import java.util.List;

public class class_761 {
    private final class_310 client;
    private final class_5819 random = class_5819.method_43049(42L);

    public class_761(class_310 client) { this.client = client; }

    /** Marks blocks to be drawn again; every frame is drawn afresh here. */
    public void method_18146(int x1, int y1, int z1, int x2, int y2, int z2) {}

    public void render(List<String> out, int radius) {
        class_638 w = client.field_1687;
        class_746 p = client.field_1724;
        if (w == null || p == null) return;
        for (class_1297 e : w.method_18112()) {
            if (e != p && near(p, e.method_24515(), radius) && e.method_5851()) {
                String name = e instanceof class_1657 o ? o.method_7334().getName() : class_7923.field_41177.method_10221(e.method_5864()).toString();
                out.add(String.format("[glow] %s #%06X", name, e.method_22861() & 0xFFFFFF));
            }
        }
        for (class_2586 be : w.blockEntities()) {
            if (be instanceof class_2595 c && near(p, c.method_11016(), radius)) {
                out.add("[chest] " + c.method_11016() + " lid=" + c.method_11274(0f));
            }
        }
        class_2338 at = p.method_24515();
        class_2338.class_2339 pos = new class_2338.class_2339();
        for (int x = -radius; x <= radius; x++) for (int y = -radius; y <= radius; y++) for (int z = -radius; z <= radius; z++) {
            class_2680 s = w.method_8320(pos.method_10103(at.method_10263() + x, at.method_10264() + y, at.method_10260() + z));
            if (!(s.method_26204() instanceof class_3708)) continue;
            client.method_1541().method_3355(s, pos.toImmutable(), w, new class_4587(), (st, bp) -> out.add("[block] " + bp + " "
                    + class_7923.field_41175.method_10221(st.method_26204()) + " open=" + st.method_11654(class_3708.field_18006)), true, random);
        }
    }

    private static boolean near(class_1297 p, class_2338 b, int r) {
        return Math.abs(b.method_10263() - p.x) <= r + 1 && Math.abs(b.method_10264() - p.y) <= r + 1 && Math.abs(b.method_10260() - p.z) <= r + 1;
    }
}
