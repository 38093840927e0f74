/*
 * Keeps one websocket to the configured relay URL and mirrors each party member's health, ping and
 * buffs into three concurrent maps keyed by lowercased username. Callers drive update()
 * repeatedly, and it never blocks. update() connects when the relay is enabled, the client is
 * online and a channel and token are given, sends a hello on connect and after a channel change,
 * pings every seven seconds, and drops the link after twenty seconds of silence. The Listener
 * joins text fragments and hands each message to handle(), which fills the maps, and disconnect()
 * empties them. Outgoing messages go through send(), which chains each text send after the
 * previous one.
 */
package cody.bgplus.client.community;

import cody.bgplus.client.NetGuard;
import cody.bgplus.client.config.ModConfig;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Client end of the party relay websocket. It shares party health, party pings
 * and active buffs with everyone on the same channel.
 *
 * The connection is established once and kept alive with a heartbeat; a hello
 * carrying the token, username and channel is sent on connect and whenever the
 * channel changes.
 */
@Environment(EnvType.CLIENT)
public final class PartyRelayClient {
        /**
         * No instances: all state is static and shared by every caller and by the listener thread.
         */
        private PartyRelayClient() {
        }

        /**
         * A single Gson serves both the calling thread and the websocket listener thread, which is
         * fine because Gson instances are thread-safe.
         */
        private static final Gson GSON = new Gson();

        /**
         * The live socket, or null when there is none. Listener callbacks compare against it so
         * that events from a socket already torn down or replaced are ignored.
         */
        private static volatile WebSocket socket;
        /** The last text send: WebSocket takes one at a time, so each send waits for it. */
        private static CompletableFuture<?> lastSend = CompletableFuture.completedFuture(null);
        /**
         * Becomes true only in connect()'s completion and becomes false on markDead, disconnect,
         * close or error. The public send methods return early while it is false.
         */
        private static volatile boolean connected = false;
        /**
         * Set while buildAsync is pending. disconnect() clears it, which tells a late completion
         * to abort its new socket instead of adopting it.
         */
        private static volatile boolean connecting = false;
        /**
         * Time of the last connect attempt, used to allow at most one attempt per five seconds.
         * Setting it to zero lets the next update() connect at once.
         */
        private static volatile long lastAttemptMs = 0L;
        /**
         * Channel that the last hello on the current socket named. update() sends a new hello
         * whenever the requested channel differs from it.
         */
        private static volatile String helloedChannel = null;

        /** Liveness tracking so a dead link is noticed even when it never errors. */
        private static volatile long lastRxMs = 0L;
        /**
         * Reset to the connect time, so the first heartbeat goes out about seven seconds after
         * connecting.
         */
        private static volatile long lastPingSentMs = 0L;
        private static final long HEARTBEAT_MS = 7_000L;
        /**
         * With a 7 s heartbeat, a 20 s timeout allows roughly two unanswered pings before update()
         * declares the link dead.
         */
        private static final long LINK_TIMEOUT_MS = 20_000L;

        /** username (lowercased) -> {hp, max, alive(1/0), receivedAtMs - CLOCK_BASE_MS} */
        private static final Map<String, float[]> health = new ConcurrentHashMap<>();
        /** Epoch ms in a float are about two minutes coarse, so receive times are kept relative to this. */
        public static final long CLOCK_BASE_MS = System.currentTimeMillis();

        /** A live shared party-ping, parsed off the wire. */
        @Environment(EnvType.CLIENT)
    public static final class PingMsg {
                /**
                 * The name as the relay sent it, with its original case; only the map key is
                 * lowercased.
                 */
                public final String username;
                /**
                 * Block coordinates; storePing uses 0 for any axis missing from the message.
                 */
                public final int x, y, z;
                /**
                 * Empty strings when the message omits them.
                 */
                public final String dim, block;
                /**
                 * Local receive time in epoch ms, not a time taken from the message.
                 */
                public final long ts;

                PingMsg(String username, int x, int y, int z, String dim, String block, long ts) {
                        this.username = username;
                        this.x = x;
                        this.y = y;
                        this.z = z;
                        this.dim = dim;
                        this.block = block;
                        this.ts = ts;
                }
        }

        /** username (lowercased) -> currently-active ping; replaced on each new ping. */
        private static final Map<String, PingMsg> pings = new ConcurrentHashMap<>();

        /** Raw shared-buff JSON strings per member (lowercased) -> items list. */
        private static final Map<String, List<String>> buffs = new ConcurrentHashMap<>();

        /** True while the relay is connected. */
        public static boolean isConnected() {
                return connected;
        }

