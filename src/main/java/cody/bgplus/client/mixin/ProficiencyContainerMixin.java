/*
 * Mirrors the professions read for the proficiencies screen, using its own pending flag and
 * container id in ProfessionTracker so both reads can be outstanding at once. An open-screen
 * packet whose title contains "Your Proficiencies" while the flag is set is cancelled and queued
 * for a silent close. The matching content packet's item list then goes to the same
 * ProfessionFeature.parseSlots used for professions.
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
 * Intercepts the "Your Proficiencies" container opened for a background read,
 * hands its slots to {@link ProfessionFeature} and silently closes it.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_634.class)
public class ProficiencyContainerMixin {

    private static final String PROFICIENCIES_TITLE = "Your Proficiencies";

    @Inject(method = "method_17587", at = @At("HEAD"), cancellable = true)
    private void bgplus$onProficiencyOpenScreen(class_3944 packet, CallbackInfo ci) {
        if (!ProfessionTracker.pendingProficiencyClose) return;
        // This setting is checked on each packet. If it is turned off while a read is pending, the
        // screen opens normally and the flag stays set.
        if (!ProfessionFeature.dataReadsWanted(ModConfig.get())) return;
        String title = packet.method_17594().getString();
        if (!title.contains(PROFICIENCIES_TITLE)) return;

        ProfessionTracker.pendingProficiencyClose = false;
        ProfessionTracker.pendingProficiencyContainerId = packet.method_17592();
        SilentReadCloser.requestClose(packet.method_17592());
        ci.cancel();
    }

    @Inject(method = "method_11153", at = @At("HEAD"), cancellable = true)
    private void bgplus$onProficiencyContainerContent(class_2649 packet, CallbackInfo ci) {
        // A value of -1 marks no pending read, and matching on the id ignores content for any
        // other container.
        if (ProfessionTracker.pendingProficiencyContainerId < 0) return;
        if (packet.method_11440() != ProfessionTracker.pendingProficiencyContainerId) return;

        // Clearing the id first makes each captured container produce exactly one parse.
        ProfessionTracker.pendingProficiencyContainerId = -1;
        List<class_1799> items = packet.method_11441();
        ProfessionFeature.parseSlots(items);
        ci.cancel();
    }
}
