package cody.bgplus.client.mixin;

import cody.bgplus.client.ServerGuard;
import cody.bgplus.client.config.ModConfig;
import cody.bgplus.client.features.BootyStateManager;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2586;
import net.minecraft.class_2595;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Forces chests that {@link cody.bgplus.client.features.BootyStateManager}
 * considers "looted" to render at open-lid progress (1.0). When the toggle is
 * off, vanilla behavior is unchanged.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_2595.class)
public class ChestLidMixin {

    /**
     * Runs at RETURN, so vanilla computes the lid progress first. Only values below 1.0 are
     * replaced.
     */
    @Inject(method = "method_11274", at = @At("RETURN"), cancellable = true)
    private void bgplus$forceLootedOpen(float partialTicks,
                                          CallbackInfoReturnable<Float> cir) {
        if (!ServerGuard.isAllowed()) return;
        if (!ModConfig.get().bootyShowLootedOpen) return;
        if (cir.getReturnValueF() >= 1.0f) return; // already open from vanilla logic
        class_2586 self = (class_2586) (Object) this;
        if (BootyStateManager.get().isLootedChestAt(self.method_11016())) {
            // 1.0 is fully open. It is returned on every call, so the lid stays open whatever
            // partialTicks is.
            cir.setReturnValue(1.0f);
        }
    }
}
