package cody.bgplus.client.mixin;

import cody.bgplus.client.ActionBarTracker;
import cody.bgplus.client.ServerGuard;
import cody.bgplus.client.config.ModConfig;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_329;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Captures every overlay (action-bar) message into {@link ActionBarTracker}
 * and, with {@code actionBarHideVanilla} while the widget ({@code actionBarEnabled})
 * is on, on the allowed server, keeps vanilla from showing it.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_329.class)
public class ActionBarMixin {

    @Inject(method = "method_1758", at = @At("HEAD"), cancellable = true)
    private void bgplus$onOverlayMessage(class_2561 message, boolean tinted, CallbackInfo ci) {
        ActionBarTracker.lastComponent = message;
        ActionBarTracker.lastText = message.getString();
        ModConfig cfg = ModConfig.get();
        if (cfg.actionBarEnabled && cfg.actionBarHideVanilla && ServerGuard.isAllowed()) ci.cancel();
    }
}
