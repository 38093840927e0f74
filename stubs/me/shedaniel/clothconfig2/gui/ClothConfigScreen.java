// Stand-in for Cloth Config's settings screen (me.shedaniel.clothconfig2.gui.ClothConfigScreen) and its row types.
// Layout: title on top, then one small button per tab (wrapping; the chosen one underlined), then the tab's rows (the mouse
// wheel scrolls them; rows outside the list are hidden), an error line, and Cancel / Save at the bottom.
// A row: toggle/enum = one button "<label>: <value>" (click cycles); other values = the label drawn on the left and a
// text field (its message is the label) on the right; then a "Reset <label>" button when there is a default.
// The hovered row's tooltip is drawn at the pointer, one line each.
package me.shedaniel.clothconfig2.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;
import java.util.stream.Stream;
import me.shedaniel.clothconfig2.api.AbstractConfigListEntry;
import me.shedaniel.clothconfig2.api.ConfigCategory;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_342;
import net.minecraft.class_364;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_5250;
import net.minecraft.class_5481;
import net.minecraft.class_7919;

public class ClothConfigScreen extends class_437 {
    private static final int ROW = 22;
    private final class_437 parent;
    private final List<ConfigCategory> categories;
    private final Runnable savingRunnable;
    private final List<Consumer<class_332>> drawings = new ArrayList<>();
    private int tab, scroll, listTop, listBottom, contentHeight;

    public ClothConfigScreen(class_437 parent, class_2561 title, List<ConfigCategory> categories, Runnable savingRunnable) {
        super(title);
        this.parent = parent;
        this.categories = categories;
        this.savingRunnable = savingRunnable;
    }

    @Override
    protected void method_25426() {
        drawings.clear();
        int x = 4, y = 18;
        for (int i = 0; i < categories.size(); i++) {
            class_2561 name = categories.get(i).getCategoryKey();
            int w = field_22793.method_1727(name.getString()) + 10, index = i;
            if (x > 4 && x + w > field_22789 - 4) {
                x = 4;
                y += 16;
            }
            method_37063(class_4185.method_46430(name, b -> {
                tab = index;
                scroll = 0;
                rebuild();
            }).method_46434(x, y, w, 14).method_46431());
            if (i == tab) {
                int ux = x, uy = y + 14;
                drawings.add(ctx -> ctx.method_25294(ux, uy, ux + w, uy + 1, 0xFFFFFFFF));
            }
            x += w + 2;
        }
        listTop = y + 18;
        listBottom = field_22790 - 34;
        int end = listTop - scroll;
        if (!categories.isEmpty()) for (AbstractConfigListEntry e : categories.get(tab).getEntries()) end = e.layout(this, end);
        contentHeight = end + scroll - listTop;
        int cx = field_22789 / 2;
        method_37063(class_4185.method_46430(class_2561.method_43470("Cancel"), b -> method_25419())
                .method_46434(cx - 154, field_22790 - 22, 150, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470("Save"), b -> save())
                .method_46434(cx + 4, field_22790 - 22, 150, 20).method_46431());
    }

    private void rebuild() {
        setFocused(null);
        method_37067();
        method_25426();
    }

    private String firstError() {
        for (ConfigCategory c : categories)
            for (AbstractConfigListEntry e : c.getEntries()) if (e.getError() != null) return e.getError();
        return null;
    }

    /** Every entry's save consumer, in tab and row order, then the saving runnable, then back to the parent. */
    private void save() {
        if (firstError() != null) return;
        for (ConfigCategory c : categories) for (AbstractConfigListEntry e : c.getEntries()) e.save();
        savingRunnable.run();
        field_22787.method_1507(parent);
    }

    /** Cancel and Escape: leave without saving. */
    @Override
    public void method_25419() {
        field_22787.method_1507(parent);
    }

    @Override
    public boolean method_25401(double x, double y, double h, double v) {
        int max = Math.max(0, contentHeight - (listBottom - listTop));
        scroll = Math.max(0, Math.min(max, scroll - (int) Math.round(v * ROW)));
        rebuild();
        return true;
    }

