package cody.bgplus.client.features;

import cody.bgplus.client.config.ModConfig;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1109;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3414;

/**
 * Plays an alert sound either from a vanilla sound event or from a custom file in a sound folder.
 * The single place both alerts and the Settings test button route through, so they all honor the
 * per-alert source/volume.
 */
@Environment(EnvType.CLIENT)
public final class AlertSound {

    /**
     * Only static helpers, so there are no instances.
     */
    private AlertSound() {}

    /**
     * Play a sound: {@code vanillaId} when {@code source==VANILLA}, else the file {@code file}
     * from the sound folder {@code folder}.
     * {@code volume} is 0..1; ≤0 plays nothing.
     */
    public static void play(ModConfig.SoundSource source, String vanillaId, String folder,
                            String file, float volume) {
        // A volume of zero or below returns before any lookup or file access.
        if (volume <= 0f) return;
        class_310 mc = class_310.method_1551();
        if (source == ModConfig.SoundSource.VANILLA) {
            try {
                class_2960 id = class_2960.method_60654(vanillaId);
                class_3414 ev = class_3414.method_47908(id);
                // Pitch is fixed at 1.0. Only the volume varies.
                mc.method_1483().method_4873(class_1109.method_4757(ev, 1.0f, volume));
            } catch (Exception ignored) { /* unparsable vanilla id -> silent */ }
        } else {
            // Every non-vanilla source is treated as a file in the folder.
            CustomSoundPlayer.play(CustomSoundPlayer.soundDir(folder), file, volume);
        }
    }

    /**
     * Test-fire from the config screen. Volume is a 0-100 percentage with a floor of 40%
     * so a faint test still plays.
     */
    public static void test(ModConfig.SoundSource source, String vanillaId, String folder,
                            String file, int volumePct) {
        // 10% plays at 0.40, 75% at 0.75, and negative values at 0.40. Values above 100 are not
        // capped and pass through above 1.
        float vol = Math.max(0.40f, Math.max(0, volumePct) / 100f);
        play(source, vanillaId, folder, file, vol);
    }
}
