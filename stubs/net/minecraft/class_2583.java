// Stand-in for Minecraft 1.21.3's net.minecraft.text.Style (intermediary class_2583).
package net.minecraft;

import java.util.EnumSet;
import java.util.Set;

public final class class_2583 {
    public static final class_2583 field_24360 = new class_2583(EnumSet.noneOf(class_124.class), null, null, null);

    public final Set<class_124> formats;
    public final Boolean italic;
    public final class_2558 clickEvent;
    public final class_2568 hoverEvent;

    private class_2583(Set<class_124> formats, Boolean italic, class_2558 click, class_2568 hover) {
        this.formats = formats; this.italic = italic; this.clickEvent = click; this.hoverEvent = hover;
    }

    public class_2583 method_10949(class_2568 h) { return new class_2583(formats, italic, clickEvent, h); }

    public class_2583 method_10958(class_2558 c) { return new class_2583(formats, italic, c, hoverEvent); }

    public class_2583 method_10978(Boolean i) { return new class_2583(formats, i, clickEvent, hoverEvent); }

    /**
     * Only adds to a set; in Minecraft a colour formatting replaces the colour and RESET gives the
     * empty style.
     */
    class_2583 withFormatting(class_124 f) {
        Set<class_124> s = EnumSet.noneOf(class_124.class);
        s.addAll(formats);
        s.add(f);
        return new class_2583(s, italic, clickEvent, hoverEvent);
    }
}
