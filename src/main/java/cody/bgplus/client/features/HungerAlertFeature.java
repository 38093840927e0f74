package cody.bgplus.client.features;

import cody.bgplus.BlockgamePlus;
import cody.bgplus.client.ActionBarTracker;
import cody.bgplus.client.ServerGuard;
import cody.bgplus.client.config.ModConfig;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.class_1109;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3414;

/**
 * Polls your thirst every N seconds and plays a sound when it drops to or
 * below the threshold. The threshold only fires once (first crossing) or
 * repeatedly every check tick, depending on AlertMode.
 *
 * "Thirst" is read from the server-rendered action bar, parsed against
 * {@link ModConfig#hydrationRegex}. If the regex is empty or fails to capture
 * a number, the hunger bar is used as a fallback so the mod doesn't go silent
 * on a config mistake.
 */
@Environment(EnvType.CLIENT)
public class HungerAlertFeature {

    /**
     * Per-instance state: each registered instance keeps its own counter and ONCE flag.
     */
    private int tickCounter = 0;
    private boolean thirstAlertFired = false;

    public void register() {
        // Create the hunger-pings folder if it doesn't exist
        Path soundsFolder = CustomSoundPlayer.soundDir("hunger-pings");
        try {
            Files.createDirectories(soundsFolder);
        } catch (IOException e) {
            BlockgamePlus.LOGGER.warn("[Blockgame+] Could not create hunger-pings folder: {}", e.getMessage());
        }

        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            if (client.field_1724 == null || client.field_1687 == null) return;
            ModConfig config = ModConfig.get();
            if (!config.hungerAlertEnabled) return;
            if (!ServerGuard.isAllowed()) return;

            // The counter only advances on ticks that pass the checks above. Seconds convert at 20
            // ticks each: 5 s gives 100 ticks. An interval of 0 or less checks on every tick.
            tickCounter++;
            int intervalTicks = config.checkIntervalSeconds * 20;
            if (tickCounter < intervalTicks) return;
            // Reset before reading, so a slow or failing read still waits a full interval before
            // the next check.
            tickCounter = 0;

            float thirst = readThirst(config);
            // Inclusive: a reading equal to the threshold counts as low.
            boolean thirstLow = thirst <= config.thirstThreshold;

            boolean shouldAlert = false;

            // REPEAT alerts on every check while low, which means once per interval.
            if (config.alertMode == ModConfig.AlertMode.REPEAT) {
                shouldAlert = thirstLow;
            } else {
                // ONCE — fire only on first crossing, re-arm when thirst recovers above threshold
                if (thirstLow && !thirstAlertFired) {
                    thirstAlertFired = true;
                    shouldAlert = true;
                } else if (!thirstLow) {
                    // Re-arms ONCE mode only after the reading rises above the threshold.
                    thirstAlertFired = false;
                }
            }

            if (shouldAlert) {
                playAlert(client, config);
            }
        });
    }

    /**
     * Current thirst level. Reads the hydration action-bar regex first;
     * if it's empty or doesn't capture a number, falls back to the vanilla hunger
     * bar so the alert never goes silent from a config mistake.
     */
    private float readThirst(ModConfig config) {
        String regex = config.hydrationRegex.trim();
        if (!regex.isEmpty()) {
            try {
                // Recompiled on every check. Group 1 must exist and hold a number; a missing group
                // or unparsable text throws, and the catch falls back to hunger.
                Matcher m = Pattern.compile(regex).matcher(ActionBarTracker.lastText);
                if (m.find()) {
                    return Float.parseFloat(m.group(1));
                }
            } catch (Exception ignored) {
                // invalid regex → fall through to the hunger fallback
            }
        }
        class_310 mc = class_310.method_1551();
        // Hunger is the fallback; with no player it reads 0, which counts as low for any
        // non-negative threshold.
        return mc.field_1724 != null ? mc.field_1724.method_7344().method_7586() : 0.0f;
    }

    private void playAlert(class_310 client, ModConfig config) {
        float volume = config.volume / 100.0f;
        if (config.soundSource == ModConfig.SoundSource.VANILLA) {
            playVanillaSound(client, config.vanillaSoundId, volume);
        } else {
            playCustomSound(config.customSoundFile, volume);
        }
    }

    private void playVanillaSound(class_310 client, String soundId, float volume) {
        try {
            class_2960 id = class_2960.method_60654(soundId);
            class_3414 event = class_3414.method_47908(id);
            client.method_1483().method_4873(class_1109.method_4757(event, 1.0f, volume));
        } catch (Exception e) {
            BlockgamePlus.LOGGER.warn("[Blockgame+] Invalid vanilla sound ID '{}': {}", soundId, e.getMessage());
        }
    }

    private void playCustomSound(String filename, float volume) {
        Path soundsFolder = CustomSoundPlayer.soundDir("hunger-pings");
        CustomSoundPlayer.play(soundsFolder, filename, volume);
    }
}
