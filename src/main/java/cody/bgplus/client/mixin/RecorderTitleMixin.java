/*
 * Passes each title and subtitle string that reaches class_329 to TutorialRecorder, tagged "title"
 * or "subtitle" so the recorder can tell them apart.
 */
package cody.bgplus.client.mixin;

import cody.bgplus.client.tutorial.TutorialRecorder;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_329;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Feeds on-screen title/subtitle events into the Tutorial Recorder. Only runs
 * while a recording is active.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_329.class)
public abstract class RecorderTitleMixin {

    /**
     * Runs at HEAD and never cancels, so the text is still shown as usual.
     */
    @Inject(method = "method_34004", at = @At("HEAD"))
    private void bgplus$recordTitle(class_2561 text, CallbackInfo ci) {
        // A null text is skipped rather than recorded, since getString() could not be called on
        // it.
        if (TutorialRecorder.active() && text != null) TutorialRecorder.onTitle("title", text.getString());
    }

    @Inject(method = "method_34002", at = @At("HEAD"))
    private void bgplus$recordSubtitle(class_2561 text, CallbackInfo ci) {
        // Same rule as the title hook; only the tag differs.
        if (TutorialRecorder.active() && text != null) TutorialRecorder.onTitle("subtitle", text.getString());
    }
}
