package cody.bgplus.client.mixin;

import cody.bgplus.client.features.DurabilityNumberFeature;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1799;
import net.minecraft.class_327;
import net.minecraft.class_332;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Replaces the item durability bar with a calculated durability number.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_332.class)
public class DurabilityNumberMixin {

    /**
     * The bar is hidden only for stacks that will get a number, so other items keep the vanilla
     * bar.
     */
    @Inject(method = "method_64860", at = @At("HEAD"), cancellable = true)
    private void bgplus$suppressBar(class_1799 stack, int x, int y,
                                     CallbackInfo ci) {
        if (DurabilityNumberFeature.shouldShow(stack)) {
            ci.cancel();
        }
    }

    /**
     * Inject after drawStackOverlay completes. The item count is drawn within
     * drawStackOverlay, so our durability number draws on top of it.
     */
    @Inject(method = "method_51432", at = @At("RETURN"))
    private void bgplus$drawDurabilityNumber(class_327 font,
                                              class_1799 stack, int x, int y,
                                              String count, CallbackInfo ci) {
        // Called for every stack overlay. DurabilityNumberFeature decides whether anything is
        // drawn.
        DurabilityNumberFeature.render((class_332) (Object) this, font,
                stack, x, y);
    }
}
