/*
 * Keeps a second websocket to the same relay URL, joined to one fixed channel, and tracks which
 * usernames are on it. update() is called repeatedly with a token and username. It connects when
 * presence is enabled, ServerGuard allows it and the client is online, sends one hello per socket,
 * and uses the same seven-second heartbeat and twenty-second silence timeout as the party relay.
 * The Listener reassembles text messages for handle(), which rebuilds the roster on a snapshot and
 * adds or removes names on join and leave, printing a chat line through announce() for other
 * users' changes. onlineNames() and showOnline() read the roster on demand.
 */
package cody.bgplus.client.community;

import cody.bgplus.client.NetGuard;
import cody.bgplus.client.ServerGuard;
import cody.bgplus.client.config.ModConfig;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_310;

/**
 * Client for the relay's presence channel: it connects to the shared
 * "bgplus-presence" channel on the party relay URL and keeps a current set of
 * who else is on it, announcing joins and leaves in chat.
 *
 * Mirrors {@link PartyRelayClient}'s connect/heartbeat/dead-link pattern, but is
 * separate so presence works even with no party active.
 */
@Environment(EnvType.CLIENT)
public final class PresenceClient {
        /** Well-known channel every Blockgame+ client joins for presence. */
        private static final String CHANNEL = "bgplus-presence";

        private PresenceClient() {
        }

        /**
         * Shared by the calling thread and the listener thread; Gson instances are thread-safe.
         */
        private static final Gson GSON = new Gson();

        /**
         * Listener callbacks compare against this field to ignore events from a socket already
         * replaced or torn down.
         */
        private static volatile WebSocket socket;
        private static volatile boolean connected = false;
        /**
         * Set while buildAsync is pending. disconnect() clears it so that a late completion aborts
         * its socket.
         */
        private static volatile boolean connecting = false;
        private static volatile long lastAttemptMs = 0L;
        /**
         * True once a hello has gone out on the current socket. Every teardown clears it so the
         * next socket sends one again.
         */
        private static volatile boolean helloed = false;
        /** Our own username, so we never announce ourselves joining or leaving. */
        private static volatile String selfUser = "";

        /**
         * A text frame or a pong refreshes lastRxMs, and update() compares it against
         * LINK_TIMEOUT_MS.
         */
        private static volatile long lastRxMs = 0L;
        private static volatile long lastPingSentMs = 0L;
        private static final long HEARTBEAT_MS = 7_000L;
        /**
         * Example: last traffic at t=50 000 and update at t=70 001 exceeds 20 000, so the link is
         * dropped.
         */
        private static final long LINK_TIMEOUT_MS = 20_000L;

        /** Lowercased usernames on the channel, and lowercased username -> displayed name. */
        private static final Set<String> online = Collections.newSetFromMap(new ConcurrentHashMap<>());
        /**
         * Keeps the original-case spelling for display. addUser and the leave handling keep it in
         * step with the online set.
         */
        private static final Map<String, String> display = new ConcurrentHashMap<>();

        public static boolean isConnected() {
                return connected;
        }

        /** Sorted (case-insensitive) display names of everyone seen on the channel. */
        public static List<String> onlineNames() {
                // Copied from display, so names that differ only in case cannot appear twice, and
                // the caller may modify the returned list.
                List<String> names = new ArrayList<>(display.values());
                names.sort(String.CASE_INSENSITIVE_ORDER);
                return names;
        }

        /**
         * Print the presence list as a local chat line. Client-side only; it never
         * sends anything. Explains the off/connecting state too.
         */
        public static void showOnline(class_310 mc) {
                // Returns without printing while mc.field_1724 is null, the same check announce()
                // makes.
                if (mc.field_1724 == null) return;
                ModConfig c = ModConfig.get();
                String msg;
                // Disabled is checked before connection state, so a disabled feature never reports
                // "connecting".
                if (!c.presenceEnabled) {
                        msg = "§e[Blockgame+] Presence is off. Enable §fShow who's online§e in Settings -> Community.";
                } else if (!isConnected()) {
                        msg = "§e[Blockgame+] Presence is connecting... try again in a moment.";
                } else {
                        // Example: a roster of alex and Bob prints a count of 2, then the two
                        // names sorted without regard to case and joined by the separator.
                        List<String> names = onlineNames();
                        msg = names.isEmpty()
                                ? "§7[Blockgame+] No Blockgame+ players online right now."
                                : "§e[Blockgame+] Online (§f" + names.size() + "§e): §f"
                                        + String.join("§7, §f", names);
                }
                mc.field_1724.method_7353(class_2561.method_43470(msg), false);
        }

