/*
 * Keeps a WebSocket open to the community relay on the bridge channel, sending game chat out and
 * printing inbound "discordchat" frames in the local chat HUD. update() is meant to be called
 * again and again: it tears the link down once the toggle, server and network checks, relay URL,
 * token or username fail, and otherwise retries at most every 5 seconds, pings every 7 seconds and
 * drops the link after 20 seconds with nothing received. State sits in static volatile fields
 * shared by the calling thread and the WebSocket callback threads.
 */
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

@Environment(EnvType.CLIENT)
public final class BridgeRelayClient {
    private BridgeRelayClient() {}

    private static final String CHANNEL = "bgplus-bridge";

    private static final Gson GSON = new Gson();

    /**
     * Null whenever no link is open; the listener compares against it to ignore events from a
     * socket that has since been replaced.
     */
    private static volatile WebSocket socket;
    /** The last text send: WebSocket takes one at a time, so each send waits for it. */
    private static CompletableFuture<?> lastSend = CompletableFuture.completedFuture(null);
    private static volatile boolean connected = false;
    private static volatile boolean connecting = false;
    /**
     * update() sends the hello only when this is still false while connected.
     */
    private static volatile boolean helloed = false;

    public static boolean isConnected() { return connected; }

    private static volatile long lastAttemptMs = 0;
    private static volatile long lastRxMs = 0;
    private static volatile long lastPingSentMs = 0;
    private static final long HEARTBEAT_MS = 7_000;
    private static final long LINK_TIMEOUT_MS = 20_000;

    /**
     * Token and username come from the caller, not from config, and a blank value of either counts
     * as not wanted and disconnects.
     */
    public static void update(String token, String username) {
        ModConfig c = ModConfig.get();
        boolean want = c.chatBridgeEnabled
                && ServerGuard.isAllowed() && NetGuard.online()
                && c.partyRelayUrl != null && !c.partyRelayUrl.isBlank()
                && token != null && !token.isBlank()
                && username != null && !username.isBlank();
        if (!want) {
            if (socket != null || connected || connecting) disconnect();
            return;
        }
        if (connected) {
            long now = System.currentTimeMillis();
            // Every text frame and pong refreshes lastRxMs; if the last one came at t=0, then at
            // t=20,001 ms the gap passes 20,000, so the link is aborted and lastAttemptMs is
            // zeroed so the next call reconnects at once.
            if (lastRxMs != 0 && now - lastRxMs > LINK_TIMEOUT_MS) { markDead(); lastAttemptMs = 0; return; }
            // The ping draws a pong that keeps lastRxMs fresh on a quiet link; a failed ping
            // aborts the socket.
            if (now - lastPingSentMs > HEARTBEAT_MS) {
                lastPingSentMs = now;
                WebSocket s = socket;
                if (s != null) {
                    try { s.sendPing(ByteBuffer.allocate(0)).whenComplete((r, e) -> { if (e != null) markDead(); }); }
                    catch (Exception e) { markDead(); }
                }
            }
            if (!helloed) { helloed = true; sendHello(token, username); }
            return;
        }
        if (connecting) return;
        long now = System.currentTimeMillis();
        // An attempt at t=10,000 ms blocks the next one until t=15,000 ms.
        if (now - lastAttemptMs < 5000) return;
        lastAttemptMs = now;
        connect(c.partyRelayUrl, token, username);
    }

    public static void sendGameChat(String user, String msg, String chan) {
        if (!connected || user == null || msg == null) return;
        JsonObject o = new JsonObject();
        o.addProperty("type", "gamechat");
        o.addProperty("user", user);
        o.addProperty("msg", msg);
        o.addProperty("chan", chan);
        send(o);
    }

