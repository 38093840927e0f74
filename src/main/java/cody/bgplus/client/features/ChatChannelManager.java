package cody.bgplus.client.features;

import cody.bgplus.client.community.AdminChatClient;
import cody.bgplus.client.config.ModConfig;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.message.v1.ClientSendMessageEvents;
import net.minecraft.class_2561;
import net.minecraft.class_310;

/**
 * Routes outgoing chat: while a {@link Channel} is active, every chat line
 * that isn't a command goes to that channel instead of the server.
 *
 * Features that own a channel add it here via {@link #register(Channel)}.
 */
@Environment(EnvType.CLIENT)
public final class ChatChannelManager {

    /**
     * Static-only holder; never instantiated.
     */
    private ChatChannelManager() {}

    /**
     * One switchable channel. {@code id} is the user-facing name and the slash
     * command argument. {@code send} transmits the message and returns whether it
     * was delivered (false = the local error fallback fires).
     */
    @Environment(EnvType.CLIENT)
    public static final class Channel {
        public final String id;
        public final String label;                       // display name
        public final int inputColor;                     // ARGB colour
        public final Supplier<Boolean> eligible;         // whether the channel can be used right now
        /**
         * Returning false makes the hook print a "not connected" warning; the message is still
         * kept out of server chat.
         */
        public final Function<String, Boolean> send;

        public Channel(String id, String label, int inputColor, Supplier<Boolean> eligible,
                       Function<String, Boolean> send) {
            this.id = id; this.label = label; this.inputColor = inputColor;
            this.eligible = eligible; this.send = send;
        }
    }

    /**
     * Insertion order fixes the order of ids, eligible ids and the "Available" list; registering
     * an existing id replaces its entry.
     */
    private static final Map<String, Channel> CHANNELS = new LinkedHashMap<>();
    private static volatile String activeId = "";   // empty = no active channel = normal chat

    static {
        // Admin chat channel, backed by AdminChatClient.
        register(new Channel(
                "admin", "§cBG+ Admin", 0xFFFF5555,
                AdminChatClient::eligible,
                AdminChatClient::sendChat));
    }

    /** Add a new channel to the registry - call this from any feature that owns one. */
    public static void register(Channel ch) { CHANNELS.put(ch.id, ch); }

    /** All registered channel ids. */
    public static Collection<String> ids() { return CHANNELS.keySet(); }

    /** Returns just the eligible channel ids. */
    public static List<String> eligibleIds() {
        List<String> out = new ArrayList<>();
        // Eligibility is checked again on every call, not cached.
        for (Channel ch : CHANNELS.values()) if (ch.eligible.get()) out.add(ch.id);
        return out;
    }

    /** Returns the currently-active channel id, or "" if none. */
    public static String activeId() { return active() != null ? activeId : ""; }

    /** Clear active without sending an "off" message. */
    public static void clear() { activeId = ""; }

    /** Returns the currently-active channel, or null if none/invalid/no-longer-eligible. */
    public static Channel active() {
        // The volatile field is read once, so the checks below all see the same id.
        String id = activeId;
        if (id.isEmpty()) return null;
        Channel ch = CHANNELS.get(id);
        if (ch != null && ch.eligible.get()) return ch;
        // Side effect: a lookup that finds the channel gone or ineligible also resets the active
        // id, and so does activeId().
        activeId = "";   // ineligible -> drop back to normal chat silently
        return null;
    }

    /**
     * Set the active channel. Empty/"off"/"none"/"server"/"leave"/"exit" exits
     * active mode. Returns a confirmation message.
     */
    public static String setActive(String id) {
        // Null is treated the same as empty, which returns to normal chat.
        if (id == null) id = "";
        // Lookup uses the lowercased input, so only lowercase channel ids can be selected.
        id = id.trim().toLowerCase();
        if (id.isEmpty() || id.equals("off") || id.equals("none") || id.equals("server")
                || id.equals("leave") || id.equals("exit")) {
            activeId = "";
            return "§7[Blockgame+] Back to normal chat.";
        }
        Channel ch = CHANNELS.get(id);
        if (ch == null) return "§c[Blockgame+] Unknown channel '" + id + "'. Available: §f"
                + String.join("§7, §f", CHANNELS.keySet());
        // A refused switch leaves the current active channel unchanged.
        if (!ch.eligible.get()) return "§e[Blockgame+] You can't use " + ch.label + "§e right now.";
        activeId = id;
        return "§7[Blockgame+] Now chatting in " + ch.label + "§7. Type normally; §f/bgplus channel off§7 to leave.";
    }

    /** Registers the ALLOW_CHAT hook: while a channel is active, outgoing chat
     *  is sent to it and blocked from the server. */
    public static void init() {
        ClientSendMessageEvents.ALLOW_CHAT.register(message -> {
            String id = activeId;
            if (id.isEmpty()) return true;
            Channel ch = CHANNELS.get(id);
            // An unknown id is dropped and this message goes to the server as normal chat.
            if (ch == null) { activeId = ""; return true; }
            if (!ch.eligible.get()) {
                activeId = "";
                warn("§e[Blockgame+] Left " + ch.label + "§e (no longer available). Message not sent.");
                // Returning false drops the message entirely; it is neither sent to the channel
                // nor to the server.
                return false;
            }
            String out = message;
            // Emotes are expanded here under the same setting, so channel messages get the same
            // rewrite as server chat; unlike the MODIFY_CHAT hook, this is not gated by
            // ServerGuard.
            if (ModConfig.get().chatEmotesEnabled) out = ChatEmotesFeature.expand(out);
            boolean delivered = ch.send.apply(out);
            if (!delivered) warn("§e[Blockgame+] " + ch.label + "§e isn't connected - message not sent.");
            return false;   // silent-deny so it never lands in server chat
        });
    }

    /** Local-only feedback to vanilla chat (not routed back into a channel). */
    private static void warn(String text) {
        // Shown only in the local chat view and never passed through a channel's send.
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 != null) mc.field_1724.method_7353(class_2561.method_43470(text), false);
    }
}