    @Override
    public void method_25394(class_332 ctx, int mx, int my, float delta) {
        method_25420(ctx, mx, my, delta);
        ctx.method_27534(field_22793, method_25440(), field_22789 / 2, 6, 0xFFFFFF);
        super.method_25394(ctx, mx, my, delta);
        for (Consumer<class_332> d : drawings) d.accept(ctx);
        String error = firstError();
        if (error != null) ctx.method_51433(field_22793, "\u00a7c" + error, 8, field_22790 - 32, 0xFF5555, false);
        for (class_364 c : children()) // the hovered row's tooltip, one line each
            if (c instanceof class_339 w && w.method_49606() && w.tooltip != null)
                ctx.method_51434(field_22793, Stream.of(w.tooltip.text().getString().split("\n")).map(l -> (class_2561) class_2561.method_43470(l)).toList(), mx, my);
    }

    private boolean inList(int y, int h) {
        return y >= listTop && y + h <= listBottom;
    }

    /** Adds a row widget; hidden while outside the list area. */
    private <W extends class_339> W add(W widget, int y) {
        widget.field_22764 = inList(y, 20);
        return method_37063(widget);
    }

    private void text(int x, int y, Supplier<class_2561> text) {
        if (inList(y, 9)) drawings.add(ctx -> ctx.method_51439(field_22793, text.get(), x, y, 0xFFFFFF, false));
    }

    private static class_7919 tooltip(class_2561[] lines) {
        if (lines.length == 0) return null;
        class_5250 t = class_2561.method_43473();
        for (int i = 0; i < lines.length; i++) t.method_10852(i == 0 ? lines[i] : class_2561.method_43470("\n").method_10852(lines[i]));
        return class_7919.method_47407(t);
    }

    /** A value row: value, default (null = no reset button), tooltip lines and save consumer. */
    public abstract static class FieldEntry<T> extends AbstractConfigListEntry {
        protected final class_2561 name;
        protected final T defaultValue;
        protected final class_2561[] tooltip;
        private final Consumer<T> saveConsumer;
        protected T value;

        FieldEntry(class_2561 name, T value, T defaultValue, class_2561[] tooltip, Consumer<T> saveConsumer) {
            this.name = name;
            this.value = value;
            this.defaultValue = defaultValue;
            this.tooltip = tooltip;
            this.saveConsumer = saveConsumer;
        }

        protected abstract void reset();

        protected int addReset(ClothConfigScreen s, int y) {
            if (defaultValue != null) {
                s.add(class_4185.method_46430(class_2561.method_43470("Reset ").method_10852(name), b -> {
                    reset();
                    s.rebuild();
                }).method_46434(s.field_22789 - 66, y, 58, 20).method_46431(), y);
            }
            return y + ROW;
        }

        @Override
        public void save() {
            if (saveConsumer != null) saveConsumer.accept(value);
        }
    }

    /** Toggle or enum selector: a button "<label>: <value text>"; a click moves to the next value. */
    public static class ButtonEntry<T> extends FieldEntry<T> {
        private final Function<T, class_2561> display;
        private final UnaryOperator<T> next;

        public ButtonEntry(class_2561 name, T value, T defaultValue, class_2561[] tooltip, Consumer<T> saveConsumer,
                           Function<T, class_2561> display, UnaryOperator<T> next) {
            super(name, value, defaultValue, tooltip, saveConsumer);
            this.display = display;
            this.next = next;
        }

        @Override
        public int layout(ClothConfigScreen s, int y) {
            class_2561 message = name.method_27661().method_10852(class_2561.method_43470(": ")).method_10852(display.apply(value));
            s.add(class_4185.method_46430(message, b -> {
                value = next.apply(value);
                s.rebuild();
            }).method_46434(8, y, s.field_22789 - 82, 20).method_46436(tooltip(tooltip)).method_46431(), y);
            return addReset(s, y);
        }

