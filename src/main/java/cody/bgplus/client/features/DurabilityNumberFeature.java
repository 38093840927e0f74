package cody.bgplus.client.features;

import cody.bgplus.client.ServerGuard;
import cody.bgplus.client.config.ModConfig;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1799;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_4587;

/**
 * Numeric durability read-out for damageable items that have an enchantment
 * glint. Draws the remaining durability (or a percentage) as half-scale text.
 */
@Environment(EnvType.CLIENT)
public final class DurabilityNumberFeature {

    private DurabilityNumberFeature() {}

    public static boolean shouldShow(class_1799 stack) {
        if (!ServerGuard.isAllowed()) return false;
        if (!ModConfig.get().durabilityNumberEnabled) return false;
        if (stack == null || stack.method_7960()) return false;
        // The max > 0 requirement also keeps the percentage in render from dividing by zero.
        return stack.method_7963()
                && stack.method_7936() > 0
                && stack.method_7986();
    }

    public static void render(class_332 g, class_327 font, class_1799 stack, int x, int y) {
        if (!shouldShow(stack)) return;

        int max = stack.method_7936();
        int damage = stack.method_7919();
        int remaining = max - damage;
        // OR-ing in 0xFF000000 forces full alpha, so the text draws opaque whatever the top byte
        // held.
        int color = stack.method_31580() | 0xFF_000000;
        String text = ModConfig.get().durabilityNumberPercent
                ? Math.round((1.0 - (double) damage / max) * 100) + "%"
                : String.valueOf(remaining);
        class_4587 pose = g.method_51448();
        pose.method_22903();
        pose.method_22905(0.5f, 0.5f, 1.0f);
        // Coordinates below are in half-scale space:
        //  - Above: near the top-left corner of the slot.
        //  - Else: (x+8)*2 is the item's horizontal center; minus half the text
        //    width centers the number. y*2+22 places it near the bottom of the slot.
        int sx;
        int sy;
        if (ModConfig.get().durabilityNumberAbove) {
            sx = x * 2 + 2;
            sy = y * 2 + 2;
        } else {
            int w = font.method_1727(text);
            sx = (x + 8) * 2 - w / 2;
            sy = y * 2 + 22;
        }
        // Raised 200 on z so the text draws in front of what sits at lower depth in the slot.
        pose.method_46416(0.0f, 0.0f, 200.0f);
        g.method_25303(font, text, sx, sy, color);
        // Pops the push above, so the half-scale and z shift don't leak into later drawing.
        pose.method_22909();
    }
}
