// Stand-in for Minecraft 1.21.3's net.minecraft.client.gui.widget.EditBoxWidget (intermediary class_7529): multi-line text box.
package net.minecraft;

import java.util.function.Consumer;

public class class_7529 extends class_339 {
    private final class_327 font;
    private final class_2561 placeholder;
    private String text = "";
    private int maxLength = Integer.MAX_VALUE;
    private Consumer<String> listener = s -> {};

    public class_7529(class_327 font, int x, int y, int w, int h, class_2561 placeholder, class_2561 message) {
        super(x, y, w, h, message);
        this.font = font;
        this.placeholder = placeholder;
    }

    public void method_44400(String s) {
        text = s.length() > maxLength ? s.substring(0, maxLength) : s;
        listener.accept(text);
    }

    public String getText() { return text; }

    public void method_44401(Consumer<String> l) { listener = l; }

    public void method_44402(int max) { maxLength = max; }

    @Override public boolean method_25400(char c, int mods) {
        if (!method_25370() || c < ' ' || c == 127 || c == '\u00a7') return false;
        // Text always grows at its end here; Minecraft's box inserts at a movable cursor.
        if (text.length() < maxLength) method_44400(text + c);
        return true;
    }

    /** Enter adds a line break, backspace removes the last character. */
    @Override public boolean method_25404(int key, int scan, int mods) {
        if (!method_25370()) return false;
        if ((key == 257 || key == 335) && text.length() < maxLength) { method_44400(text + "\n"); return true; }
        if (key == 259 && !text.isEmpty()) { method_44400(text.substring(0, text.length() - 1)); return true; }
        return false;
    }

    @Override protected void method_48579(class_332 ctx, int mx, int my, float delta) {
        ctx.method_25294(x, y, x + width, y + height, 0xFF000000);
        if (text.isEmpty()) { ctx.method_51439(font, placeholder, x + 4, y + 4, 0xFF707070, false); return; }
        int ly = y + 4;
        // Lines split only at typed breaks, without Minecraft's wrapping to the box width.
        for (String line : text.split("\n", -1)) { ctx.method_51433(font, line, x + 4, ly, 0xE0E0E0, false); ly += 9; }
    }
}
