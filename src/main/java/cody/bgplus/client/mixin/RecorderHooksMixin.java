/*
 * Copies incoming chat messages, outgoing slash commands and outgoing plain chat into
 * TutorialRecorder, starting with the cheap TutorialRecorder.active() check. None of the hooks
 * cancels, so normal handling always proceeds.
 */
package cody.bgplus.client.mixin;

import cody.bgplus.client.tutorial.TutorialRecorder;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.minecraft.class_634;
import net.minecraft.class_7439;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Tutorial-Recorder hooks: opt-in step capture. Every hook bails immediately when
 * not recording.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_634.class)
public abstract class RecorderHooksMixin {

    @Inject(method = "method_43596", at = @At("HEAD"))
    private void bgplus$recordChat(class_7439 packet, CallbackInfo ci) {
        if (!TutorialRecorder.active()) return;
        // Unlike the two send hooks, chat is recorded only when method_18854 on the method_1551
        // instance returns true; otherwise the call records nothing.
        if (!class_310.method_1551().method_18854()) return;
        // Any failure in the recorder is swallowed, so a broken recording can never stop the chat
        // message from being handled.
        try { TutorialRecorder.onChat(packet.comp_763().getString(), packet.comp_906()); } catch (Throwable ignored) {}
    }

    /** Slash commands the player types. */
    @Inject(method = "method_45730", at = @At("HEAD"))
    private void bgplus$recordCommand(String command, CallbackInfo ci) {
        // The command string is passed exactly as the hook receives it.
        if (TutorialRecorder.active()) TutorialRecorder.onCommandSent(command);
    }

    /** Plain chat the player sends. */
    @Inject(method = "method_45729", at = @At("HEAD"))
    private void bgplus$recordSay(String message, CallbackInfo ci) {
        if (TutorialRecorder.active()) TutorialRecorder.onChatSent(message);
    }

}
