/*
 * Turns rises in inventory item totals into a short-lived, fading stack of "+N item" rows on the
 * HUD. Each client tick counts every item in the inventory, compares the totals with the previous
 * tick's counts held in prevCounts, and records each gain into events. A repeat gain of the same
 * item soon after merges into its existing row, and the list is capped. The HUD pass draws those
 * rows at the configured position and scale. needsBaseline must be set whenever the stored counts
 * go stale, so that the next tick only reseeds them.
 */
package cody.bgplus.client.features;

import cody.bgplus.client.ServerGuard;
import cody.bgplus.client.config.ModConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.minecraft.class_1661;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4587;

@Environment(EnvType.CLIENT)
public class PickupWidgetFeature {
    /**
     * Row height in unscaled GUI units, used both for drawing and for the bounds height.
     */
    private static final int ROW_H = 12;
    /**
     * A gain within 3000 ms of the same item's last gain is added to that row instead of opening a
     * new one.
     */
    private static final long MERGE_WINDOW_MS = 3000;
    /**
     * New rows go in at index 0, so trimming removes the oldest rows from the tail.
     */
    private static final int MAX_ROWS = 8;

    @Environment(EnvType.CLIENT)
    private static final class Event {
        final class_1792 item;
        final class_1799 icon;
        int count;
        long lastMs;
        Event(class_1792 item, int count, long lastMs) {
            this.item = item;
            this.icon = new class_1799(item);
            this.count = count;
            this.lastMs = lastMs;
        }
    }

    private static final List<Event> events = new ArrayList<>();
    /**
     * Item totals from the previous tick; a missing key counts as zero.
     */
    private static final Map<class_1792, Integer> prevCounts = new HashMap<>();
    // First sample after joining (or config re-enable) only seeds the baseline, so the backlog of
    // items already in the inventory isn't flashed as a burst of "pickups".
    private static boolean needsBaseline = true;

    public void register() {
        // Join keeps prevCounts but forces a reseed, while disconnect also empties the counts.
        ClientPlayConnectionEvents.JOIN.register((h, s, c) -> { needsBaseline = true; events.clear(); });
        ClientPlayConnectionEvents.DISCONNECT.register((h, c) -> { needsBaseline = true; events.clear(); prevCounts.clear(); });

        ClientTickEvents.END_CLIENT_TICK.register(this::onTick);

        HudRenderCallback.EVENT.register((graphics, tickDelta) -> {
            class_310 mc = class_310.method_1551();
            if (mc.field_1724 == null) return;
            if (!ModConfig.get().pickupWidgetEnabled) return;
            // hidden while a screen is open
            if (mc.field_1755 != null) return;
            if (!ServerGuard.isAllowed()) return;
            renderWidget(graphics, mc, ModConfig.get(), false);
        });
    }

    private void onTick(class_310 mc) {
        if (mc.field_1724 == null) return;
        if (!ServerGuard.isAllowed()) return;
        // While the widget is disabled the baseline is dropped, so re-enabling reseeds instead of
        // reporting the whole inventory as gains.
        if (!ModConfig.get().pickupWidgetEnabled) {
            prevCounts.clear();
            needsBaseline = true;
            return;
        }
        Map<class_1792, Integer> now = countInventory(mc.field_1724.method_31548());
        if (needsBaseline) {
            prevCounts.clear();
            prevCounts.putAll(now);
            needsBaseline = false;
            return;
        }
        // suppress while a screen is open: inventory management (drag, shift-click, crafting)
        // would otherwise add phantom "+N item" entries. The baseline still tracks, so true
        // pickups resume correctly.
        if (mc.field_1755 == null) {
            long t = System.currentTimeMillis();
            for (Map.Entry<class_1792, Integer> e : now.entrySet()) {
                // Only increases are recorded, and losses give negative values that are skipped.
                // Example: 5 cobblestone last tick and 12 now records +7. Moving a stack between
                // slots leaves the total unchanged.
                int gained = e.getValue() - prevCounts.getOrDefault(e.getKey(), 0);
                if (gained > 0) record(e.getKey(), gained, t);
            }
        }
        prevCounts.clear();
        prevCounts.putAll(now);
        pruneExpired();
    }

    private static Map<class_1792, Integer> countInventory(class_1661 inv) {
        Map<class_1792, Integer> counts = new HashMap<>();
        // Stacks are summed across every slot the inventory reports, so split stacks of one item
        // give a single total.
        for (int i = 0; i < inv.method_5439(); i++) {
            class_1799 stack = inv.method_5438(i);
            if (!stack.method_7960()) counts.merge(stack.method_7909(), stack.method_7947(), Integer::sum);
        }
        return counts;
    }

