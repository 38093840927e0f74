/*
 * Overrides two entity queries at their start, making party members report an outline and the
 * configured outline colour.
 */
package cody.bgplus.client.mixin;

import cody.bgplus.client.features.PartyFeature;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Client-side outline on party members (partyGlowEnabled), drawn in partyGlowColor.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_1297.class)
public class PartyGlowMixin {

    @Inject(method = "method_5851", at = @At("HEAD"), cancellable = true)
    private void bgplus$partyGlow(CallbackInfoReturnable<Boolean> cir) {
        // For entities that glows rejects, nothing is set and vanilla's own result stands.
        if (PartyFeature.glows((class_1297) (Object) this)) cir.setReturnValue(true);
    }

    @Inject(method = "method_22861", at = @At("HEAD"), cancellable = true)
    private void bgplus$partyGlowColor(CallbackInfoReturnable<Integer> cir) {
        // Both hooks test glows on the same entity, so any entity that gets the outline also gets
        // the configured colour.
        if (PartyFeature.glows((class_1297) (Object) this)) cir.setReturnValue(PartyFeature.glowColor());
    }
}
