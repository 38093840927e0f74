/*
 * Hands every container content packet's item list to ItemTooltips without changing or cancelling
 * the packet.
 */
package cody.bgplus.client.mixin;

import cody.bgplus.client.tooltips.ItemTooltips;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2649;
import net.minecraft.class_310;
import net.minecraft.class_634;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Passively hands container contents to the tooltip feature. */
@Environment(EnvType.CLIENT)
@Mixin(class_634.class)
public class TooltipObserverMixin {
    /**
     * Not cancellable, so normal content handling always runs after this.
     */
    @Inject(method = "method_11153", at = @At("HEAD"))
    private void bgplus$observeContainerContent(class_2649 packet, CallbackInfo ci) {
        // Nothing is observed when method_18854 on the method_1551 instance returns false.
        if (!class_310.method_1551().method_18854()) return;
        // The full slot list is passed, including any empty stacks.
        ItemTooltips.observeStacks(packet.method_11441());
    }
}
