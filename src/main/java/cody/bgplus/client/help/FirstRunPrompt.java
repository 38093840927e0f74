/*
 * Shortly after a server join, offers the setup tour and the guide in chat, unless the prompt has
 * been shown before. The join handler only starts a daemon thread, which sleeps four seconds and
 * then hands show back to the client thread through client.execute. show checks every condition
 * again at that moment, because the player may have left, the guard may now refuse, or an earlier
 * join may already have set the flag. Only then does it set and save the flag and post the chat
 * line.
 */
package cody.bgplus.client.help;

import cody.bgplus.client.ServerGuard;
import cody.bgplus.client.config.ModConfig;

import me.shedaniel.autoconfig.AutoConfig;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_2568;
import net.minecraft.class_2583;
import net.minecraft.class_310;

/**
 * One-time first-run prompt: a few seconds after the first join of an allowed server it offers
 * the setup tour ({@code /bgplus guide setup}) and the guide ({@code /bgplus guide}) in chat, then
 * sets setupPromptShown so it never comes back. Off with tutorialEnabled.
 */
@Environment(EnvType.CLIENT)
public final class FirstRunPrompt {

    private FirstRunPrompt() {}

    public static void register() {
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> {
            // Checking the saved flag here means no thread is started once the prompt has been
            // shown.
            if (ModConfig.get().setupPromptShown) return;
            Thread t = new Thread(() -> {
                // If the sleep is interrupted, the prompt is only queued sooner and is still
                // shown.
                try { Thread.sleep(4000); } catch (InterruptedException ignored) {}
                client.execute(() -> show(client));
            }, "bgplus-first-run");
            t.setDaemon(true);
            t.start();
        });
    }

    private static void show(class_310 mc) {
        ModConfig cfg = ModConfig.get();
        if (mc.field_1724 == null || cfg.setupPromptShown || !cfg.tutorialEnabled || !ServerGuard.isAllowed()) return;
        // The flag is set and saved before the message is sent. If two joins fall within four
        // seconds, both threads queue show, and the second call sees the flag and returns.
        cfg.setupPromptShown = true;
        AutoConfig.getConfigHolder(ModConfig.class).save();
        mc.field_1724.method_7353(class_2561.method_43470("\u00a7b[Blockgame+] \u00a7fWelcome! ")
                .method_10852(link("\u00a7a\u00a7n[Start setup]", "/bgplus guide setup", "Turn on the features you want"))
                .method_10852(class_2561.method_43470(" "))
                .method_10852(link("\u00a77\u00a7n[Open guide]", "/bgplus guide", "What every feature does")), false);
    }

    /**
     * Each link gets its own style carrying the command and the hover text, so the two links act
     * independently.
     */
    private static class_2561 link(String label, String command, String hover) {
        return class_2561.method_43470(label).method_10862(class_2583.field_24360
                .method_10958(new class_2558(class_2558.class_2559.field_11750, command))
                .method_10949(new class_2568(class_2568.class_5247.field_24342, class_2561.method_43470(hover))));
    }
}
