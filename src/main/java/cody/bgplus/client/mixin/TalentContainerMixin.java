package cody.bgplus.client.mixin;

import cody.bgplus.client.talents.TalentsFeature;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2600;
import net.minecraft.class_2649;
import net.minecraft.class_310;
import net.minecraft.class_3944;
import net.minecraft.class_634;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Feeds container-open and container-content packets into
 * {@link TalentsFeature}, which decides whether the vanilla handling is
 * cancelled.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_634.class)
public class TalentContainerMixin {

    @Inject(method = "method_17587", at = @At("HEAD"), cancellable = true)
    private void bgplus$onHandleOpenScreen(class_3944 packet, CallbackInfo ci) {
        // Talents touches screens and sends packets, so make sure this runs on
        // the client thread first.
        class_2600.method_11074(packet, (class_634) (Object) this, class_310.method_1551());
        // A true result from TalentsFeature cancels vanilla handling. False lets the screen open
        // normally.
        if (TalentsFeature.onOpenScreen(packet)) ci.cancel();
    }

    @Inject(method = "method_11153", at = @At("HEAD"), cancellable = true)
    private void bgplus$onHandleContainerContent(class_2649 packet, CallbackInfo ci) {
        // This is the same thread guard as the open-screen hook, so onContent also runs only on
        // the client thread.
        class_2600.method_11074(packet, (class_634) (Object) this, class_310.method_1551());
        if (TalentsFeature.onContent(packet)) ci.cancel();
    }
}
