// Stand-in for Minecraft 1.21.3's net.minecraft.client.gui.widget.TextFieldWidget (intermediary class_342).
package net.minecraft;

import java.util.function.Consumer;
import java.util.function.Predicate;

public class class_342 extends class_339 {
    private final class_327 font;
    private String text = "";
    private int maxLength = 32;
    private int color = 0xE0E0E0;
    private Consumer<String> listener;
    private Predicate<String> predicate = s -> true;
    private class_2561 placeholder;

    public class_342(class_327 font, int x, int y, int w, int h, class_2561 message) {
        super(x, y, w, h, message);
        this.font = font;
    }

    public void method_1852(String s) {
        if (!predicate.test(s)) return;
        text = s.length() > maxLength ? s.substring(0, maxLength) : s;
        if (listener != null) listener.accept(text);
    }

    public String method_1882() { return text; }

    public void method_1862(boolean v) { field_22764 = v; }

    public void method_1863(Consumer<String> l) { listener = l; }

    public void method_1868(int c) { color = c; }

    public void method_1880(int max) {
        maxLength = max;
        if (text.length() > max) method_1852(text.substring(0, max));
    }

    public void method_1890(Predicate<String> p) { predicate = p; }

    public void method_47404(class_2561 p) { placeholder = p; }

    /** Typing adds at the end (the cursor stays at the end). */
    @Override public boolean method_25400(char c, int mods) {
        if (!method_25370() || !field_22764 || c < ' ' || c == 127 || c == '\u00a7') return false;
        if (text.length() < maxLength) method_1852(text + c);
        return true;
    }

    /** Backspace removes the last character. */
    @Override public boolean method_25404(int key, int scan, int mods) {
        if (!method_25370() || !field_22764) return false;
        // Only backspace is handled; Minecraft also handles delete, the arrow keys, home, end and
        // copy and paste shortcuts.
        if (key == 259 && !text.isEmpty()) { method_1852(text.substring(0, text.length() - 1)); return true; }
        return false;
    }

    @Override protected void method_48579(class_332 ctx, int mx, int my, float delta) {
        // Draws only a black fill, without the border or cursor Minecraft draws.
        ctx.method_25294(x, y, x + width, y + height, 0xFF000000);
        if (!text.isEmpty()) ctx.method_51433(font, text, x + 4, y + (height - 8) / 2, color, true);
        else if (placeholder != null) ctx.method_51439(font, placeholder, x + 4, y + (height - 8) / 2, 0xFF707070, true);
    }
}
