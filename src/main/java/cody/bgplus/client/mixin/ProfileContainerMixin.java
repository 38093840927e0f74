package cody.bgplus.client.mixin;

import cody.bgplus.client.ProfileTracker;
import cody.bgplus.client.SilentReadCloser;
import cody.bgplus.client.config.ModConfig;
import cody.bgplus.client.features.ProfessionFeature;
import cody.bgplus.client.features.ProfileFeature;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1799;
import net.minecraft.class_2649;
import net.minecraft.class_3944;
import net.minecraft.class_634;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Silently reads the profile container: when an auto-close is pending, the
 * profile screen is suppressed and its contents are harvested for buffs and
 * the class level instead of being shown.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_634.class)
public class ProfileContainerMixin {

    /**
     * Runs only while an auto-close is pending, some feature wants the data, and the title
     * matches. Anything else opens normally and leaves the pending flag set.
     */
    @Inject(method = "method_17587", at = @At("HEAD"), cancellable = true)
    private void bgplus$onHandleOpenScreen(class_3944 packet, CallbackInfo ci) {
        if (!ProfileTracker.pendingAutoClose) return;
        // Only swallow the screen when some feature actually wants the data.
        ModConfig config = ModConfig.get();
        // If neither the buff display nor the profession reads want the data, the screen is shown
        // and the flag stays pending.
        if (!config.profileBuffEnabled && !ProfessionFeature.dataReadsWanted(config)) return;
        // This is a substring match, so extra text around the configured title still matches.
        if (!packet.method_17594().getString().contains(config.profileScreenTitle)) return;
        // Cleared first so only one profile screen is swallowed per request.
        ProfileTracker.pendingAutoClose = false;
        // The id is kept so only the contents packet for this same window is harvested below.
        ProfileTracker.pendingProfileContainerId = packet.method_17592();
        SilentReadCloser.requestClose(packet.method_17592());
        // Cancelled, so the profile screen is never shown.
        ci.cancel();
    }

    @Inject(method = "method_11153", at = @At("HEAD"), cancellable = true)
    private void bgplus$onHandleContainerContent(class_2649 packet, CallbackInfo ci) {
        // A negative id means no profile read is pending. Every other window passes through
        // untouched.
        if (ProfileTracker.pendingProfileContainerId < 0) return;
        if (packet.method_11440() != ProfileTracker.pendingProfileContainerId) return;
        List<class_1799> items = packet.method_11441();
        // A 54-slot window holds six rows of nine. A smaller window is not parsed, but it is still
        // consumed below.
        if (items.size() >= 54) {
            ModConfig cfg = ModConfig.get();
            // Buff harvest: the bottom row (slots 45-53).
            if (cfg.profileBuffEnabled) {
                // Row six covers indexes 45 to 53, e.g. i = 8 gives 45 + 8 = 53.
                for (int i = 0; i < 9; i++) {
                    ProfileTracker.buffSlots[i] =
                            items.get(45 + i).method_7972();
                }
                // Parsing runs only after all nine buff slots are stored.
                ProfileTracker.lastReadTime = System.currentTimeMillis();
                ProfileTracker.parsedBuffs = ProfileFeature.parseSlots();
            }
            // Class level: read from slot 13 of the same window.
            if (ProfessionFeature.dataReadsWanted(cfg) && items.size() > 13) {
                ProfessionFeature.parseClassLevelSlot(items.get(13));
            }
        }
        // Cleared whether or not anything was parsed, so only one contents packet is consumed per
        // open.
        ProfileTracker.pendingProfileContainerId = -1;
        ci.cancel();
    }
}
