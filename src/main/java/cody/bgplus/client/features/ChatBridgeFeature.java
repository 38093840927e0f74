package cody.bgplus.client.features;

import cody.bgplus.client.ServerGuard;
import cody.bgplus.client.community.BridgeRelayClient;
import cody.bgplus.client.config.ModConfig;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.minecraft.class_2561;

/**
 * Chat bridge - forwards in-game player chat to the community bridge relay.
 *
 * Reads chat and game messages (action bar lines are ignored). It skips the
 * Discord, Blockgame+ and Mod Chat tags and the TC/NC/PC channels, and it only
 * forwards lines that look like player chat.
 */
@Environment(EnvType.CLIENT)
public final class ChatBridgeFeature {

    /** Matches one or more leading "[tag]"s followed by "Player: message". Captures user + message. */
    private static final Pattern LINE = Pattern.compile(
            "^(?:\\[[^\\]]*\\]\\s*)+([A-Za-z0-9_]{1,16}):\\s(.+)$");

    /**
     * Only the last forwarded line is remembered, so a repeat with a different line in between is
     * forwarded again.
     */
    private static volatile String lastSig = "";
    private static volatile long lastSigMs = 0;

    public void register() {
        // Both chat and game messages feed the same path; the de-dupe below drops the same line
        // arriving twice within the window.
        ClientReceiveMessageEvents.CHAT.register((message, signed, sender, params, ts) -> onIncoming(message));
        ClientReceiveMessageEvents.GAME.register((message, overlay) -> { if (!overlay) onIncoming(message); });
    }

    private static void onIncoming(class_2561 message) {
        if (message == null) return;
        // Only on allowed servers.
        if (!ServerGuard.isAllowed()) return;
        ModConfig cfg = ModConfig.get();
        if (!cfg.chatBridgeEnabled) return;
        // Don't bother parsing if no relay is connected to receive it.
        if (!BridgeRelayClient.isConnected()) return;

        String text = message.getString();
        if (text == null) return;
        text = text.trim();
        if (text.isEmpty() || text.charAt(0) != '[') return;          // every bridged line starts with a tag

        // Skip Discord, Blockgame+ and Mod Chat lines.
        if (text.startsWith("[Discord]") || text.startsWith("[Blockgame+]") || text.startsWith("[Mod Chat]")) return;

        int close = text.indexOf(']');
        // close is -1 when there is no closing bracket; index 0 cannot occur because the text
        // starts with '['.
        if (close < 1) return;
        // Only the first tag decides the channel; later tags are just consumed by the pattern.
        String firstTag = text.substring(1, close);
        // Skip the TC, NC and PC channels.
        if (firstTag.equals("TC") || firstTag.equals("NC") || firstTag.equals("PC")) return;

        String chan; String user; String msg;
        // Any first tag other than LC is forwarded as general, and LC lines are dropped unless
        // local bridging is enabled.
        if (firstTag.equals("LC")) {
            if (!cfg.chatBridgeLocal) return;
            chan = "local";
        } else {
            chan = "general";
        }

        // The whole trimmed line must match, so at least one tag and a 1 to 16 character name
        // followed by ": " are required.
        Matcher m = LINE.matcher(text);
        if (!m.matches()) return;
        user = m.group(1);
        msg = m.group(2).trim();
        if (msg.isEmpty()) return;

        // De-dupe the same line received again within 3 seconds.
        String sig = chan + "|" + user + "|" + msg;
        long now = System.currentTimeMillis();
        // The window is measured from the last forwarded copy: sent at t=0, a repeat at 2000 ms is
        // dropped, and one at 3500 ms is sent.
        if (sig.equals(lastSig) && (now - lastSigMs) < 3000) return;
        lastSig = sig; lastSigMs = now;

        // Forward to the relay on the matching channel.
        BridgeRelayClient.sendGameChat(user, msg, chan);
    }
}
