// Stand-in for Minecraft 1.21.3's net.minecraft.client.gui.widget.ButtonWidget (intermediary class_4185).
package net.minecraft;

import java.util.function.Supplier;

public class class_4185 extends class_339 {
    protected static final class_7841 field_40754 = text -> text.get();
    private final class_4241 onPress;

    /**
     * The narration supplier is dropped here; Minecraft's button keeps it.
     */
    protected class_4185(int x, int y, int w, int h, class_2561 message, class_4241 onPress, class_7841 narration) {
        super(x, y, w, h, message);
        this.onPress = onPress;
    }

    public static class_7840 method_46430(class_2561 message, class_4241 onPress) { return new class_7840(message, onPress); }

    @Override public void onClick(double mx, double my) { onPress.onPress(this); }

    /** Enter or space on a focused button presses it. */
    @Override public boolean method_25404(int key, int scan, int mods) {
        // Unlike Minecraft, which plays the click sound before pressing, a key press here is
        // silent.
        if (!field_22763 || !field_22764 || (key != 257 && key != 32 && key != 335)) return false;
        onPress.onPress(this);
        return true;
    }

    /**
     * A flat filled box stands in for Minecraft's textured button sprites.
     */
    @Override protected void method_48579(class_332 ctx, int mx, int my, float delta) {
        ctx.method_25294(x, y, x + width, y + height, field_22763 ? 0xFF6F6F6F : 0xFF2F2F2F);
        ctx.method_27534(class_310.method_1551().field_1772, method_25369(), x + width / 2, y + (height - 8) / 2,
                field_22763 ? 0xFFFFFF : 0xA0A0A0);
    }

    /** ButtonWidget.PressAction. */
    public interface class_4241 {
        void onPress(class_4185 button);
    }

    /** ButtonWidget.NarrationSupplier. */
    public interface class_7841 {
        class_5250 createNarrationMessage(Supplier<class_5250> text);
    }

    /** ButtonWidget.Builder. */
    public static class class_7840 {
        private final class_2561 message;
        private final class_4241 onPress;
        private int x, y, w = 150, h = 20;
        private class_7919 tooltip;

        public class_7840(class_2561 message, class_4241 onPress) { this.message = message; this.onPress = onPress; }

        public class_7840 method_46433(int x, int y) { this.x = x; this.y = y; return this; }

        public class_7840 method_46437(int w, int h) { this.w = w; this.h = h; return this; }

        public class_7840 method_46434(int x, int y, int w, int h) { return method_46433(x, y).method_46437(w, h); }

        public class_7840 method_46436(class_7919 t) { tooltip = t; return this; }

        public class_4185 method_46431() {
            class_4185 b = new class_4185(x, y, w, h, message, onPress, field_40754);
            b.method_47400(tooltip);
            return b;
        }
    }
}