        @Override
        protected void reset() {
            value = defaultValue;
        }
    }

    /** A value typed into a text field; text that does not parse is an error that blocks saving. */
    public static class TextEntry<T> extends FieldEntry<T> {
        private final Function<T, String> toText;
        private final Function<String, T> parse;
        private final Function<T, class_2561> shown;
        private String text, error;

        /** @param parse throws IllegalArgumentException (its message shown) for bad text
         *  @param shown value text added to the label ("<label>: <text>"), or null */
        public TextEntry(class_2561 name, T value, T defaultValue, class_2561[] tooltip, Consumer<T> saveConsumer,
                         Function<T, String> toText, Function<String, T> parse, Function<T, class_2561> shown) {
            super(name, value, defaultValue, tooltip, saveConsumer);
            this.toText = toText;
            this.parse = parse;
            this.shown = shown;
            this.text = toText.apply(value);
        }

        @Override
        public int layout(ClothConfigScreen s, int y) {
            s.text(8, y + 6, () -> shown == null ? name : name.method_27661().method_10852(class_2561.method_43470(": ")).method_10852(shown.apply(value)));
            class_342 field = new class_342(s.field_22793, s.field_22789 / 2, y, s.field_22789 / 2 - 74, 20, name);
            field.method_1880(Integer.MAX_VALUE);
            field.method_1852(text);
            field.method_1863(this::setText);
            field.method_47400(tooltip(tooltip));
            s.add(field, y);
            return addReset(s, y);
        }

        private void setText(String text) {
            this.text = text;
            try {
                value = parse.apply(text);
                error = null;
            } catch (IllegalArgumentException e) {
                error = e.getMessage();
            }
        }

        @Override
        protected void reset() {
            setText(toText.apply(defaultValue));
        }

        @Override
        public String getError() {
            return error == null ? null : name.getString() + ": " + error;
        }
    }

    /** Wrapped text, no value. */
    public static class TextDescriptionEntry extends AbstractConfigListEntry {
        private final class_2561 text;

        public TextDescriptionEntry(class_2561 text) {
            this.text = text;
        }

        @Override
        public int layout(ClothConfigScreen s, int y) {
            for (class_5481 line : s.field_22793.method_1728(text, s.field_22789 - 16)) {
                int ly = y;
                if (s.inList(ly, 9)) s.drawings.add(ctx -> ctx.method_51430(s.field_22793, line, 8, ly, 0xFFFFFF, false));
                y += 10;
            }
            return y + 4;
        }
    }

    /** A group: a button with its name ("▶"/"▼" drawn before it) opens or closes it; its entries follow when open. */
    public static class SubCategoryEntry extends AbstractConfigListEntry {
        private final class_2561 name;
        private final class_2561[] tooltip;
        private final List<AbstractConfigListEntry> entries;
        private boolean expanded;

        public SubCategoryEntry(class_2561 name, class_2561[] tooltip, boolean expanded, List<AbstractConfigListEntry> entries) {
            this.name = name;
            this.tooltip = tooltip;
            this.expanded = expanded;
            this.entries = entries;
        }

        @Override
        public int layout(ClothConfigScreen s, int y) {
            s.text(8, y + 6, () -> class_2561.method_43470(expanded ? "\u25bc" : "\u25b6"));
            s.add(class_4185.method_46430(name, b -> {
                expanded = !expanded;
                s.rebuild();
            }).method_46434(20, y, s.field_22789 - 94, 20).method_46436(tooltip(tooltip)).method_46431(), y);
            y += ROW;
            if (expanded) for (AbstractConfigListEntry e : entries) y = e.layout(s, y);
            return y;
        }

        @Override
        public void save() {
            for (AbstractConfigListEntry e : entries) e.save();
        }

        @Override
        public String getError() {
            for (AbstractConfigListEntry e : entries) if (e.getError() != null) return e.getError();
            return null;
        }
    }
}