        /** Manages (re)connect + hello + heartbeat. */
        public static void update(String token, String username) {
                ModConfig c = ModConfig.get();
                // Unlike the party relay, this also needs ServerGuard.isAllowed() and a non-blank
                // username, but no channel, because the channel is fixed.
                boolean want = c.presenceEnabled
                                && ServerGuard.isAllowed()
                                && NetGuard.online()
                                && c.partyRelayUrl != null && !c.partyRelayUrl.isBlank()
                                && token != null && !token.isBlank()
                                && username != null && !username.isBlank();
                if (!want) {
                        if (socket != null || connected || connecting) disconnect();
                        return;
                }
                // Refreshed on every call, so join and leave messages are compared against the
                // current name.
                selfUser = username;
                if (connected) {
                        long now = System.currentTimeMillis();
                        if (lastRxMs != 0 && now - lastRxMs > LINK_TIMEOUT_MS) {
                                markDead();
                                // Zeroing the throttle lets the very next update() reconnect.
                                lastAttemptMs = 0;
                                return;
                        }
                        if (now - lastPingSentMs > HEARTBEAT_MS) {
                                // Stamped before sending, so a failing ping is not sent again on
                                // every update.
                                lastPingSentMs = now;
                                WebSocket s = socket;
                                if (s != null) {
                                        try {
                                                s.sendPing(java.nio.ByteBuffer.allocate(0))
                                                                .whenComplete((r, e) -> {
                                                                        if (e != null) markDead();
                                                                });
                                        } catch (Exception e) {
                                                markDead();
                                        }
                                }
                        }
                        // connect() already sets helloed, so this sends a hello only on a
                        // connected socket that still lacks one.
                        if (!helloed) {
                                helloed = true;
                                sendHello(token, username);
                        }
                        return;
                }
                if (connecting) return;
                long now = System.currentTimeMillis();
                if (now - lastAttemptMs < 5_000) return;
                lastAttemptMs = now;
                // The throttle above allows at most one attempt per five seconds, for example none
                // between t=10 000 and t=15 000.
                connect(c.partyRelayUrl, token, username);
        }

        private static void connect(String url, String token, String username) {
                // Set before buildAsync so that overlapping update() calls return early, and so
                // that disconnect() can cancel by clearing it.
                connecting = true;
                try {
                        HttpClient.newHttpClient()
                                        .newWebSocketBuilder()
                                        .buildAsync(URI.create(url), new Listener())
                                        .whenComplete((ws, err) -> {
                                                // The comment's case is a cleared flag: disconnect()
                                                // ran while the build was pending, so the new socket
                                                // is aborted.
                                                if (!connecting) { // disconnected meanwhile
                                                        if (ws != null) ws.abort();
                                                        return;
                                                }
                                                connecting = false;
                                                if (err != null || ws == null) {
                                                        connected = false;
                                                        socket = null;
                                                        return;
                                                }
                                                socket = ws;
                                                connected = true;
                                                // Set before the hello so that update() does not
                                                // send a second one.
                                                helloed = true;
                                                long t = System.currentTimeMillis();
                                                // Counting connect time as the last receive gives
                                                // the server the full timeout to send its first
                                                // frame.
                                                lastRxMs = t;
                                                lastPingSentMs = t;
                                                sendHello(token, username);
                                        });
                } catch (Exception e) {
                        // buildAsync can throw synchronously, for example on a malformed URL. The
                        // next try then waits for the throttle.
                        connecting = false;
                        connected = false;
                }
        }

        /**
         * Also empties the roster. It is then filled only by later messages, and snapshot entries
         * are added without any announcement.
         */
        public static void disconnect() {
                WebSocket s = socket;
                // Cleared first, so callbacks from the closing socket are ignored as an old
                // socket's.
                socket = null;
                connected = false;
                connecting = false;
                helloed = false;
                lastRxMs = 0;
                lastPingSentMs = 0;
                online.clear();
                display.clear();
                if (s != null) {
                        try {
                                s.sendClose(WebSocket.NORMAL_CLOSURE, "bye");
                        } catch (Exception ignored) {
                        }
                }
        }

        /**
         * Keeps the roster until a snapshot carrying a members array replaces it or disconnect()
         * clears it. abort() is used because the link is presumed unresponsive.
         */
        private static void markDead() {
                WebSocket s = socket;
                connected = false;
                socket = null;
                helloed = false;
                if (s != null) {
                        try {
                                s.abort();
                        } catch (Exception ignored) {
                        }
                }
        }

