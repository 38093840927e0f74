/*
 * Shows running item cooldowns from CooldownTracker as rows of text anchored at a configurable
 * screen point, with the main row at the anchor and any others rising above it. lines() picks the
 * main entry (the one whose name equals the held item's name, else the newest), formats the rest
 * newest first, and either stacks them or joins them into one row. renderWidget draws those rows,
 * and getWidgetBounds measures the same list, falling back to a sample row when nothing is running
 * so the editor still has a box. Every lines() call goes through CooldownTracker.active(), which
 * also drops finished entries.
 */
package cody.bgplus.client.features;

import cody.bgplus.client.CooldownTracker;
import cody.bgplus.client.ServerGuard;
import cody.bgplus.client.config.ModConfig;
import cody.bgplus.client.gui.HudLayoutScreen;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4587;

/**
 * Cooldown widget: "Name  3.0s" for the running cooldown of the held item (else the newest),
 * at cooldownWidgetX/Y, scaled by cooldownWidgetScale. The other (idle) timers sit above it:
 * one row each stacked upward with cooldownStackUp, otherwise joined on one line just above.
 */
@Environment(EnvType.CLIENT)
public class CooldownFeature {

    /**
     * Row pitch of 9 px text plus a 2 px gap; row i is drawn at -i × ROW_H, so the first idle row
     * sits 11 units above the main row.
     */
    private static final int ROW_H = 11;
    /**
     * Main row in gold, idle rows in grey; renderWidget picks the colour by row index 0.
     */
    private static final int MAIN_COLOR = 0xFFFFD700;
    private static final int IDLE_COLOR = 0xFFAAAAAA;

    public void register() {
        HudRenderCallback.EVENT.register((g, delta) -> {
            class_310 mc = class_310.method_1551();
            if (mc.field_1724 == null) return;
            ModConfig config = ModConfig.get();
            if (!config.cooldownWidgetEnabled || !ServerGuard.isAllowed()) return;
            if (mc.field_1755 instanceof HudLayoutScreen) return; // the editor draws it itself
            // hasActive prunes expired entries first, so the widget disappears as soon as the last
            // cooldown ends.
            if (!CooldownTracker.hasActive()) return;
            renderWidget(g, mc, config);
        });
    }

    /** Lines to draw, bottom (main row) first. */
    private static List<String> lines(class_310 mc, ModConfig config) {
        List<CooldownTracker.Entry> all = CooldownTracker.active();
        List<String> out = new ArrayList<>();
        if (all.isEmpty()) return out;
        // The last entry in insertion order is the most recently started one, since
        // CooldownTracker.set removes the key before putting it back.
        CooldownTracker.Entry main = all.get(all.size() - 1);
        if (mc.field_1724 != null) {
            String held = mc.field_1724.method_6047().method_7964().getString();
            // Names are map keys in CooldownTracker, so at most one entry can match the held
            // item's display name; items that share a display name share one cooldown.
            for (CooldownTracker.Entry e : all) if (e.name().equals(held)) main = e;
        }
        long now = System.currentTimeMillis();
        out.add(text(main, now));
        List<String> idle = new ArrayList<>();
        // Walking backwards puts the newest idle cooldown first, which places it closest to the
        // main row when stacked.
        for (int i = all.size() - 1; i >= 0; i--) if (all.get(i) != main) idle.add(text(all.get(i), now));
        if (idle.isEmpty()) return out;
        // When joined, idle entries "Bow  1.2s" and "Axe  0.4s" become one row "Bow  1.2s  ·  Axe
        // 0.4s" just above the main row.
        if (config.cooldownStackUp) out.addAll(idle);
        else out.add(String.join("  \u00b7  ", idle));
        return out;
    }

    private static String text(CooldownTracker.Entry e, long now) {
        // String.format uses the default locale, so the decimal separator follows it; an entry
        // ending 4,830 ms from now shows "Sword  4.8s" in an English locale.
        return e.name() + "  " + String.format("%.1fs", e.remainingSecs(now));
    }

    public static void renderWidget(class_332 g, class_310 mc, ModConfig config) {
        List<String> lines = lines(mc, config);
        // The list can be empty here if the last cooldown expired between the caller's hasActive
        // check and this call.
        if (lines.isEmpty()) return;
        int x = (int) (config.cooldownWidgetX * mc.method_22683().method_4486());
        int y = (int) (config.cooldownWidgetY * mc.method_22683().method_4502());
        float scale = config.cooldownWidgetScale;
        class_4587 pose = g.method_51448();
        pose.method_22903();
        pose.method_46416(x, y, 200);
        pose.method_22905(scale, scale, 1f);
        for (int i = 0; i < lines.size(); i++) {
            String s = lines.get(i);
            // Negative offsets stack rows upward from the anchor; each background spans 2 units
            // above the text top to 9 below it.
            int ly = -i * ROW_H;
            g.method_25294(-2, ly - 2, mc.field_1772.method_1727(s) + 2, ly + 9, 0x80000000);
            g.method_51433(mc.field_1772, s, 0, ly, i == 0 ? MAIN_COLOR : IDLE_COLOR, true);
        }
        pose.method_22909();
    }

    /** {x, y, w, h} in GUI pixels; the origin row sits at cooldownWidgetX/Y, idle rows grow upward. */
    public static int[] getWidgetBounds(class_310 mc, ModConfig config) {
        List<String> lines = lines(mc, config);
        // Sample row so the editor gets a box of realistic size while no cooldown is running.
        if (lines.isEmpty()) lines = List.of("Sword  3.0s");
        int x = (int) (config.cooldownWidgetX * mc.method_22683().method_4486());
        int y = (int) (config.cooldownWidgetY * mc.method_22683().method_4502());
        float scale = config.cooldownWidgetScale;
        int w = 0;
        for (String s : lines) w = Math.max(w, mc.field_1772.method_1727(s));
        // Extra rows grow the box upward: three rows at scale 2 give up = 2 × 11 × 2 = 44, so the
        // top moves 44 px up and the height becomes 18 + 44 = 62.
        int up = (int) ((lines.size() - 1) * ROW_H * scale);
        return new int[] { x, y - up, (int) (w * scale), (int) (9 * scale) + up };
    }
}
