/*
 * Two hooks on the in-game HUD share one condition: one cancels the held-item name method, the
 * other swaps a single sprite draw in the hotbar method for a conditional call.
 */
package cody.bgplus.client.mixin;

import cody.bgplus.client.ServerGuard;
import cody.bgplus.client.config.ModConfig;

import java.util.function.Function;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1921;
import net.minecraft.class_2960;
import net.minecraft.class_329;
import net.minecraft.class_332;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * actionBarHideHotbarOverlays: hides the held-item name popup and the selected-slot outline,
 * which sit on top of the action-bar widgets.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_329.class)
public class HotbarOverlayMixin {

    @Inject(method = "method_1749", at = @At("HEAD"), cancellable = true)
    private void bgplus$hideHeldItemName(class_332 g, CallbackInfo ci) {
        if (hide()) ci.cancel();
    }

    /**
     * ordinal = 1 picks only the second matching sprite draw in method_1759; the other sprite
     * draws are untouched.
     */
    @Redirect(method = "method_1759", at = @At(value = "INVOKE", target = "Lnet/minecraft/class_332;method_52706(Ljava/util/function/Function;Lnet/minecraft/class_2960;IIII)V", ordinal = 1))
    private void bgplus$hideSelection(class_332 g, Function<class_2960, class_1921> layer, class_2960 id, int x, int y, int w, int h) {
        // When not hiding, the call is passed on with its original arguments, so vanilla drawing
        // is unchanged.
        if (!hide()) g.method_52706(layer, id, x, y, w, h);
    }

    /**
     * Read on every call, so toggling the option or leaving the allowed server takes effect on the
     * next frame.
     */
    private static boolean hide() {
        return ModConfig.get().actionBarHideHotbarOverlays && ServerGuard.isAllowed();
    }
}