    private static void connect(String url, String token, String username) {
        connecting = true;
        try {
            HttpClient.newHttpClient().newWebSocketBuilder()
                    .buildAsync(URI.create(url), new Listener())
                    .whenComplete((ws, err) -> {
                        // If disconnect() ran while the handshake was pending, connecting is
                        // already false, so the new socket is aborted rather than adopted.
                        if (!connecting) { if (ws != null) ws.abort(); return; } // disconnected meanwhile
                        connecting = false;
                        if (err == null && ws != null) {
                            socket = ws;
                            connected = true;
                            // Set before sendHello so a concurrent update() does not send a second
                            // hello.
                            helloed = true;
                            long now = System.currentTimeMillis();
                            // Seeding both timestamps gives a new link a full 20 seconds of grace
                            // and puts off the first ping by 7 seconds.
                            lastRxMs = now; lastPingSentMs = now;
                            sendHello(token, username);
                        } else {
                            connected = false; socket = null;
                        }
                    });
        } catch (Exception e) { connecting = false; connected = false; }
    }

    /**
     * Closes politely and leaves lastAttemptMs alone, so a later reconnect still waits out the
     * 5-second throttle.
     */
    public static void disconnect() {
        WebSocket s = socket;
        socket = null;
        connected = false;
        connecting = false;
        helloed = false;
        lastRxMs = 0; lastPingSentMs = 0;
        if (s != null) try { s.sendClose(WebSocket.NORMAL_CLOSURE, "bye"); } catch (Exception ignored) {}
    }

    /**
     * Aborts rather than closing, so a hung link cannot hold up reconnects.
     */
    private static void markDead() {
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
     * The JDK WebSocket takes one sendText at a time, so each send chains onto the previous;
     * handle() swallows an earlier failure so one error does not block later sends, and
     * synchronized keeps the read-and-replace of lastSend whole.
     */
    private static synchronized void send(JsonObject o) {
        WebSocket s = socket;
        if (s == null) return;
        try {
            lastSend = lastSend.handle((r, e) -> null).thenCompose(v -> s.sendText(GSON.toJson(o), true))
                    .whenComplete((r, e) -> { if (e != null) markDead(); });
        } catch (Exception e) { markDead(); }
    }

    @Environment(EnvType.CLIENT)
    private static final class Listener implements WebSocket.Listener {
        private final StringBuilder buf = new StringBuilder();
        /**
         * Asking for Long.MAX_VALUE messages means the listener never waits on further demand.
         */
        @Override public void onOpen(WebSocket ws) { lastRxMs = System.currentTimeMillis(); ws.request(Long.MAX_VALUE); }
        @Override public CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last) {
            lastRxMs = System.currentTimeMillis();
            // A message may come in fragments; they build up here until last is true.
            buf.append(data);
            if (last) {
                String m = buf.toString(); buf.setLength(0);
                try { handle(m); } catch (Exception ignored) {}
            }
            return null;
        }
        @Override public CompletionStage<?> onPong(WebSocket ws, ByteBuffer message) {
            lastRxMs = System.currentTimeMillis(); return null;
        }
        @Override public CompletionStage<?> onClose(WebSocket ws, int statusCode, String reason) {
            if (ws != socket) return null; // an old socket's
            connected = false; socket = null; helloed = false; return null;
        }
        @Override public void onError(WebSocket ws, Throwable error) {
            if (ws != socket) return;
            connected = false; socket = null; helloed = false;
        }
    }

    /**
     * Runs on a WebSocket thread and hands the chat line to the client thread through execute; a
     * missing user shows "?", a missing msg shows as empty, other types are ignored, and malformed
     * JSON throws into the catch in onText.
     */
    private static void handle(String msg) {
        JsonObject o = GSON.fromJson(msg, JsonObject.class);
        if (o == null || !o.has("type")) return;
        if ("discordchat".equals(o.get("type").getAsString())) {
            String user = o.has("user") ? o.get("user").getAsString() : "?";
            String text = o.has("msg") ? o.get("msg").getAsString() : "";
            class_310 mc = class_310.method_1551();
            mc.execute(() -> {
                if (mc.field_1724 != null)
                    mc.field_1724.method_7353(class_2561.method_43470("§9[Discord] §b" + user + "§7: §f" + text), false);
            });
        }
    }
}
