package cody.bgplus.client.community;

import cody.bgplus.client.NetGuard;
import cody.bgplus.client.ServerGuard;
import cody.bgplus.client.config.ModConfig;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_310;

/**
 * Client side of the mod-admin chat channel - a WebSocket to the community relay
 * that carries MOD CHAT. This client sends its community token in the hello;
 * the relay may answer "denied", after which we stop retrying.
 *
 * <p>Uses reconnect backoff, aborts the socket on failure so a dead link doesn't
 * wedge reconnects, and a heartbeat ping + last-rx watchdog for mid-session death.
 */
@Environment(EnvType.CLIENT)
public final class AdminChatClient {
    private AdminChatClient() {}

    private static final String CHANNEL = "bgplus-admin";

    private static final Gson GSON = new Gson();

    private static volatile WebSocket socket;
    /** The last text send: WebSocket takes one at a time, so each send waits for it. */
    private static CompletableFuture<?> lastSend = CompletableFuture.completedFuture(null);
    private static volatile boolean connected = false;
    private static volatile boolean connecting = false;
    private static volatile boolean helloed = false;
    /** True once the relay has refused our handshake. update() stops retrying
     *  so we don't hammer the relay with a rejected handshake every 5s. */
    private static volatile boolean denied = false;

    /** True while the WebSocket to the relay is open. */
    public static boolean isConnected() { return connected; }

    /** True once the relay refused our handshake (lets the UI show a clear notice
     *  instead of a stuck spinner). */
    public static boolean wasDenied() { return denied; }

    private static volatile long lastAttemptMs = 0;
    private static volatile long lastRxMs = 0;
    private static volatile long lastPingSentMs = 0;
    private static final long HEARTBEAT_MS = 7_000;
    private static final long LINK_TIMEOUT_MS = 20_000;

    /** Eligible when the toggle is on, the role is admin, the server is allowed,
     *  we're online, and the relay URL and token are configured. */
    public static boolean eligible() {
        ModConfig c = ModConfig.get();
        return c.adminChatEnabled
                && "admin".equalsIgnoreCase(c.communityRole)
                && ServerGuard.isAllowed() && NetGuard.online()
                && c.partyRelayUrl != null && !c.partyRelayUrl.isBlank()
                && c.communityToken != null && !c.communityToken.isBlank();
    }

    /** (Re)connect as eligibility/heartbeat allows; disconnects when no longer eligible. */
    public static void update() {
        ModConfig c = ModConfig.get();
        if (!eligible()) {
            if (socket != null || connected || connecting) disconnect();
            return;
        }
        // Nothing in this class clears denied, so after a refusal no reconnect happens for the
        // rest of the session.
        if (denied) return; // relay already rejected our handshake

        if (connected) {
            long now = System.currentTimeMillis();
            // No frame or pong for over 20s drops the link. Zeroing lastAttemptMs lets the next
            // update() reconnect without the 5s wait.
            if (lastRxMs != 0 && now - lastRxMs > LINK_TIMEOUT_MS) { markDead(); lastAttemptMs = 0; return; }
            // A ping every 7s draws a pong that refreshes lastRxMs, so a live link never reaches
            // the 20s timeout. About two missed pongs are tolerated.
            if (now - lastPingSentMs > HEARTBEAT_MS) {
                lastPingSentMs = now;
                WebSocket s = socket;
                if (s != null) {
                    try { s.sendPing(ByteBuffer.allocate(0)).whenComplete((r, e) -> { if (e != null) markDead(); }); }
                    catch (Exception e) { markDead(); }
                }
            }
            // Send the hello if it hasn't been sent for this connection.
            if (!helloed) { helloed = true; sendHello(c.communityToken, c.communityUsername); }
            return;
        }
        if (connecting) return;
        long now = System.currentTimeMillis();
        // Reconnect attempts run at most once every 5s.
        if (now - lastAttemptMs < 5000) return;
        lastAttemptMs = now;
        connect(c.partyRelayUrl, c.communityToken, c.communityUsername);
    }

    /** Send a mod-chat line over the relay. Returns false without sending if the
     *  channel isn't open or the text is blank. */
    public static boolean sendChat(String text) {
        if (!connected || text == null || text.isBlank()) return false;
        JsonObject o = new JsonObject();
        o.addProperty("type", "chat");
        o.addProperty("text", text);
        return send(o);
    }