        private static void sendHello(String token, String username) {
                JsonObject o = new JsonObject();
                o.addProperty("type", "hello");
                o.addProperty("token", token);
                o.addProperty("username", username);
                o.addProperty("channel", CHANNEL);
                send(o);
        }

        /**
         * The hello is the only message this class sends, so sends are not chained the way the
         * party relay's are.
         */
        private static void send(JsonObject o) {
                WebSocket s = socket;
                if (s == null) return;
                try {
                        s.sendText(GSON.toJson(o), true)
                                        .whenComplete((r, e) -> { if (e != null) markDead(); });
                } catch (Exception e) {
                        markDead();
                }
        }

        // --- incoming ---

        @Environment(EnvType.CLIENT)
    private static final class Listener implements WebSocket.Listener {
                private final StringBuilder buf = new StringBuilder();

                @Override
                public void onOpen(WebSocket ws) {
                        lastRxMs = System.currentTimeMillis();
                        // Requests every message up front; returning null from the callbacks lets
                        // the data be released at once.
                        ws.request(Long.MAX_VALUE);
                }

                @Override
                public CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last) {
                        lastRxMs = System.currentTimeMillis();
                        // Fragments are collected until the part flagged last arrives; any
                        // fragment counts as traffic for the watchdog.
                        buf.append(data);
                        if (last) {
                                String msg = buf.toString();
                                buf.setLength(0);
                                try {
                                        // A message that fails to parse is dropped without
                                        // affecting later ones.
                                        handle(msg);
                                } catch (Exception ignored) {
                                }
                        }
                        return null;
                }

                @Override
                public CompletionStage<?> onPong(WebSocket ws, java.nio.ByteBuffer message) {
                        lastRxMs = System.currentTimeMillis();
                        return null;
                }

                @Override
                public CompletionStage<?> onClose(WebSocket ws, int statusCode, String reason) {
                        if (ws != socket) return null; // an old socket's
                        connected = false;
                        socket = null;
                        helloed = false;
                        return null;
                }

                @Override
                public void onError(WebSocket ws, Throwable error) {
                        // Same stale-socket check as onClose; update() reconnects on a later call.
                        if (ws != socket) return;
                        connected = false;
                        socket = null;
                        helloed = false;
                }
        }

        /** Rebuilds the roster from a snapshot and announces joins/leaves. */
        private static void handle(String msg) {
                // Gson returns null for empty input. JSON that is not an object throws, and onText
                // swallows the exception.
                JsonObject o = GSON.fromJson(msg, JsonObject.class);
                if (o == null || !o.has("type")) return;
                switch (o.get("type").getAsString()) {
                        case "snapshot" -> {
                                // Only a members array triggers a rebuild. The roster is cleared
                                // first, so the snapshot is authoritative and nobody in it is
                                // announced.
                                if (o.has("members") && o.get("members").isJsonArray()) {
                                        online.clear();
                                        display.clear();
                                        for (JsonElement el : o.getAsJsonArray("members")) addUser(el.getAsString());
                                }
                        }
                        case "join" -> {
                                if (o.has("username")) {
                                        String u = o.get("username").getAsString();
                                        boolean isNew = addUser(u);
                                        // Announced only for a name not already present and not
                                        // our own, compared without regard to case. Example: two
                                        // joins for Bob print one line.
                                        if (isNew && !u.equalsIgnoreCase(selfUser)) {
                                                announce("§a[Blockgame+] §f" + u + " §7is now online.");
                                        }
                                }
                        }
                        case "leave" -> {
                                if (o.has("username")) {
                                        String u = o.get("username").getAsString();
                                        // removed is false for a name that was never tracked, so a
                                        // leave for an unknown user prints nothing.
                                        boolean removed = online.remove(u.toLowerCase());
                                        display.remove(u.toLowerCase());
                                        if (removed && !u.equalsIgnoreCase(selfUser)) {
                                                announce("§7[Blockgame+] §f" + u + " §7went offline.");
                                        }
                                }
                        }
                }
        }

        /** @return true if the user was not already tracked. */
        private static boolean addUser(String name) {
                // Null or blank names are ignored and reported as not new.
                if (name == null || name.isBlank()) return false;
                // display is overwritten each time, so the latest spelling wins, while online
                // keeps a single lowercased entry.
                display.put(name.toLowerCase(), name);
                return online.add(name.toLowerCase());
        }

        private static void announce(String text) {
                class_310 mc = class_310.method_1551();
                // The line is queued through mc.execute instead of being printed on the listener's
                // thread. The null check runs when the queued task runs.
                mc.execute(() -> {
                        if (mc.field_1724 != null) {
                                mc.field_1724.method_7353(class_2561.method_43470(text), false);
                        }
                });
        }
}
