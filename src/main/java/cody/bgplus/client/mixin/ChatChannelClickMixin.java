/*
 * Intercepts mouse clicks on the chat screen before vanilla handles them and turns a click on the
 * channel label into a channel switch.
 */
package cody.bgplus.client.mixin;

import cody.bgplus.client.ServerGuard;
import cody.bgplus.client.config.ModConfig;
import cody.bgplus.client.features.ActionBarFeature;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.minecraft.class_408;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * With chat open, a click on the channel label cycles to the next channel (chatChannelClickSwap).
 */
@Environment(EnvType.CLIENT)
@Mixin(class_408.class)
public class ChatChannelClickMixin {

    @Inject(method = "method_25402", at = @At("HEAD"), cancellable = true)
    private void bgplus$channelClick(double x, double y, int button, CallbackInfoReturnable<Boolean> cir) {
        ModConfig cfg = ModConfig.get();
        class_310 mc = class_310.method_1551();
        // The checks run in order and stop at the first failure, so cycleChannel runs only when
        // the feature and click-swap are on, the server is allowed, a channel is current and the
        // click is over the label. Setting true marks the click handled and skips vanilla; if
        // cycleChannel returns false, the click falls through to vanilla.
        if (cfg.chatChannelEnabled && cfg.chatChannelClickSwap && ServerGuard.isAllowed()
                && ActionBarFeature.currentChannel(cfg) != null && ActionBarFeature.isOverChannel(mc, cfg, x, y)
                && ActionBarFeature.cycleChannel(mc, cfg)) cir.setReturnValue(true);
    }
}
