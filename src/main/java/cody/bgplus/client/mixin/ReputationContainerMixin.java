/*
 * Handles a two-packet read. When a read is pending, the open-screen hook finds the window by its
 * title, stores its id, asks SilentReadCloser to close it and cancels the screen. The content hook
 * then matches that id, passes the slots to ProfessionFeature.parseSlots and cancels normal
 * handling. A pendingReputationContainerId below zero means no read is in progress.
 */
package cody.bgplus.client.mixin;

import cody.bgplus.client.ProfessionTracker;
import cody.bgplus.client.SilentReadCloser;
import cody.bgplus.client.config.ModConfig;
import cody.bgplus.client.features.ProfessionFeature;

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
 * Silently reads the Reputations container when a read is pending, keeping the
 * Reputations GUI from showing to the user.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_634.class)
public class ReputationContainerMixin {

    /**
     * Matched with contains, so any title that includes this text counts, whatever prefix or
     * suffix it has.
     */
    private static final String REPUTATIONS_TITLE = "Your Reputations";

    @Inject(method = "method_17587", at = @At("HEAD"), cancellable = true)
    private void bgplus$onReputationOpenScreen(class_3944 packet, CallbackInfo ci) {
        // This flag is one-shot: it is cleared below once a matching screen is caught.
        if (!ProfessionTracker.pendingReputationClose) return;
        // With no feature wanting the data, the flag stays set and the screen opens as usual.
        if (!ProfessionFeature.dataReadsWanted(ModConfig.get())) return;
        if (!packet.method_17594().getString().contains(REPUTATIONS_TITLE)) return;

        ProfessionTracker.pendingReputationClose = false;
        // The id is kept so the later content packet for this same window can be recognised.
        ProfessionTracker.pendingReputationContainerId = packet.method_17592();

        SilentReadCloser.requestClose(packet.method_17592());
        // Cancelling means the Reputations GUI is never built or shown.
        ci.cancel();
    }

    @Inject(method = "method_11153", at = @At("HEAD"), cancellable = true)
    private void bgplus$onReputationContainerContent(class_2649 packet, CallbackInfo ci) {
        if (ProfessionTracker.pendingReputationContainerId < 0) return;
        // Content for any other window passes through untouched.
        if (packet.method_11440() != ProfessionTracker.pendingReputationContainerId) return;

        // The id is cleared before parsing, so if parseSlots throws, later packets are no longer
        // intercepted, but this packet is not cancelled.
        ProfessionTracker.pendingReputationContainerId = -1;
        List<class_1799> items = packet.method_11441();
        // The whole slot list is handed over with no size check, unlike the 54-slot check in the
        // profile read.
        ProfessionFeature.parseSlots(items);
        ci.cancel();
    }
}