        /** Latest {hp, max, alive(1/0), receivedAtMs - CLOCK_BASE_MS} for a player, or null. */
        public static float[] getHealth(String username) {
                // Lookups ignore case because every store lowercases its key. A null username
                // throws NullPointerException.
                return health.get(username.toLowerCase());
        }

        /** Active pings (username lowercased -> ping). */
        public static Map<String, PingMsg> pings() {
                // Returns the live concurrent map, not a copy, so it changes as messages arrive
                // and is emptied by disconnect().
                return pings;
        }

        /** Raw JSON strings of a member's shared buffs (empty if none). */
        public static List<String> getBuffs(String username) {
                List<String> b = buffs.get(username.toLowerCase());
                // A member with no stored buffs gets an immutable empty list, so callers need no
                // null check.
                return b != null ? b : List.of();
        }

        /** Manages (re)connect + hello + heartbeat. */
        public static void update(String channel, String token, String username) {
                ModConfig c = ModConfig.get();
                // Every condition must hold to keep a link. If any one fails, an existing or
                // pending connection is torn down and all cached party data is cleared.
                boolean want = c.partyRelayEnabled
                                && NetGuard.online()
                                && c.partyRelayUrl != null && !c.partyRelayUrl.isBlank()
                                && channel != null && token != null && !token.isBlank();
                if (!want) {
                        if (socket != null || connected || connecting) disconnect();
                        return;
                }
                if (connected) {
                        long now = System.currentTimeMillis();
                        // Dead-link watchdog: nothing received for too long.
                        if (lastRxMs != 0 && now - lastRxMs > LINK_TIMEOUT_MS) {
                                markDead();
                                lastAttemptMs = 0; // reconnect without waiting for the retry throttle
                                return;
                        }
                        // Heartbeat ping.
                        if (now - lastPingSentMs > HEARTBEAT_MS) {
                                // Stamped before sending, so a slow or failing ping is not sent
                                // again on every update.
                                lastPingSentMs = now;
                                WebSocket s = socket;
                                if (s != null) {
                                        try {
                                                // The pong arrives in Listener.onPong, which
                                                // refreshes lastRxMs and keeps the watchdog quiet. A
                                                // failed ping marks the link dead.
                                                s.sendPing(java.nio.ByteBuffer.allocate(0)).whenComplete((r, e) -> {
                                                        if (e != null) markDead();
                                                });
                                        } catch (Exception e) {
                                                markDead();
                                        }
                                }
                        }
                        // Re-handshake on channel change.
                        if (!channel.equals(helloedChannel)) {
                                // connect() already records the channel it said hello to, so the
                                // first update after connecting does not send a second hello.
                                helloedChannel = channel;
                                sendHello(channel, token, username);
                        }
                        return;
                }
                // A build is still pending; its completion will either set connected or clear
                // connecting.
                if (connecting) return;
                long now = System.currentTimeMillis();
                if (now - lastAttemptMs < 5_000) return; // throttle retries
                // Example: an attempt at t=10 000 blocks further attempts until t=15 000.
                lastAttemptMs = now;
                connect(c.partyRelayUrl, channel, token, username);
        }

        private static void connect(String url, String channel, String token, String username) {
                // Set before buildAsync so that overlapping update() calls return early, and so
                // that disconnect() can cancel by clearing it.
                connecting = true;
                try {
                        HttpClient.newHttpClient()
                                        .newWebSocketBuilder()
                                        .buildAsync(URI.create(url), new Listener())
                                        .whenComplete((ws, err) -> {
                                                if (!connecting) { // disconnected meanwhile
                                                        if (ws != null) ws.abort();
                                                        return;
                                                }
                                                // A failed attempt leaves lastAttemptMs in place, so
                                                // the next try waits out the five-second throttle.
                                                connecting = false;
                                                if (err != null || ws == null) {
                                                        connected = false;
                                                        socket = null;
                                                        return;
                                                }
                                                // socket is published before connected, so any
                                                // sender that sees connected also finds a socket.
                                                socket = ws;
                                                connected = true;
                                                // Recorded before the hello so that update() does
                                                // not repeat it.
                                                helloedChannel = channel;
                                                long t = System.currentTimeMillis();
                                                // Treating connect time as the last receive gives
                                                // the server the full timeout to send its first
                                                // frame.
                                                lastRxMs = t;
                                                lastPingSentMs = t;
                                                sendHello(channel, token, username);
                                        });
                } catch (Exception e) {
                        // buildAsync can throw synchronously, for example when URI.create rejects
                        // a malformed URL. That attempt then simply ends until the throttle allows
                        // another.
                        connecting = false;
                        connected = false;
                }
        }

