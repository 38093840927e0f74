/*
 * Cancels the HUD's effect-icon drawing at its start when the server check passes and the
 * hideEffectIcons setting is on. Otherwise the method runs unchanged.
 */
package cody.bgplus.client.mixin;

import cody.bgplus.client.ServerGuard;
import cody.bgplus.client.config.ModConfig;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_329;
import net.minecraft.class_332;
import net.minecraft.class_9779;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Hides the vanilla potion effect icons column in the top-right corner. */
@Environment(EnvType.CLIENT)
@Mixin(class_329.class)
public class EffectOverlayMixin {

    @Inject(method = "method_1765", at = @At("HEAD"), cancellable = true)
    private void bgplus$hideEffects(class_332 g, class_9779 delta,
                                     CallbackInfo ci) {
        // The server check comes first, so on servers ServerGuard does not allow, the icons draw
        // whatever the setting.
        if (!ServerGuard.isAllowed()) return;
        if (ModConfig.get().hideEffectIcons) ci.cancel();
    }
}
