/*
 * Registers a HUD render callback that draws one line naming the active build from
 * TalentProfileStore, with an asterisk when that build is marked modified. It draws only when
 * field_1724 is set, both talent config toggles are on and ServerGuard allows it. renderWidget and
 * getWidgetBounds share text() and the same placement math: config X and Y are fractions of the
 * scaled window size and config scale multiplies the drawn size. getWidgetBounds always measures a
 * line, using the placeholder when no build is active, so the layout editor has a box to hit-test.
 */
package cody.bgplus.client.talents;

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
 * HUD widget showing the active talent build's name, marked with an asterisk
 * when the build has unsaved talent changes.
 */
@Environment(EnvType.CLIENT)
public class TalentWidgetFeature {
    public void register() {
        HudRenderCallback.EVENT.register((context, delta) -> {
            class_310 mc = class_310.method_1551();
            if (mc.field_1724 == null) {
                return;
            }
            ModConfig config = ModConfig.get();
            if (!config.talentProfilesEnabled || !config.talentWidgetEnabled) {
                return;
            }
            // Only where the server guard allows it.
            if (!ServerGuard.isAllowed()) {
                return;
            }
            renderWidget(context, mc, config);
        });
    }

    private static String text() {
        TalentProfileStore store = TalentProfileStore.get();
        String name = store.activeProfile();
        if (name.isBlank()) {
            // Null rather than a placeholder, so each caller decides whether an empty widget is
            // shown.
            return null;
        }
        return "§7Build: §f" + name + (store.activeModified() ? "§e*" : "");
    }

    public static void renderWidget(class_332 context, class_310 mc, ModConfig config) {
        String line = text();
        if (line == null) {
            // No build loaded: render only while the layout editor is open, as a placeholder
            // so the widget can still be found and dragged.
            if (!(mc.field_1755 instanceof HudLayoutScreen)) {
                // Outside the HUD layout editor nothing at all is drawn when no build is active.
                return;
            }
            line = "§7Build: §8(none)";
        }
        int screenW = mc.method_22683().method_4486();
        int screenH = mc.method_22683().method_4502();
        // Fractions map to pixels with truncation: talentWidgetX 0.5 on a scaled width of 427
        // gives 213.
        int baseX = (int) (config.talentWidgetX * screenW);
        int baseY = (int) (config.talentWidgetY * screenH);
        float scale = config.talentWidgetScale;

        class_4587 pose = context.method_51448();
        pose.method_22903();
        pose.method_46416(baseX, baseY, 200.0F);
        pose.method_22905(scale, scale, 1.0F);

        // The § formatting pairs are removed before measuring because they are not drawn; the
        // background then runs from -2 to width+2 in unscaled local units, giving two pixels of
        // padding on each side.
        int textWidth = mc.field_1772.method_1727(line.replaceAll("§.", "")) + 2;
        context.method_25294(-2, -2, textWidth, mc.field_1772.field_2000 + 1, 0x60000000);
        // Text is drawn at the local origin, so the translate and scale calls above alone decide
        // where and how large it appears.
        context.method_51433(mc.field_1772, line, 0, 0, 0xFFFFFFFF, true);

        pose.method_22909();
    }

    /** {x, y, width, height} of the widget in scaled screen coordinates. */
    public static int[] getWidgetBounds(class_310 mc, ModConfig config) {
        String line = text();
        if (line == null) {
            // Unlike renderWidget, bounds always use the placeholder when nothing is active, even
            // outside the layout editor.
            line = "§7Build: §8(none)";
        }
        int screenW = mc.method_22683().method_4486();
        int screenH = mc.method_22683().method_4502();
        float scale = config.talentWidgetScale;
        int bx = (int) (config.talentWidgetX * screenW);
        int by = (int) (config.talentWidgetY * screenH);
        // The +4 and +3 match the background's span of -2..width+2 and -2..height+1, then scale
        // converts to screen pixels: a text width of 60 at scale 1.5 gives (60+4)*1.5 = 96.
        int w = (int) ((mc.field_1772.method_1727(line.replaceAll("§.", "")) + 4) * scale);
        int h = (int) ((mc.field_1772.field_2000 + 3) * scale);
        return new int[] { bx, by, w, h };
    }
}
