/*
 * Draws a small translucent panel with the booty chest and structure totals from
 * BootyStateManager, hooked into the HUD render callback. The callback draws only when the tracker
 * and widget toggles are both on, the server guard passes, the layout editor is closed and the
 * world's name string is "resource". renderWidget and getWidgetBounds each rebuild the line list
 * from the config, so the drawn panel and the reported box always agree. The position is
 * bootyWidgetX/Y multiplied by the two window sizes from method_22683, and scaling is applied
 * after the translation, so everything inside is in unscaled units.
 */
package cody.bgplus.client.features;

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
 * Booty widget: the booty chests and labelled structures recorded this Myrk cycle
 * (BootyStateManager), each line behind its own toggle (showChestCounter /
 * showStructureCounter). Shown in the resource world at bootyWidgetX/Y, scaled by
 * bootyWidgetScale.
 */
@Environment(EnvType.CLIENT)
public class BootyHudFeature {

    /**
     * Height of one text row in unscaled pixels; the background and the bounds both derive from
     * it, so two lines give a 20-unit-tall background.
     */
    private static final int ROW_H = 10;

    public void register() {
        HudRenderCallback.EVENT.register((g, delta) -> {
            class_310 mc = class_310.method_1551();
            if (mc.field_1724 == null || mc.field_1687 == null) return;
            ModConfig config = ModConfig.get();
            if (!config.bootyTrackerEnabled || !config.bootyWidgetEnabled || !ServerGuard.isAllowed()) return;
            if (mc.field_1755 instanceof HudLayoutScreen) return; // the editor draws it itself
            // Hides the widget outside the resource world by an exact, case-sensitive match;
            // calling equals on the literal means a null name hides the widget instead of
            // throwing.
            if (!"resource".equals(mc.field_1687.method_27983().method_29177().method_12832())) return;
            renderWidget(g, mc, config);
        });
    }

    private static List<String> lines(ModConfig config) {
        BootyStateManager mgr = BootyStateManager.get();
        List<String> out = new ArrayList<>();
        if (config.showChestCounter) out.add("\u00a76Booty Chests: \u00a7f" + mgr.getTotalChests());
        if (config.showStructureCounter) out.add("\u00a7bStructures: \u00a7f" + mgr.getTotalStructures());
        // With both counters switched off, a lone "Booty" label is kept, so the panel and its
        // bounds never collapse to zero rows.
        if (out.isEmpty()) out.add("\u00a76Booty");
        return out;
    }

    public static void renderWidget(class_332 g, class_310 mc, ModConfig config) {
        List<String> lines = lines(config);
        int[] b = getWidgetBounds(mc, config);
        float scale = config.bootyWidgetScale;
        class_4587 pose = g.method_51448();
        pose.method_22903();
        pose.method_46416(b[0], b[1], 200);
        pose.method_22905(scale, scale, 1f);
        // The right edge is the scaled bound width divided back by the scale, because drawing
        // happens inside the scaled pose: scale 1.5 with a 90 px bound gives 60 units, plus 2
        // units of padding.
        g.method_25294(-2, -2, (int) (b[2] / scale) + 2, lines.size() * ROW_H, 0x60000000);
        for (int i = 0; i < lines.size(); i++)
            g.method_51433(mc.field_1772, lines.get(i), 0, i * ROW_H, 0xFFFFFFFF, true);
        pose.method_22909();
    }

    /** {x, y, w, h} in GUI pixels; the origin is bootyWidgetX/Y of the screen. */
    public static int[] getWidgetBounds(class_310 mc, ModConfig config) {
        List<String> lines = lines(config);
        int w = 0;
        // The widest line in font pixels, measured before scaling.
        for (String s : lines) w = Math.max(w, mc.field_1772.method_1727(s));
        float scale = config.bootyWidgetScale;
        // The height drops the 1 px gap under the last row before scaling: two lines at scale 2
        // give (20 - 1) × 2 = 38 px.
        return new int[] {
                (int) (config.bootyWidgetX * mc.method_22683().method_4486()),
                (int) (config.bootyWidgetY * mc.method_22683().method_4502()),
                (int) (w * scale), (int) ((lines.size() * ROW_H - 1) * scale) };
    }
}
