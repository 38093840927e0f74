// Stand-in for Minecraft 1.21.3's net.minecraft.text.MutableText (intermediary class_5250).
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

public final class class_5250 implements class_2561 {
    private final String literal, key;
    private class_2583 style = class_2583.field_24360;
    private final List<class_2561> siblings = new ArrayList<>();

    class_5250(String literal, String key) { this.literal = literal; this.key = key; }

    /** Own content: the literal, or the translation of the key (the key itself if none). */
    private String content() { return literal != null ? literal : class_2561.LANG.getOrDefault(key, key); }

    /**
     * Translated keys take no format arguments here, unlike Minecraft's translatable text, which
     * substitutes them into the translation.
     */
    @Override public String getString() {
        StringBuilder sb = new StringBuilder(content());
        for (class_2561 s : siblings) sb.append(s.getString());
        return sb.toString();
    }

    @Override public List<class_2561> method_10855() { return siblings; }

    @Override public class_5250 method_27661() {
        class_5250 t = new class_5250(literal, key);
        t.style = style;
        t.siblings.addAll(siblings);
        return t;
    }

    public class_5250 method_10852(class_2561 t) { siblings.add(t); return this; }

    public class_5250 method_10862(class_2583 s) { style = s; return this; }

    public class_5250 method_27692(class_124 f) { style = style.withFormatting(f); return this; }

    public class_5250 method_27694(UnaryOperator<class_2583> op) { style = op.apply(style); return this; }
}
