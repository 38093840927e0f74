// Stand-in for the Blockgame+ party relay WebSocket (partyRelayUrl, path /party): party channels,
// bgplus-presence, bgplus-admin (mod chat) and bgplus-bridge (game chat <-> Discord), told apart by `hello`.
package bgplus.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import static bgplus.server.CommunityServer.reply;
import static bgplus.server.CommunityServer.str;

/** One WebSocket path; each socket belongs to the channel named in its last hello. */
final class Relay extends WebSocketServer {
    static final String PRESENCE = "bgplus-presence", ADMIN = "bgplus-admin", BRIDGE = "bgplus-bridge";

    /** Who a socket is: set by a hello the server accepted. */
    static final class Member { String user, channel; }

    /** Party channel -> {"health":{user:{hp,max,alive}}, "pings":{user:{x,y,z,dim,block}}, "buffs":{user:{items}}}. */
    private final Map<String, JsonObject> parties = new HashMap<>();
    /** Recent bridge lines (chan|user|msg) -> when first seen, so every client's copy is relayed once. */
    private final Map<String, Long> recentGameChat = new HashMap<>();
    private final CountDownLatch started = new CountDownLatch(1);

    Relay(int port) {
        super(new InetSocketAddress("127.0.0.1", port));
        setReuseAddr(true);
    }

    void startAndWait() throws InterruptedException { start(); started.await(); }

    @Override public void onStart() { started.countDown(); }

    @Override public void onError(WebSocket c, Exception e) {
        if (c == null && started.getCount() > 0) { e.printStackTrace(); System.exit(1); } // could not bind
    }

    @Override public void onOpen(WebSocket c, ClientHandshake hs) {
        if (!hs.getResourceDescriptor().split("\\?")[0].equals("/party")) c.close(1008, "unknown path");
        else c.setAttachment(new Member());
    }

    @Override public synchronized void onClose(WebSocket c, int code, String reason, boolean remote) { leave(c); }

    @Override public synchronized void onMessage(WebSocket c, String text) {
        Member m = c.getAttachment();
        JsonObject o;
        try { o = JsonParser.parseString(text).getAsJsonObject(); } catch (Exception e) { return; }
        String type = str(o, "type");
        if (type.equals("hello")) { hello(c, m, o); return; }
        if (m == null || m.channel == null) return;
        boolean party = !m.channel.equals(PRESENCE) && !m.channel.equals(ADMIN) && !m.channel.equals(BRIDGE);
        switch (type) {
            case "health", "ping", "buffs" -> {
                if (!party) return;
                JsonObject out = o.deepCopy();
                out.addProperty("username", m.user);
                JsonObject kind = parties.get(m.channel).getAsJsonObject(type.equals("ping") ? "pings" : type);
                if (type.equals("ping") && o.has("active") && !o.get("active").getAsBoolean()) kind.remove(m.user);
                else if (type.equals("health")) kind.add(m.user, CommunityServer.pick(o, "hp", "max", "alive"));
                else if (type.equals("ping")) kind.add(m.user, CommunityServer.pick(o, "x", "y", "z", "dim", "block"));
                else kind.add(m.user, CommunityServer.pick(o, "items"));
                broadcast(m.channel, out, null);
            }
            case "chat" -> {
                if (!m.channel.equals(ADMIN)) return;
                if (!CommunityServer.isAdmin(m.user)) { send(c, reply("type", "denied")); return; }
                JsonObject out = reply("type", "chat");
                out.addProperty("username", m.user);
                out.addProperty("text", str(o, "text"));
                broadcast(ADMIN, out, null); // the sender gets its own line back too
            }
            case "gamechat" -> {
                if (!m.channel.equals(BRIDGE)) return;
                long now = System.currentTimeMillis();
                recentGameChat.values().removeIf(t -> now - t > 5_000);
                if (recentGameChat.putIfAbsent(str(o, "chan") + "|" + str(o, "user") + "|" + str(o, "msg"), now) == null)
                    System.out.println("[gamechat] (" + str(o, "chan") + ") " + str(o, "user") + ": " + str(o, "msg"));
            }
            default -> {}
        }
    }

    /** Accepts (or re-channels) a socket whose token is an approved user's, then sends the channel's snapshot. */
    private void hello(WebSocket c, Member m, JsonObject o) {
        if (m == null) return;
        CommunityServer.User u = CommunityServer.byToken(str(o, "token"));
        String ch = str(o, "channel");
        if (u == null || ch.isBlank() || (ch.equals(ADMIN) && !CommunityServer.isAdmin(u.name))) {
            send(c, reply("type", "denied"));
            c.close(1008, "denied");
            return;
        }
        leave(c);
        boolean first = members(ch).stream().noneMatch(u.name::equalsIgnoreCase);
        m.user = u.name;
        m.channel = ch;
        System.out.println("[relay] " + u.name + " joined " + ch);
        JsonObject snap;
        if (ch.equals(PRESENCE)) {
            snap = reply("type", "snapshot");
            snap.add("members", CommunityServer.GSON.toJsonTree(members(ch)));
            if (first) { JsonObject j = reply("type", "join"); j.addProperty("username", u.name); broadcast(ch, j, c); }
        } else if (ch.equals(ADMIN) || ch.equals(BRIDGE)) {
            return;
        } else {
            snap = parties.computeIfAbsent(ch, k -> {
                JsonObject s = new JsonObject();
                for (String kind : new String[] {"health", "pings", "buffs"}) s.add(kind, new JsonObject());
                return s;
            }).deepCopy();
            snap.addProperty("type", "snapshot");
        }
        send(c, snap);
    }

    /** Takes a socket out of its channel; its user's last socket there also leaves the party state and is announced. */
    private void leave(WebSocket c) {
        Member m = c.getAttachment();
        if (m == null || m.channel == null) return;
        String ch = m.channel, user = m.user;
        m.channel = null;
        if (members(ch).stream().anyMatch(user::equalsIgnoreCase)) return;
        System.out.println("[relay] " + user + " left " + ch);
        JsonObject party = parties.get(ch);
        if (party != null) {
            for (String kind : party.keySet()) party.getAsJsonObject(kind).remove(user);
            if (members(ch).isEmpty()) parties.remove(ch);
        }
        if (party != null || ch.equals(PRESENCE)) {
            JsonObject l = reply("type", "leave");
            l.addProperty("username", user);
            broadcast(ch, l, null);
        }
    }

    private Set<String> members(String ch) {
        Set<String> names = new LinkedHashSet<>();
        for (WebSocket w : getConnections())
            if (w.getAttachment() instanceof Member m && ch.equals(m.channel)) names.add(m.user);
        return names;
    }

    private void broadcast(String ch, JsonObject msg, WebSocket except) {
        for (WebSocket w : getConnections())
            if (w != except && w.getAttachment() instanceof Member m && ch.equals(m.channel)) send(w, msg);
    }

    private static void send(WebSocket w, JsonObject msg) {
        try { w.send(msg.toString()); } catch (Exception ignored) {} // socket already closing
    }

    /** A line from "Discord" (the server's stdin) to every bridge client. */
    synchronized void discord(String user, String msg) {
        JsonObject o = reply("type", "discordchat");
        o.addProperty("user", user);
        o.addProperty("msg", msg);
        broadcast(BRIDGE, o, null);
        System.out.println("[discord] " + user + ": " + msg + " -> " + members(BRIDGE).size() + " bridge user(s)");
    }
}
