package cody.bgplus.client.features;

import cody.bgplus.client.ServerGuard;
import cody.bgplus.client.config.ModConfig;
import cody.bgplus.client.gui.HudLayoutScreen;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4587;

/**
 * Stand-alone air counter (airWidgetEnabled): while your air supply is below full
 * (underwater) it shows the seconds of air left and a bar, at airWidgetX/Y scaled by
 * airWidgetScale. It stands in for the vanilla bubbles when hotbar overlays are hidden.
 */
@Environment(EnvType.CLIENT)
public class AirWidgetFeature {

    private static final int BAR_W = 50;

    public void register() {
        HudRenderCallback.EVENT.register((g, delta) -> {
            class_310 mc = class_310.method_1551();
            if (mc.field_1724 == null) return;
            ModConfig config = ModConfig.get();
            if (!config.airWidgetEnabled || !ServerGuard.isAllowed()) return;
            if (mc.field_1755 instanceof HudLayoutScreen) return; // the editor draws it itself
            renderWidget(g, mc, config, false);
        });
    }

    private static String label(int air) {
        return "\u00a7bAir \u00a7f" + Math.max(0, air) / 20 + "s";
    }

    public static void renderWidget(class_332 g, class_310 mc, ModConfig config, boolean editorPreview) {
        int air, max;
        if (mc.field_1724 != null && mc.field_1724.method_5669() < mc.field_1724.method_5748()) {
            air = mc.field_1724.method_5669();
            max = mc.field_1724.method_5748();
        } else if (editorPreview) {
            air = 200;
            max = 300;
        } else {
            return;
        }
        int[] b = getWidgetBounds(mc, config);
        float scale = config.airWidgetScale;
        class_4587 pose = g.method_51448();
        pose.method_22903();
        pose.method_46416(b[0], b[1], 200);
        pose.method_22905(scale, scale, 1f);
        g.method_25294(-2, -2, BAR_W + 2, 15, 0x60000000);
        g.method_51433(mc.field_1772, label(air), 0, 0, 0xFFFFFFFF, true);
        g.method_25294(0, 10, BAR_W, 13, 0xFF303030);
        g.method_25294(0, 10, (int) (BAR_W * Math.max(0f, (float) air / Math.max(1, max))), 13, 0xFF55AAFF);
        pose.method_22909();
    }

    /** {x, y, w, h} in GUI pixels; the origin is airWidgetX/Y of the screen. */
    public static int[] getWidgetBounds(class_310 mc, ModConfig config) {
        float scale = config.airWidgetScale;
        return new int[] {
                (int) (config.airWidgetX * mc.method_22683().method_4486()),
                (int) (config.airWidgetY * mc.method_22683().method_4502()),
                (int) (BAR_W * scale), (int) (13 * scale) };
    }
}
