/*
 * Hooks the client's system-chat packet handler and passes the message text to
 * PartyFeature.onChat, cancelling the packet when onChat returns true.
 */
package cody.bgplus.client.mixin;

import cody.bgplus.client.ServerGuard;
import cody.bgplus.client.config.ModConfig;
import cody.bgplus.client.features.PartyFeature;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.minecraft.class_634;
import net.minecraft.class_7439;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Feeds system chat to the party roster reader and hides the lines of the silent
 * {@code /p} reply (see {@link PartyFeature#onChat}).
 */
@Environment(EnvType.CLIENT)
@Mixin(class_634.class)
public class PartyChatMixin {

    @Inject(method = "method_43596", at = @At("HEAD"), cancellable = true)
    private void bgplus$partyChat(class_7439 packet, CallbackInfo ci) {
        // The handler runs only on the client thread (method_18854) and never for packets flagged
        // by comp_906, so the roster reader sees each packet once.
        if (!class_310.method_1551().method_18854() || packet.comp_906()) return;
        if (!ModConfig.get().partyHudEnabled || !ServerGuard.isAllowed()) return;
        // A true result hides the line from chat; any other result leaves the message to vanilla.
        if (PartyFeature.onChat(packet.comp_763().getString())) ci.cancel();
    }
}
