package cody.bgplus.client.features;

import cody.bgplus.client.ServerGuard;
import cody.bgplus.client.config.ModConfig;

import java.util.ArrayList;
import java.util.List;

import me.shedaniel.autoconfig.AutoConfig;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.minecraft.class_1661;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4587;
import net.minecraft.class_7923;

/**
 * Item count tracker: a small HUD widget showing how many of a given item the
 * player is currently carrying. Items are tracked by item id (so every stack of
 * that item counts toward the total).
 *
 * Add or remove the item in your main hand with toggleHeld. The widget hides
 * while a screen is open and obeys the server guard.
 */
@Environment(EnvType.CLIENT)
public class ItemTrackerFeature {

    private static final int ROW_H = 18; // height of one icon row

    public void register() {
        HudRenderCallback.EVENT.register((g, delta) -> {
            class_310 mc = class_310.method_1551();
            if (mc.field_1724 == null) return;
            ModConfig config = ModConfig.get();
            if (!config.itemTrackerEnabled) return;
            if (config.itemTrackerIds.isEmpty()) return;
            // Hide while any GUI is open.
            if (mc.field_1755 != null) return;
            if (!ServerGuard.isAllowed()) return;
            renderWidget(g, mc, config, false);
        });
    }

    @Environment(EnvType.CLIENT)
    private static record Row(class_1799 icon, int count) {}

