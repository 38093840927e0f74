// Stand-in for Minecraft 1.21.3's net.minecraft.client.gui.screen.Screen (intermediary class_437).
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class class_437 implements class_364, class_4068 {
    /** Fabric API's ScreenEvents.AFTER_INIT hook (the game sets it): runs after every init(client, w, h). */
    public static Consumer<class_437> afterInitHook = s -> {};
    /** Modifier keys held (Ctrl, Shift, Alt), set by the game. */
    public static boolean ctrlDown, shiftDown, altDown;

    private final class_2561 title;
    protected class_310 field_22787;
    public int field_22789, field_22790;
    protected class_327 field_22793;
    private final List<class_364> children = new ArrayList<>();
    private final List<class_4068> drawables = new ArrayList<>();
    private class_364 focused;
    private boolean dragging;

    protected class_437(class_2561 title) { this.title = title; }

    public class_2561 method_25440() { return title; }

    /** Screen.init(client, width, height): called by setScreen and on resize. */
    public final void init(class_310 client, int width, int height) {
        field_22787 = client;
        field_22793 = client.field_1772;
        field_22789 = width;
        field_22790 = height;
        method_37067();
        focused = null;
        method_25426();
        afterInitHook.accept(this);
    }

    protected void method_25426() {}

    public void method_25393() {}

    @Override public void method_25394(class_332 ctx, int mx, int my, float delta) {
        for (class_4068 d : new ArrayList<>(drawables)) d.method_25394(ctx, mx, my, delta);
    }

    /** Dims the world behind the screen. */
    public void method_25420(class_332 ctx, int mx, int my, float delta) {
        // A flat translucent fill stands in for Minecraft's blurred, darkened background.
        ctx.method_25294(0, 0, field_22789, field_22790, 0xC0101010);
    }

    public void method_25419() { field_22787.method_1507(null); }

    public boolean method_25421() { return true; }

    /**
     * Reads the static flags rather than asking the window whether the key is held, as Minecraft
     * does.
     */
    public static boolean method_25441() { return ctrlDown; }

    public static boolean method_25442() { return shiftDown; }

    public static boolean method_25443() { return altDown; }

    protected <T extends class_364 & class_4068 & class_6379> T method_37063(T child) {
        children.add(child);
        drawables.add(child);
        return child;
    }

    protected void method_37067() { children.clear(); drawables.clear(); }

    public List<class_364> children() { return children; }

    public void setFocused(class_364 e) {
        if (focused == e) return;
        if (focused != null) focused.method_25365(false);
        focused = e;
        if (e != null) e.method_25365(true);
    }

    @Override public void method_25365(boolean f) { if (!f) setFocused(null); }

    @Override public boolean method_25370() { return focused != null; }

    @Override public boolean method_25402(double x, double y, int button) {
        for (class_364 e : new ArrayList<>(children)) {
            if (e.method_25402(x, y, button)) {
                setFocused(e);
                if (button == 0) dragging = true;
                return true;
            }
        }
        return false;
    }

    @Override public boolean method_25406(double x, double y, int button) {
        if (button == 0 && dragging) {
            dragging = false;
            if (focused != null) return focused.method_25406(x, y, button);
        }
        for (class_364 e : children) if (e.isMouseOver(x, y)) return e.method_25406(x, y, button);
        return false;
    }

    @Override public boolean method_25403(double x, double y, int button, double dx, double dy) {
        return focused != null && dragging && button == 0 && focused.method_25403(x, y, button, dx, dy);
    }

    @Override public boolean method_25401(double x, double y, double h, double v) {
        for (class_364 e : children) if (e.isMouseOver(x, y)) return e.method_25401(x, y, h, v);
        return false;
    }

    /** Escape closes the screen; other keys go to the focused element. */
    @Override public boolean method_25404(int key, int scan, int mods) {
        // Escape closes without the close-on-escape check Minecraft makes, and Tab and arrow keys
        // move no focus here, unlike Minecraft.
        if (key == 256) { method_25419(); return true; }
        return focused != null && focused.method_25404(key, scan, mods);
    }

    @Override public boolean method_16803(int key, int scan, int mods) {
        return focused != null && focused.method_16803(key, scan, mods);
    }

    @Override public boolean method_25400(char c, int mods) {
        return focused != null && focused.method_25400(c, mods);
    }
}
