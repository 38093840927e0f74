// Stand-in for Minecraft 1.21.3's net.minecraft.client.gui.DrawContext (intermediary class_332):
// records what is drawn, one line each, in screen coordinates after the matrix transform:
// [draw] x,y "text"  [item] x,y id  [tex] x,y id  [fill] x1,y1,x2,y2 #argb
package net.minecraft;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.function.Function;

public class class_332 {
    public final List<String> drawn = new ArrayList<>();
    private final class_310 client;
    private final class_4587 matrices = new class_4587();
    private final Deque<int[]> scissors = new ArrayDeque<>();

    public class_332(class_310 client) { this.client = client; }

    /**
     * A draw is kept or dropped by its start point alone, while Minecraft clips drawn pixels at
     * the scissor edge.
     */
    private int[] at(int x, int y) {
        int[] p = matrices.apply(x, y);
        int[] s = scissors.peek();
        return s == null || (p[0] >= s[0] && p[1] >= s[1] && p[0] < s[2] && p[1] < s[3]) ? p : null;
    }

    /**
     * The colour and shadow arguments of the text methods are ignored here, unlike Minecraft,
     * which draws with them.
     */
    private int text(String s, int x, int y) {
        int[] p = at(x, y);
        if (p != null && !s.isEmpty()) drawn.add("[draw] " + p[0] + "," + p[1] + " \"" + s + "\"");
        return x + client.field_1772.method_1727(s);
    }

    public class_4587 method_51448() { return matrices; }

    public int method_51421() { return client.method_22683().method_4486(); }

    public int method_51443() { return client.method_22683().method_4502(); }

    /**
     * Fills ignore the scissor stack here, unlike Minecraft, where it clips fills too.
     */
    public void method_25294(int x1, int y1, int x2, int y2, int color) {
        int[] a = matrices.apply(x1, y1), b = matrices.apply(x2, y2);
        drawn.add(String.format("[fill] %d,%d,%d,%d #%08X", a[0], a[1], b[0], b[1], color));
    }

    public void method_49601(int x, int y, int w, int h, int color) {
        method_25294(x, y, x + w, y + 1, color);
        method_25294(x, y + h - 1, x + w, y + h, color);
        method_25294(x, y + 1, x + 1, y + h - 1, color);
        method_25294(x + w - 1, y + 1, x + w, y + h - 1, color);
    }

    public void method_44379(int x1, int y1, int x2, int y2) {
        int[] a = matrices.apply(x1, y1), b = matrices.apply(x2, y2), s = scissors.peek();
        int[] r = {a[0], a[1], b[0], b[1]};
        if (s != null) r = new int[]{Math.max(r[0], s[0]), Math.max(r[1], s[1]), Math.min(r[2], s[2]), Math.min(r[3], s[3])};
        scissors.push(r);
    }

    public void method_44380() { scissors.pop(); }

    public int method_51433(class_327 f, String s, int x, int y, int color, boolean shadow) { return text(s, x, y); }

    public int method_51439(class_327 f, class_2561 t, int x, int y, int color, boolean shadow) { return text(t.getString(), x, y); }

    public int method_51430(class_327 f, class_5481 t, int x, int y, int color, boolean shadow) { return text(t.getString(), x, y); }

    public int method_25303(class_327 f, String s, int x, int y, int color) { return text(s, x, y); }

    public void method_25300(class_327 f, String s, int cx, int y, int color) { text(s, cx - f.method_1727(s) / 2, y); }

    public void method_27534(class_327 f, class_2561 t, int cx, int y, int color) { method_25300(f, t.getString(), cx, y, color); }

    /**
     * Writes only the lines, with no background and no moving the box onto the screen, unlike
     * Minecraft.
     */
    public void method_51434(class_327 f, List<class_2561> lines, int x, int y) {
        for (int i = 0; i < lines.size(); i++) text(lines.get(i).getString(), x + 12, y - 12 + i * 10);
    }

    /**
     * u, v and the sizes are ignored; only the texture id and start point are recorded.
     */
    public void method_25302(Function<class_2960, class_1921> layer, class_2960 id, int x, int y, float u, float v,
                             int w, int h, int rw, int rh, int tw, int th) {
        int[] p = at(x, y);
        if (p != null) drawn.add("[tex] " + p[0] + "," + p[1] + " " + layer.apply(id).texture());
    }

    public void method_52706(Function<class_2960, class_1921> layer, class_2960 id, int x, int y, int w, int h) {
        int[] p = at(x, y);
        if (p != null) drawn.add("[tex] " + p[0] + "," + p[1] + " " + layer.apply(id).texture());
    }

    public void method_51427(class_1799 stack, int x, int y) {
        int[] p = at(x, y);
        if (p != null && !stack.method_7960()) drawn.add("[item] " + p[0] + "," + p[1] + " " + stack.id());
    }

    /** Count text and durability bar over an item drawn at x, y. */
    public void method_51432(class_327 f, class_1799 stack, int x, int y, String count) {
        if (stack.method_7960()) return;
        if (stack.method_7947() != 1 || count != null) {
            String s = count == null ? String.valueOf(stack.method_7947()) : count;
            text(s, x + 19 - 2 - f.method_1727(s), y + 6 + 3);
        }
        method_64860(stack, x, y);
    }

    public void method_64860(class_1799 stack, int x, int y) {
        if (!stack.method_7986()) return;
        int step = Math.round(13f - stack.method_7919() * 13f / stack.method_7936());
        method_25294(x + 2, y + 13, x + 15, y + 15, 0xFF000000);
        method_25294(x + 2, y + 13, x + 2 + step, y + 14, stack.method_31580() | 0xFF000000);
    }
}