        /**
         * Full teardown for when the relay is no longer wanted. Unlike markDead it also clears the
         * connecting flag and all cached party data, and it closes with a normal close frame.
         */
        public static void disconnect() {
                WebSocket s = socket;
                // The field is cleared first, so callbacks from the closing socket are ignored as
                // an old socket's.
                socket = null;
                connected = false;
                // Clearing this makes a still-pending build abort its socket when it completes.
                connecting = false;
                helloedChannel = null;
                lastRxMs = 0;
                lastPingSentMs = 0;
                health.clear();
                pings.clear();
                buffs.clear();
                if (s != null) {
                        try {
                                s.sendClose(WebSocket.NORMAL_CLOSURE, "bye");
                        } catch (Exception ignored) {
                        }
                }
        }

        /** Tear down socket state so a later update() reconnects. */
        private static void markDead() {
                WebSocket s = socket;
                // Unlike disconnect(), cached health, pings and buffs are kept and connecting is
                // left alone. A later update() reconnects after the throttle.
                connected = false;
                socket = null;
                helloedChannel = null;
                if (s != null) {
                        try {
                                // abort() is used rather than sendClose because the link is
                                // presumed unresponsive.
                                s.abort();
                        } catch (Exception ignored) {
                        }
                }
        }

        /**
         * Sends the token, username and channel through send(), so it is silently skipped when
         * socket is null.
         */
        private static void sendHello(String channel, String token, String username) {
                JsonObject o = new JsonObject();
                o.addProperty("type", "hello");
                o.addProperty("token", token);
                o.addProperty("username", username);
                o.addProperty("channel", channel);
                send(o);
        }

        // --- outgoing messages (gated on being connected) ---

        public static void sendHealth(int hp, int max, boolean alive) {
                if (!connected) return;
                JsonObject o = new JsonObject();
                o.addProperty("type", "health");
                o.addProperty("hp", hp);
                o.addProperty("max", max);
                o.addProperty("alive", alive);
                send(o);
        }

        /**
         * Broadcast our party ping at these coordinates, or clear it when
         * {@code active} is false.
         */
        public static void sendPing(int x, int y, int z, String dim, String block, boolean active) {
                if (!connected) return;
                JsonObject o = new JsonObject();
                o.addProperty("type", "ping");
                if (active) {
                        o.addProperty("x", x);
                        o.addProperty("y", y);
                        o.addProperty("z", z);
                        o.addProperty("dim", dim);
                        // A null block is sent as an empty string.
                        o.addProperty("block", block != null ? block : "");
                        o.addProperty("active", true);
                } else {
                        // A clear carries only type and active=false, and receivers drop the
                        // sender's ping when they see it.
                        o.addProperty("active", false);
                }
                send(o);
        }

        /** Share our currently-active buffs with the party. */
        public static void sendBuffs(com.google.gson.JsonArray items) {
                if (!connected) return;
                JsonObject o = new JsonObject();
                o.addProperty("type", "buffs");
                // The caller's array is embedded directly. It is serialized later inside send()'s
                // chain, so changes made to it after this call can still reach the wire.
                o.add("items", items);
                send(o);
        }

        /**
         * Synchronized so that callers append to the chain one at a time. handle((r, e) -> null)
         * swallows an earlier failure so later sends still run, and thenCompose starts each
         * sendText only after the previous one finishes, because the JDK WebSocket rejects
         * overlapping text sends.
         */
        private static synchronized void send(JsonObject o) {
                WebSocket s = socket;
                if (s == null) return;
                try {
                        lastSend = lastSend.handle((r, e) -> null).thenCompose(v -> s.sendText(GSON.toJson(o), true))
                                        .whenComplete((r, e) -> { if (e != null) markDead(); });
                } catch (Exception e) {
                        // sendText can throw synchronously, for example on a socket that is
                        // already closed; the link is then treated as dead.
                        markDead();
                }
        }

        // --- incoming ---

        @Environment(EnvType.CLIENT)
    private static final class Listener implements WebSocket.Listener {
                /**
                 * Collects partial text frames until the part flagged last arrives, then resets
                 * for the next message.
                 */
                private final StringBuilder buf = new StringBuilder();

                @Override
                public void onOpen(WebSocket ws) {
                        lastRxMs = System.currentTimeMillis();
                        // Requests every message up front, so onText keeps firing without
                        // per-message request() calls. Returning null from the callbacks lets the
                        // data be released at once.
                        ws.request(Long.MAX_VALUE);
                }

