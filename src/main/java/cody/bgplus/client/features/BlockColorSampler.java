/*
 * Computes a representative RGB colour for a block state at a position on the client. colorFor
 * handles fluids directly. For other states it looks up or builds a {colour, tintIndex} record
 * with compute, which gathers the block model's quads, prefers an upward-facing one and averages
 * its sprite through averageSprite. The game's tint for that index is then multiplied in with mul.
 * Both caches are only ever added to, so each state and sprite is sampled once per sampler
 * instance.
 */
package cody.bgplus.client.features;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1011;
import net.minecraft.class_1058;
import net.minecraft.class_1087;
import net.minecraft.class_1163;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2680;
import net.minecraft.class_310;
import net.minecraft.class_3486;
import net.minecraft.class_3610;
import net.minecraft.class_5819;
import net.minecraft.class_7764;
import net.minecraft.class_777;

@Environment(EnvType.CLIENT)
public final class BlockColorSampler {

    /**
     * A fixed seed keeps the random source passed to the model quad lookups reproducible between
     * calls and runs.
     */
    private final class_5819 rand = class_5819.method_43049(42L);
    /**
     * A state with no usable colour is stored as {0, -1}, so it is cached and never recomputed
     * either.
     */
    private final Map<class_2680, int[]> stateCache = new HashMap<>();
    /**
     * Keyed on sprite identity; a sprite whose average is 0 is cached as 0, so it is not re-read.
     */
    private final Map<class_1058, Integer> spriteCache = new IdentityHashMap<>();

    /** The block's colour (RGB). */
    public int colorFor(class_2680 state, class_1937 level, class_2338 pos) {
        // Fluids: lava gets a fixed colour, water the biome water tint.
        class_3610 fluid = state.method_26227();
        if (!fluid.method_15769()) {
            if (fluid.method_15767(class_3486.field_15518)) return 0xD45A12;
            return class_1163.field_5666.getColor(
                    level.method_23753(pos).comp_349(), pos.method_10263(), pos.method_10260()) & 0xFFFFFF;
        }

        int[] info = stateCache.get(state);
        if (info == null) { info = compute(state); stateCache.put(state, info); }
        int base = info[0];
        // Zero also results from a texture whose opaque pixels average to pure black, which is
        // treated the same as no colour.
        if (base == 0) return 0;                // air / unrenderable
        if (info[1] >= 0) {
            // Apply the game's block colour tint (grass, leaves, foliage…).
            int tinted = class_310.method_1551().method_1505()
                    .method_1697(state, level, pos, info[1]);
            // A result of -1 means no tint applies, so the untinted average is kept.
            if (tinted != -1) base = mul(base, tinted);
        }
        return base & 0xFFFFFF;
    }

    /** The biome-tinted water colour for a position. */
    public static int waterColor(class_1937 level, class_2338 pos) {
        return class_1163.field_5666
                .getColor(level.method_23753(pos).comp_349(), pos.method_10263(), pos.method_10260()) & 0xFFFFFF;
    }

    /** Returns {avg topColour, tintIndex} for a block state (index -1 = no tint). */
    private int[] compute(class_2680 state) {
        try {
            class_1087 model = class_310.method_1551().method_1541()
                    .method_3351().method_3335(state);
            List<class_777> quads = new ArrayList<>();
            // Quads from all six directions plus the direction-less list are gathered, so blocks
            // with only general quads still get a colour.
            for (class_2350 d : class_2350.values())
                quads.addAll(model.method_4707(state, d, rand));
            quads.addAll(model.method_4707(state, null, rand));

            // Prefer an upward-facing quad as the block's "top".
            for (class_777 q : quads) {
                if (q.method_3358() != class_2350.field_11036) continue;
                int avg = averageSprite(q.method_35788());
                if (avg != 0)
                    return new int[]{ avg, q.method_3360() ? q.method_3359() : -1 };
            }
            // No usable up-facing quad: fall back to any quad with a valid colour.
            for (class_777 q : quads) {
                int avg = averageSprite(q.method_35788());
                if (avg != 0)
                    return new int[]{ avg, q.method_3360() ? q.method_3359() : -1 };
            }
        } catch (Throwable ignored) {}
        // Reached for an empty model, for quads whose sprites all average to 0, or when any step
        // throws.
        return new int[]{ 0, -1 };
    }

    private int averageSprite(class_1058 sprite) {
        if (sprite == null) return 0;
        Integer cached = spriteCache.get(sprite);
        if (cached != null) return cached;

        int result = 0;
        try {
            class_7764 info = sprite.method_45851();
            class_1011 img = info.field_40539;
            if (img != null) {
                // Clamping to both the sprite's declared size and the image's size keeps every
                // pixel read inside the image.
                int w = Math.min(info.method_45807(), img.method_4307());
                int h = Math.min(info.method_45815(), img.method_4323());
                long r = 0, g = 0, b = 0, n = 0;
                for (int y = 0; y < h; y++) {
                    for (int x = 0; x < w; x++) {
                        int p = img.method_61940(x, y);
                        // Alpha below 16 of 255 is skipped, so only the visible part of a cut-out
                        // texture is averaged.
                        if (((p >>> 24) & 0xFF) < 16) continue; // skip transparent pixels
                        r += (p >> 16) & 0xFF; g += (p >> 8) & 0xFF; b += p & 0xFF; n++;
                    }
                }
                // Integer division floors each channel; for example, reds of 10 and 11 with n = 2
                // average to 10.
                if (n > 0) result = (int)(r / n) << 16 | (int)(g / n) << 8 | (int)(b / n);
            }
        } catch (Throwable ignored) {}
        spriteCache.put(sprite, result);
        return result;
    }

    private static int mul(int rgb, int tint) {
        // Each channel is scaled by tint/255; for example, base 128 with tint 127 gives
        // 128*127/255 = 63.
        int r = ((rgb >> 16) & 0xFF) * ((tint >> 16) & 0xFF) / 255;
        int g = ((rgb >> 8)  & 0xFF) * ((tint >> 8)  & 0xFF) / 255;
        int b = (rgb & 0xFF) * (tint & 0xFF) / 255;
        return r << 16 | g << 8 | b;
    }
}