    private static void record(class_1792 item, int gained, long t) {
        for (Event ev : events) {
            // Example: +2 at t=1000 and +3 at t=2500 make one row of +5 with lastMs 2500, moved to
            // the top. A gain at t=5600 starts a new row because 5600-2500 is not under 3000.
            if (ev.item == item && t - ev.lastMs < MERGE_WINDOW_MS) {
                ev.count += gained;
                ev.lastMs = t;
                // The list is changed inside the loop, but the method returns straight away, so
                // iteration never resumes.
                events.remove(ev);
                events.add(0, ev);
                return;
            }
        }
        events.add(0, new Event(item, gained, t));
        while (events.size() > MAX_ROWS) events.remove(events.size() - 1);
    }

    private static void pruneExpired() {
        // Expiry is floored at 1000 ms and is measured from the last gain, so each merge extends a
        // row's life.
        long dur = Math.max(1000, ModConfig.get().pickupWidgetDurationMs);
        long t = System.currentTimeMillis();
        events.removeIf(ev -> t - ev.lastMs > dur);
    }

    /**
     * Renders the pickup stack. The editor passes {@code editorPreview} to draw a placeholder
     * entry when no real pickups are queued.
     */
    public static void renderWidget(class_332 graphics, class_310 mc, ModConfig config, boolean editorPreview) {
        // The draw loop works on a copy of the rows.
        List<Event> shown = new ArrayList<>(events);
        if (shown.isEmpty()) {
            if (!editorPreview) return;
            shown = List.of(new Event(class_1802.field_8477, 3, System.currentTimeMillis()));
        }
        long dur = Math.max(1000, config.pickupWidgetDurationMs);
        long t = System.currentTimeMillis();

        int contentW = 0;
        for (Event ev : shown) {
            String label = "+" + ev.count + " " + ev.icon.method_7964().getString();
            contentW = Math.max(contentW, 20 + mc.field_1772.method_1727(label));
        }

        int screenW = mc.method_22683().method_4486();
        int screenH = mc.method_22683().method_4502();
        int baseX = (int) (config.pickupWidgetX * screenW);
        int baseY = (int) (config.pickupWidgetY * screenH);
        float scale = config.pickupWidgetScale;

        class_4587 pose = graphics.method_51448();
        pose.method_22903();
        pose.method_46416(baseX, baseY, 200.0F);
        pose.method_22905(scale, scale, 1.0F);

        int y = 0;
        for (Event ev : shown) {
            // rows fade out over the last 30% of their lifetime
            float age = editorPreview ? 0.0F : (float) (t - ev.lastMs) / dur;
            // Example: at age 0.85 alpha is 1-(0.15/0.3)=0.5, giving alphaByte 127. At age 1.0
            // alpha reaches 0.
            float alpha = age < 0.7F ? 1.0F : Math.max(0.0F, 1.0F - (age - 0.7F) / 0.3F);
            int alphaByte = (int) (alpha * 255.0F);
            // Near-invisible rows are not drawn but still advance y, so the rows below them keep
            // their place.
            if (alphaByte <= 4) { y += ROW_H; continue; }

            String label = "+" + ev.count + " " + ev.icon.method_7964().getString();
            // The backing is black, with its opacity scaled to at most 96 in the top byte.
            graphics.method_25294(-2, y - 1, 20 + mc.field_1772.method_1727(label) + 2, y + ROW_H - 1,
                (int) (alpha * 96) << 24);

            // item icon drawn at 0.75 scale so the 16px sprite fits the 12px row
            class_4587 pp = graphics.method_51448();
            pp.method_22903();
            pp.method_46416(0.0F, (float)(y - 2), 0.0F);
            pp.method_22905(0.75F, 0.75F, 1.0F);
            graphics.method_51427(ev.icon, 0, 0);
            pp.method_22909();

            // The text is white, carrying the row's fade in its alpha byte.
            int col = (alphaByte << 24) | 0xFFFFFF;
            graphics.method_51433(mc.field_1772, label, 16, y + 1, col, true);
            y += ROW_H;
        }

        pose.method_22909();
    }

    /** Full widget bounds in screen pixels — matches what {@link #renderWidget} actually draws. */
    public static int[] getWidgetBounds(class_310 mc, ModConfig config) {
        // When no rows exist, the same placeholder row as the editor preview is measured. Width is
        // the widest label plus the 20-unit icon column, and height is rows times ROW_H, both
        // scaled. For example, 3 rows at scale 1.5 give a height of 54.
        List<Event> shown = events.isEmpty()
                ? List.of(new Event(class_1802.field_8477, 3, 0))
                : new ArrayList<>(events);
        int contentW = 0;
        for (Event ev : shown) {
            String label = "+" + ev.count + " " + ev.icon.method_7964().getString();
            contentW = Math.max(contentW, 20 + mc.field_1772.method_1727(label));
        }
        int screenW = mc.method_22683().method_4486();
        int screenH = mc.method_22683().method_4502();
        int bx = (int) (config.pickupWidgetX * screenW);
        int by = (int) (config.pickupWidgetY * screenH);
        float scale = config.pickupWidgetScale;
        return new int[] { bx, by, (int)(contentW * scale), (int)(shown.size() * ROW_H * scale) };
    }
}