    private static void connect(String url, String token, String username) {
        // Set before building so update() won't start a second attempt while this one is pending.
        connecting = true;
        try {
            HttpClient.newHttpClient().newWebSocketBuilder()
                    .buildAsync(URI.create(url), new Listener())
                    .whenComplete((ws, err) -> {
                        // If disconnect() ran while the handshake was pending, connecting is
                        // already false. The late socket is aborted instead of adopted.
                        if (!connecting) { if (ws != null) ws.abort(); return; } // disconnected meanwhile
                        connecting = false;
                        if (err == null && ws != null) {
                            socket = ws;
                            connected = true;
                            // Set first so update() doesn't send a second hello on this
                            // connection.
                            helloed = true; // hello is sent right below
                            long now = System.currentTimeMillis();
                            // Seeding both stamps gives the new link a full 20s before the
                            // watchdog, and puts the first ping 7s out.
                            lastRxMs = now; lastPingSentMs = now;
                            sendHello(token, username);
                        } else {
                            connected = false; socket = null;
                        }
                    });
        } catch (Exception e) { connecting = false; connected = false; }
    }

    public static void disconnect() {
        WebSocket s = socket;
        // Clearing socket first makes the Listener ignore this socket's own close and error
        // callbacks. denied and lastAttemptMs are left as they are.
        socket = null;
        connected = false;
        connecting = false;
        helloed = false;
        lastRxMs = 0; lastPingSentMs = 0;
        if (s != null) try { s.sendClose(WebSocket.NORMAL_CLOSURE, "bye"); } catch (Exception ignored) {}
    }

    private static void markDead() {
        // Uses abort rather than sendClose, so a dead link doesn't wait on a close handshake.
        WebSocket s = socket;
        connected = false;
        socket = null;
        helloed = false;
        if (s != null) try { s.abort(); } catch (Exception ignored) {}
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
     * Synchronized so the lastSend chain is extended by one thread at a time. handle() turns an
     * earlier failure into null so later sends still run. true means queued, not delivered.
     */
    private static synchronized boolean send(JsonObject o) {
        WebSocket s = socket;
        if (s == null) return false;
        try {
            lastSend = lastSend.handle((r, e) -> null).thenCompose(v -> s.sendText(GSON.toJson(o), true))
                    .whenComplete((r, e) -> { if (e != null) markDead(); });
            return true;
        } catch (Exception e) { markDead(); return false; }
    }

    @Environment(EnvType.CLIENT)
    private static final class Listener implements WebSocket.Listener {
        private final StringBuilder buf = new StringBuilder();
        /**
         * Requests every message up front, so the listener never has to ask for more.
         */
        @Override public void onOpen(WebSocket ws) { lastRxMs = System.currentTimeMillis(); ws.request(Long.MAX_VALUE); }
        @Override public CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last) {
            lastRxMs = System.currentTimeMillis();
            // Fragments build up in this per-connection buffer until the last part arrives.
            buf.append(data);
            if (last) {
                String msg = buf.toString(); buf.setLength(0);
                try { handle(msg); } catch (Exception ignored) {}
            }
            return null;
        }
        @Override public CompletionStage<?> onPong(WebSocket ws, ByteBuffer message) {
            lastRxMs = System.currentTimeMillis(); return null;
        }
        @Override public CompletionStage<?> onClose(WebSocket ws, int statusCode, String reason) {
            // A close or error from a replaced or disconnected socket must not clear the current
            // socket's state.
            if (ws != socket) return null; // an old socket's
            connected = false; socket = null; helloed = false; return null;
        }
        @Override public void onError(WebSocket ws, Throwable error) {
            if (ws != socket) return;
            connected = false; socket = null; helloed = false;
        }
    }

    /** Dispatch one inbound frame (runs off the client thread, so it marshals to it). */
    private static void handle(String msg) {
        // Malformed JSON or a non-string type throws, and onText drops the frame.
        JsonObject o = GSON.fromJson(msg, JsonObject.class);
        if (o == null || !o.has("type")) return;
        switch (o.get("type").getAsString()) {
            case "chat" -> {
                if (o.has("username") && o.has("text")) {
                    String u = o.get("username").getAsString();
                    String text = o.get("text").getAsString();
                    announce("§c[Mod Chat] §f" + u + "§c: §7" + text);
                }
            }
            case "denied" -> {
                // Relay refused us - stop retrying so we don't hammer it with a
                // rejected handshake every 5s. update() won't re-attempt while this is set.
                denied = true;
                // sendChat() refuses text once connected is false.
                connected = false;
            }
            // Other message types need no UI reaction for the chat channel.
            default -> {}
        }
    }

    /** Print a line to the (normal) chat HUD on the client thread. */
    private static void announce(String text) {
        class_310 mc = class_310.method_1551();
        // Runs on the client thread. The line is dropped if there is no player by then.
        mc.execute(() -> { if (mc.field_1724 != null) mc.field_1724.method_7353(class_2561.method_43470(text), false); });
    }
}
