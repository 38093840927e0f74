// Stand-in for Minecraft 1.21.3's net.minecraft.client.gui.widget.ClickableWidget (intermediary class_339).
package net.minecraft;

public abstract class class_339 implements class_4068, class_364, class_6379 {
    public int x, y, width, height;
    private class_2561 message;
    public boolean field_22764 = true;
    public boolean field_22763 = true;
    public class_7919 tooltip;
    private boolean hovered;
    private boolean focused;

    protected class_339(int x, int y, int width, int height, class_2561 message) {
        this.x = x; this.y = y; this.width = width; this.height = height; this.message = message;
    }

    @Override public void method_25394(class_332 ctx, int mx, int my, float delta) {
        if (!field_22764) return;
        // Hover ignores the scissor area, which Minecraft also checks.
        hovered = isMouseOver(mx, my);
        method_48579(ctx, mx, my, delta);
    }

    protected abstract void method_48579(class_332 ctx, int mx, int my, float delta);

    /** Left click on the widget: {@link #onClick}, returns true. */
    @Override public boolean method_25402(double mx, double my, int button) {
        // No click sound is played here, unlike Minecraft, which plays one before onClick.
        if (!field_22763 || !field_22764 || button != 0 || !isMouseOver(mx, my)) return false;
        onClick(mx, my);
        return true;
    }

    public void onClick(double mx, double my) {}

    @Override public boolean isMouseOver(double mx, double my) {
        return field_22764 && mx >= x && my >= y && mx < x + width && my < y + height;
    }

    @Override public void method_25365(boolean f) { focused = f; }

    @Override public boolean method_25370() { return focused; }

    public void method_46421(int x) { this.x = x; }

    public void method_46419(int y) { this.y = y; }

    public int method_46426() { return x; }

    public int method_46427() { return y; }

    public int method_25368() { return width; }

    public int method_25364() { return height; }

    public boolean method_49606() { return hovered; }

    public class_2561 method_25369() { return message; }

    public void method_47400(class_7919 t) { tooltip = t; }
}
