/*
 * Adds BG+ lines to an item's tooltip by handing the finished line list to ItemTooltips.augment.
 */
package cody.bgplus.client.mixin;

import cody.bgplus.client.tooltips.ItemTooltips;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1657;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1836;
import net.minecraft.class_2561;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Appends BG+ configured tooltip lines after the base tooltip has been built.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_1799.class)
public abstract class TooltipMixin {

    /**
     * Injecting at TAIL means the base tooltip list is already complete when the hook runs.
     */
    @Inject(method = "method_7950", at = @At("TAIL"))
    private void bgplus$onGetTooltipLines(class_1792.class_9635 context, @Nullable class_1657 player,
                                          class_1836 flag, CallbackInfoReturnable<List<class_2561>> cir) {
        // Only Exception is caught, so a failing augment leaves the base tooltip as it was.
        try {
            // augment receives the list that the method returns, so any lines it appends there
            // reach whoever asked for the tooltip.
            ItemTooltips.augment((class_1799) (Object) this, cir.getReturnValue());
        } catch (Exception ignored) {}
    }
}
