package cody.bgplus.client.mixin;

import cody.bgplus.client.features.FishingUtilsFeature;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1113;
import net.minecraft.class_1144;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hands the bobber splash (the fish bite) to {@link FishingUtilsFeature#handleFishingSound},
 * which may swap it for the configured bite sound.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_1144.class)
public class FishingSoundMixin {

    @Inject(method = "method_4873", at = @At("HEAD"), cancellable = true)
    private void bgplus$fishingBite(class_1113 sound, CallbackInfo ci) {
        if (sound.method_4775().toString().equals("minecraft:entity.fishing_bobber.splash")) FishingUtilsFeature.handleFishingSound(ci);
    }
}