    /** Item registered for an id, or null if it doesn't exist or the id is invalid. */
    private static class_1792 itemOf(String id) {
        try {
            class_2960 rl = class_2960.method_60654(id);
            // The id is checked before lookup, so an unregistered id returns null rather than
            // whatever the lookup would yield.
            return class_7923.field_41178.method_10250(rl) ? class_7923.field_41178.method_63535(rl) : null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Count every tracked item across the player's inventory. Rows with a zero
     * count are kept only when itemTrackerShowZero is set.
     */
    private static List<Row> collectRows(class_310 mc, ModConfig config) {
        List<Row> out = new ArrayList<>();
        if (mc.field_1724 == null) return out;
        class_1661 inv = mc.field_1724.method_31548();
        for (String id : config.itemTrackerIds) {
            class_1792 item = itemOf(id);
            // Unknown ids stay in the config but are skipped here; trackedNames still lists them
            // by raw id.
            if (item == null) continue;
            int count = 0;
            // Sums stack sizes over every slot the inventory reports: stacks of 64 and 20 give 84.
            for (int i = 0; i < inv.method_5439(); i++) {
                class_1799 s = inv.method_5438(i);
                if (!s.method_7960() && s.method_31574(item)) count += s.method_7947();
            }
            if (count == 0 && !config.itemTrackerShowZero) continue;
            out.add(new Row(new class_1799(item), count));
        }
        return out;
    }

    /**
     * Render the tracker widget. Outside the editor nothing is drawn when there
     * are no rows; the editor passes {@code editorPreview} so it always draws
     * something movable (a placeholder row) for layout.
     */
    public static void renderWidget(class_332 g, class_310 mc, ModConfig config, boolean editorPreview) {
        List<Row> rows = collectRows(mc, config);
        if (rows.isEmpty()) {
            if (!editorPreview) return;
            // A placeholder row with count 0 gives the editor something to drag when nothing would
            // otherwise draw.
            rows = List.of(new Row(new class_1799(class_1802.field_8106), 0));
        }

        int contentW = contentWidth(mc, rows);
        int screenW = mc.method_22683().method_4486();
        int screenH = mc.method_22683().method_4502();
        // X and Y are fractions of the scaled screen: 0.5 on a 480-wide screen gives 240.
        int baseX = (int) (config.itemTrackerX * screenW);
        int baseY = (int) (config.itemTrackerY * screenH);
        float scale = config.itemTrackerScale;

        class_4587 pose = g.method_51448();
        pose.method_22903();
        // Translating before scaling keeps the anchor position unscaled; only the content grows or
        // shrinks.
        pose.method_46416(baseX, baseY, 200);
        pose.method_22905(scale, scale, 1f);

        // The background extends 2 px left and up past the content; its bottom edge sits at rows *
        // ROW_H, so 2 rows end at 36.
        g.method_25294(-2, -2, contentW + 2, rows.size() * ROW_H, 0x60000000);

        int y = 0;
        for (Row r : rows) {
            g.method_51427(r.icon, 0, y + 1);
            String txt = "x" + r.count;
            int col = r.count == 0 ? 0xFF888888 : 0xFFFFFFFF;
            g.method_51433(mc.field_1772, txt, 20, y + 5, col, true);
            y += ROW_H;
        }
        pose.method_22909();
    }

    private static int contentWidth(class_310 mc, List<Row> rows) {
        int w = 0;
        for (Row r : rows) {
            w = Math.max(w, 20 + mc.field_1772.method_1727("x" + r.count()));
        }
        // A minimum width of 28 keeps the widget visible and clickable even with short count text.
        return Math.max(w, 28);
    }

    /**
     * Bounding box {x, y, w, h} of the rendered widget for the editor hit-test,
     * in scaled (GUI) coordinates.
     */
    public static int[] getWidgetBounds(class_310 mc, ModConfig config) {
        List<Row> rows = collectRows(mc, config);
        // Uses the placeholder whenever the list is empty, matching the editor preview so an empty
        // widget can still be grabbed.
        if (rows.isEmpty()) rows = List.of(new Row(new class_1799(class_1802.field_8106), 0));
        int screenW = mc.method_22683().method_4486();
        int screenH = mc.method_22683().method_4502();
        int bx = (int) (config.itemTrackerX * screenW);
        int by = (int) (config.itemTrackerY * screenH);
        float scale = config.itemTrackerScale;
        // Width and height are scaled but the origin is not, because the render translates before
        // it scales. The 2 px background padding is not included.
        int w = (int) (contentWidth(mc, rows) * scale);
        int h = (int) (rows.size() * ROW_H * scale);
        return new int[] { bx, by, w, h };
    }

    // ===== command helpers =====

    /** Toggle tracking for the item in the player's main hand. */
    public static void toggleHeld(class_310 mc) {
        if (mc.field_1724 == null) return;
        class_1799 held = mc.field_1724.method_6047();
        if (held.method_7960()) {
            msg(mc, "§e[Blockgame+] Hold an item in your main hand to track it.");
            return;
        }
        class_2960 id = class_7923.field_41178.method_10221(held.method_7909());
        // An item without a registry id changes nothing and sends no message.
        if (id == null) return;
        String key = id.toString();
        String name = held.method_7964().getString();
        ModConfig c = ModConfig.get();
        // remove both tests membership and drops the id, so one call decides which branch runs.
        if (c.itemTrackerIds.remove(key)) {
            msg(mc, "§7[Blockgame+] Stopped tracking §f" + name + "§7.");
        } else {
            c.itemTrackerIds.add(key);
            // Adding an item turns the widget on, so the new item shows right away.
            if (!c.itemTrackerEnabled) c.itemTrackerEnabled = true; // auto-show when adding
            msg(mc, "§a[Blockgame+] Now tracking §f" + name + "§a on your HUD.");
        }
        AutoConfig.getConfigHolder(ModConfig.class).save();
    }

    /** Clear every tracked item. */
    public static int clear() {
        ModConfig c = ModConfig.get();
        int n = c.itemTrackerIds.size();
        c.itemTrackerIds.clear();
        // Saves only when something was removed; the count is returned for the caller's message.
        if (n > 0) {
            AutoConfig.getConfigHolder(ModConfig.class).save();
        }
        return n;
    }

    /** Display names of tracked items, falling back to the raw id for unknown items. */
    public static List<String> trackedNames() {
        List<String> out = new ArrayList<>();
        for (String id : ModConfig.get().itemTrackerIds) {
            class_1792 item = itemOf(id);
            out.add(item != null ? new class_1799(item).method_7964().getString() : id);
        }
        return out;
    }

    private static void msg(class_310 mc, String s) {
        if (mc.field_1724 != null) mc.field_1724.method_7353(class_2561.method_43470(s), false);
    }
}
