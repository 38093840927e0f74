// Stand-in for Minecraft 1.21.3's net.minecraft.client.gui.screen.ingame.HandledScreen (intermediary class_465):
// draws its slots, the tooltip of the hovered slot, and sends slot clicks.
package net.minecraft;

import java.util.List;

public abstract class class_465<T extends class_1703> extends class_437 {
    protected final T field_2797;
    protected int backgroundWidth = 176, backgroundHeight = 166, x, y;
    protected class_1735 field_2787;

    /**
     * The inventory argument is ignored here.
     */
    protected class_465(T handler, class_1661 inventory, class_2561 title) {
        super(title);
        this.field_2797 = handler;
    }

    public T method_17577() { return field_2797; }

    @Override protected void method_25426() {
        x = (field_22789 - backgroundWidth) / 2;
        y = (field_22790 - backgroundHeight) / 2;
    }

    @Override public void method_25394(class_332 ctx, int mx, int my, float delta) {
        method_25420(ctx, mx, my, delta);
        super.method_25394(ctx, mx, my, delta);
        ctx.method_51439(field_22793, method_25440(), x + 8, y + 6, 0x404040, false);
        field_2787 = slotAt(mx, my);
        for (class_1735 s : field_2797.field_7761) {
            ctx.method_51427(s.method_7677(), x + s.x, y + s.y);
            ctx.method_51432(field_22793, s.method_7677(), x + s.x, y + s.y, null);
        }
        method_2380(ctx, mx, my);
    }

    protected void method_2380(class_332 ctx, int mx, int my) {
        if (field_2787 != null && field_2787.method_7681()) {
            ctx.method_51434(field_22793, method_51454(field_2787.method_7677()), mx, my);
        }
    }

    protected List<class_2561> method_51454(class_1799 stack) {
        return stack.method_7950(class_1792.class_9635.DEFAULT, field_22787.field_1724, class_1836.BASIC);
    }

    /** The slot under the point (slots are 16x16). */
    public class_1735 slotAt(double mx, double my) {
        for (class_1735 s : field_2797.field_7761) {
            if (mx >= x + s.x - 1 && mx < x + s.x + 17 && my >= y + s.y - 1 && my < y + s.y + 17) return s;
        }
        return null;
    }

    @Override public boolean method_25402(double mx, double my, int button) {
        if (super.method_25402(mx, my, button)) return true;
        class_1735 s = slotAt(mx, my);
        if (s == null) return false;
        // Every click sends a plain pickup action with the raw button; Minecraft also handles
        // shift-click moves, drags and throws.
        field_22787.field_1761.method_2906(field_2797.field_7763, s.field_7874, button, class_1713.field_7790, field_22787.field_1724);
        return true;
    }

    /** Escape or the inventory key (E) closes the container. */
    @Override public boolean method_25404(int key, int scan, int mods) {
        // Key 69 is fixed here; Minecraft closes on whatever key the inventory binding is set to.
        if (key == 256 || key == 69) { method_25419(); return true; }
        return super.method_25404(key, scan, mods);
    }

    @Override public void method_25419() { field_22787.field_1724.method_7346(); }

    @Override public boolean method_25421() { return false; }
}
