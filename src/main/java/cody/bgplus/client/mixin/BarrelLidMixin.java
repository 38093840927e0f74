/*
 * Intercepts each block model render at its start. For a barrel whose open property is false and
 * whose position BootyStateManager reports as looted, it renders the same call again with that
 * property set to true and cancels the original. A thread-local flag marks the nested call so the
 * hook lets it pass through to the normal renderer.
 */
package cody.bgplus.client.mixin;

import cody.bgplus.client.ServerGuard;
import cody.bgplus.client.config.ModConfig;
import cody.bgplus.client.features.BootyStateManager;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1920;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_3708;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_5819;
import net.minecraft.class_776;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Draws open-lidded barrel models for looted barrels stored by
 * {@link cody.bgplus.client.features.BootyStateManager}.
 *
 * <p>Hooks block model rendering and re-renders closed barrels with their
 * {@code open} property set.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_776.class)
public abstract class BarrelLidMixin {

    // Guards against handling our own nested render call again
    private static final ThreadLocal<Boolean> bgplus$reentrant = ThreadLocal.withInitial(() -> false);

    @Inject(method = "method_3355", at = @At("HEAD"), cancellable = true)
    private void bgplus$openLootedBarrel(
            class_2680 state, class_2338 pos,
            class_1920 level, class_4587 poseStack,
            class_4588 consumer, boolean checkSides,
            class_5819 random, CallbackInfo ci) {
        // Lets the nested render issued below go straight through to the normal renderer instead
        // of re-entering this logic.
        if (bgplus$reentrant.get()) return;

        if (!ServerGuard.isAllowed()) return;
        if (!ModConfig.get().bootyShowLootedOpen) return;
        if (!(state.method_26204() instanceof class_3708)) return;
        // Barrels that are already open render normally, and the swapped state built below would
        // also stop here.
        if (state.method_11654(class_3708.field_18006)) return;
        if (!BootyStateManager.get().isLootedChestAt(pos)) return;

        class_2680 open = state.method_11657(class_3708.field_18006, true);
        // The flag is cleared in the finally block so that an exception while rendering cannot
        // leave every later render on this thread skipping the hook.
        bgplus$reentrant.set(true);
        try {
            ((class_776) (Object) this).method_3355(open, pos, level, poseStack, consumer, checkSides, random);
        } finally {
            bgplus$reentrant.set(false);
        }
        // Cancelling only after the open-state render keeps the closed model from also being drawn
        // at the same position.
        ci.cancel();
    }
}
