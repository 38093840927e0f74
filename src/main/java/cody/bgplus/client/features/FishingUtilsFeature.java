/*
 * Tracks the local player's fishing hook and swaps an incoming bite sound for a configured one.
 * register creates the sounds folder and adds a tick handler that stamps hookCastMs when the hook
 * appears and resets it to -1 when the hook or player is gone. handleFishingSound reads that
 * stamp, waits out a two-second grace period, cancels the given CallbackInfo and plays a vanilla
 * or custom sound instead. Until register has run, hookCastMs stays -1 and every bite sound passes
 * through untouched.
 */
package cody.bgplus.client.features;

import cody.bgplus.BlockgamePlus;
import cody.bgplus.client.ServerGuard;
import cody.bgplus.client.config.ModConfig;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1109;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3414;

import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
public class FishingUtilsFeature {

    private static final String SOUNDS_FOLDER = "fishing-sounds";

    // Set to the current time when hook becomes active, -1 when not fishing.
    static long hookCastMs = -1L;
    /**
     * Hook state from the previous tick, so the handler can spot the tick the hook first appears.
     */
    private static boolean wasHookActive = false;

    public void register() {
        // Create the fishing-sounds folder if it doesn't exist
        Path soundsFolder = FabricLoader.getInstance().getGameDir().resolve(SOUNDS_FOLDER);
        try {
            Files.createDirectories(soundsFolder);
        } catch (IOException e) {
            BlockgamePlus.LOGGER.warn("[Blockgame+] Could not create {} folder: {}", SOUNDS_FOLDER, e.getMessage());
        }

        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // Resetting here keeps a cast from an earlier session from counting once a player
            // exists again.
            if (client.field_1724 == null) {
                wasHookActive = false;
                hookCastMs = -1L;
                return;
            }

            boolean hookActive = client.field_1724.field_7513 != null;

            // Only the first tick with a hook stamps the time, so the elapsed time keeps growing;
            // a cast at 10000 ms and a sound at 11500 ms gives 1500 and is ignored, while a sound
            // at 12500 ms gives 2500 and is replaced.
            if (hookActive && !wasHookActive) {
                hookCastMs = System.currentTimeMillis();
            } else if (!hookActive) {
                hookCastMs = -1L;
            }

            wasHookActive = hookActive;
        });
    }

    public static void handleFishingSound(CallbackInfo ci) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) return;
        if (!ServerGuard.isAllowed()) return;
        ModConfig config = ModConfig.get();
        if (!config.fishingUtilsEnabled) return;
        if (!config.fishingBiteSoundEnabled) return;
        long castMs = hookCastMs;
        if (castMs < 0) return;
        long elapsed = System.currentTimeMillis() - castMs;
        if (elapsed < 2000) return;  // wait at least 2 seconds after cast before accepting bite sounds
        // Cancelling comes first, so an invalid vanilla id leaves only the logged warning and no
        // sound.
        ci.cancel();
        // The config stores a percentage, so 75 becomes 0.75.
        float volume = config.fishingBiteVolume / 100.0f;
        if (config.fishingBiteSoundSource == ModConfig.SoundSource.VANILLA) {
            playVanillaSound(mc, config.fishingBiteVanillaSoundId, volume);
        } else {
            playCustomSound(config.fishingBiteCustomSoundFile, volume);
        }
    }

    private static void playVanillaSound(class_310 mc, String soundId, float volume) {
        try {
            class_2960 id = class_2960.method_60654(soundId);
            class_3414 event = class_3414.method_47908(id);
            mc.method_1483().method_4873(class_1109.method_4757(event, 1.0f, volume));
        } catch (Exception e) {
            BlockgamePlus.LOGGER.warn("[Blockgame+] Invalid fishing bite sound ID '{}': {}", soundId, e.getMessage());
        }
    }

    private static void playCustomSound(String filename, float volume) {
        Path folder = CustomSoundPlayer.soundDir(SOUNDS_FOLDER);
        CustomSoundPlayer.play(folder, filename, volume);
    }
}