                @Override
                public CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last) {
                        // Any fragment counts as traffic for the dead-link watchdog.
                        lastRxMs = System.currentTimeMillis();
                        buf.append(data);
                        if (last) {
                                String msg = buf.toString();
                                buf.setLength(0);
                                try {
                                        // A message that fails to parse, or has fields of the
                                        // wrong type, is dropped without affecting later messages.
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
                        // No reconnect here; a later update() call reconnects because connected is
                        // now false.
                        connected = false;
                        socket = null;
                        helloedChannel = null;
                        return null;
                }

                @Override
                public void onError(WebSocket ws, Throwable error) {
                        // Same stale-socket check as onClose, so an error from a replaced socket
                        // cannot tear down the current one.
                        if (ws != socket) return;
                        connected = false;
                        socket = null;
                        helloedChannel = null;
                }
        }

        /** Routes one incoming JSON message: health, ping, buffs, a full snapshot, or a member leaving. */
        private static void handle(String msg) {
                // Gson returns null for empty input. JSON that is not an object throws, and onText
                // swallows the exception.
                JsonObject o = GSON.fromJson(msg, JsonObject.class);
                if (o == null || !o.has("type")) return;
                long now = System.currentTimeMillis();
                // Unknown types fall through the switch and are ignored.
                switch (o.get("type").getAsString()) {
                        case "health" -> {
                                if (o.has("username")) storeHealth(o.get("username").getAsString(), o, now);
                        }
                        case "ping" -> {
                                if (o.has("username")) {
                                        String u = o.get("username").getAsString();
                                        // A ping without an "active" field counts as active.
                                        if (o.has("active") && !o.get("active").getAsBoolean()) {
                                                pings.remove(u.toLowerCase());
                                        } else {
                                                storePing(u, o, now);
                                        }
                                }
                        }
                        case "buffs" -> {
                                if (o.has("username")) storeBuffs(o.get("username").getAsString(), o);
                        }
                        // Snapshot entries are merged into the existing maps; members missing from
                        // the snapshot keep their cached entries.
                        case "snapshot" -> {
                                if (o.has("health") && o.get("health").isJsonObject()) {
                                        JsonObject hm = o.getAsJsonObject("health");
                                        for (String user : hm.keySet()) storeHealth(user, hm.getAsJsonObject(user), now);
                                }
                                if (o.has("pings") && o.get("pings").isJsonObject()) {
                                        JsonObject pm = o.getAsJsonObject("pings");
                                        for (String user : pm.keySet()) storePing(user, pm.getAsJsonObject(user), now);
                                }
                                if (o.has("buffs") && o.get("buffs").isJsonObject()) {
                                        JsonObject bm = o.getAsJsonObject("buffs");
                                        for (String user : bm.keySet()) storeBuffs(user, bm.getAsJsonObject(user));
                                }
                        }
                        case "leave" -> {
                                if (o.has("username")) {
                                        // A leave removes the member from all three maps at once.
                                        String u = o.get("username").getAsString().toLowerCase();
                                        health.remove(u);
                                        pings.remove(u);
                                        buffs.remove(u);
                                }
                        }
                }
        }

        /**
         * Each item is kept as its JSON text. A missing or non-array "items" field stores an empty
         * list, which replaces the member's earlier buffs.
         */
        private static void storeBuffs(String user, JsonObject o) {
                List<String> list = new ArrayList<>();
                if (o.has("items") && o.get("items").isJsonArray()) {
                        for (JsonElement el : o.getAsJsonArray("items")) list.add(el.toString());
                }
                buffs.put(user.toLowerCase(), list);
        }

        /**
         * Missing coordinates default to 0 and missing strings to empty. Each ping replaces the
         * member's previous one.
         */
        private static void storePing(String user, JsonObject o, long now) {
                int x = o.has("x") ? o.get("x").getAsInt() : 0;
                int y = o.has("y") ? o.get("y").getAsInt() : 0;
                int z = o.has("z") ? o.get("z").getAsInt() : 0;
                String dim = o.has("dim") ? o.get("dim").getAsString() : "";
                String block = o.has("block") ? o.get("block").getAsString() : "";
                pings.put(user.toLowerCase(), new PingMsg(user, x, y, z, dim, block, now));
        }

        /**
         * hp and max default to 0 and alive defaults to true when absent. Example: {hp:14, max:20}
         * received 5 000 ms after CLOCK_BASE_MS is stored as {14, 20, 1, 5000}.
         */
        private static void storeHealth(String user, JsonObject h, long now) {
                float hp = h.has("hp") ? h.get("hp").getAsFloat() : 0f;
                float max = h.has("max") ? h.get("max").getAsFloat() : 0f;
                boolean alive = !h.has("alive") || h.get("alive").getAsBoolean();
                health.put(user.toLowerCase(), new float[] { hp, max, alive ? 1f : 0f, now - CLOCK_BASE_MS });
        }
}
