// Stand-in for the Blockgame+ backend: the community API (communityEndpointUrl), the map/news server
// (mapServerUrl) and, through Relay, the party relay WebSocket (partyRelayUrl). Loopback only.
// Start: stubs/run-community-server <port> [--admins a,b] [--notes file.json] [--help-file f] [--data dir]
package bgplus.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import static java.nio.charset.StandardCharsets.UTF_8;

/** HTTP side of the server stand-in; every reply is computed from what it was sent. */
public final class CommunityServer {
    /** Everything the community API stores (saved to {@code <data>/community.json}). */
    static final class State {
        long cycleStartMs = System.currentTimeMillis();
        int nextBulletinId = 1;
        Map<String, User> users = new LinkedHashMap<>();            // lower-cased name -> user
        List<JsonObject> supplyDrops = new ArrayList<>(), lootRecords = new ArrayList<>(),
                fishingCatches = new ArrayList<>(), customWaypoints = new ArrayList<>(),
                bulletins = new ArrayList<>(), feedback = new ArrayList<>(), structures = new ArrayList<>();
        Map<String, JsonObject> itemStats = new LinkedHashMap<>(), playerStats = new LinkedHashMap<>();
    }

    /** status: pending, approved, denied or revoked; token only while approved. */
    static final class User { String name, status, role = "player", token; }

    record Tile(byte[] png, int mtime) {}

    static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    static State S = new State();
    static final Map<String, Tile> TILES = new ConcurrentHashMap<>(); // "dim/level/rx_rz" -> tile
    static Path dataDir, notesFile, helpFile;

    static HttpServer http;
    static Relay relay;

    public static void main(String[] args) throws Exception {
        start(args);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, UTF_8));
        for (String line; (line = in.readLine()) != null; ) command(line);
    }

    /** Starts the HTTP server and the relay with empty state (also used in-process by tests); returns the HTTP port. */
    public static int start(String... args) throws Exception {
        S = new State();
        TILES.clear();
        dataDir = notesFile = helpFile = null;
        if (args.length < 1 || !args[0].matches("\\d+")) {
            System.err.println("usage: run-community-server <port> [--admins a,b] [--notes file.json] [--help-file f] [--data dir]");
            System.exit(2);
        }
        List<String> admins = new ArrayList<>();
        for (int i = 1; i < args.length; i += 2) {
            String v = i + 1 < args.length ? args[i + 1] : "";
            switch (args[i]) {
                case "--admins" -> admins.addAll(List.of(v.split(",")));
                case "--notes" -> notesFile = Path.of(v);
                case "--help-file" -> helpFile = Path.of(v);
                case "--data" -> dataDir = Path.of(v);
                default -> { System.err.println("unknown option " + args[i]); System.exit(2); }
            }
        }
        if (dataDir != null) load();
        synchronized (S) {
            for (String a : admins) {
                if (a.isBlank()) continue;
                User u = user(a.trim());
                u.status = "approved";
                u.role = "admin";
                if (u.token == null) u.token = UUID.randomUUID().toString();
            }
            save();
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        http.createContext("/community", ex -> handle(ex, CommunityServer::community));
        http.createContext("/map", ex -> handle(ex, CommunityServer::map));
        http.createContext("/notifications", ex -> handle(ex, CommunityServer::notifications));
        http.createContext("/help/guide.json", ex -> handle(ex, e -> {
            if (helpFile == null || !Files.isRegularFile(helpFile)) send(e, 404, "text/plain", "no help file".getBytes(UTF_8));
            else send(e, 200, "application/json; charset=UTF-8", Files.readAllBytes(helpFile));
        }));
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        int port = http.getAddress().getPort();
        relay = new Relay(port + 1);
        relay.startAndWait();
        System.out.println("Community server stand-in ready: communityEndpointUrl=http://127.0.0.1:" + port
                + "/community mapServerUrl=http://127.0.0.1:" + port + " partyRelayUrl=ws://127.0.0.1:" + (port + 1) + "/party");
        return port;
    }

    /** One line typed on stdin: "discord <user> <message>" or "cycle". */
    public static void command(String line) {
        String[] p = line.trim().split("\\s+", 3);
        if (p[0].equals("discord") && p.length == 3) relay.discord(p[1], p[2]);
        else if (p[0].equals("cycle")) {
            synchronized (S) { S.cycleStartMs = System.currentTimeMillis(); save(); }
            System.out.println("[server] new cycle started at " + S.cycleStartMs);
        } else if (!p[0].isEmpty()) System.out.println("[server] commands: discord <user> <message> | cycle");
    }

    public static void stop() throws InterruptedException {
        http.stop(0);
        relay.stop(1000); // Relay's own lock is taken by onClose while stop() waits for the selector
    }

    // ── HTTP plumbing ──────────────────────────────────────────────────────────

    interface Handler { void run(HttpExchange ex) throws Exception; }

    static void handle(HttpExchange ex, Handler h) {
        try { h.run(ex); }
        catch (Exception e) {
            e.printStackTrace();
            try { send(ex, 500, "text/plain", String.valueOf(e).getBytes(UTF_8)); } catch (Exception ignored) {}
        } finally { ex.close(); }
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws Exception {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) ex.getResponseBody().write(body);
    }

    static void sendJson(HttpExchange ex, JsonObject o) throws Exception {
        send(ex, 200, "application/json; charset=UTF-8", o.toString().getBytes(UTF_8));
    }

    static Map<String, String> query(HttpExchange ex) {
        Map<String, String> m = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) m.put(URLDecoder.decode(kv.substring(0, i), UTF_8), URLDecoder.decode(kv.substring(i + 1), UTF_8));
        }
        return m;
    }

    // ── JSON helpers ───────────────────────────────────────────────────────────

    static String str(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e == null || e.isJsonNull() || !e.isJsonPrimitive() ? "" : e.getAsString();
    }
    static long num(JsonObject o, String k) { try { return o.get(k).getAsLong(); } catch (Exception e) { return 0; } }
    static double dbl(JsonObject o, String k) { try { return o.get(k).getAsDouble(); } catch (Exception e) { return 0; } }
    static JsonObject obj(JsonObject o, String k) { return o.get(k) instanceof JsonObject j ? j : new JsonObject(); }
    static JsonArray arr(JsonObject o, String k) { return o.get(k) instanceof JsonArray a ? a : new JsonArray(); }
    static JsonObject pick(JsonObject src, String... keys) {
        JsonObject r = new JsonObject();
        for (String k : keys) if (src.has(k)) r.add(k, src.get(k));
        return r;
    }
    static JsonObject reply(String key, Object v) {
        JsonObject r = new JsonObject();
        if (v instanceof JsonElement e) r.add(key, e);
        else if (v instanceof Number n) r.addProperty(key, n);
        else if (v instanceof Boolean b) r.addProperty(key, b);
        else r.addProperty(key, String.valueOf(v));
        return r;
    }
    static JsonObject msg(String m) { return reply("message", m); }
    static JsonObject status(String s) { return reply("status", s); }
    static void add(JsonObject o, String k, double by) { o.addProperty(k, dbl(o, k) + by); }

    // ── Users and tokens ───────────────────────────────────────────────────────

    /** The named user, created (as pending) when unknown. Caller holds the S lock. */
    static User user(String name) {
        return S.users.computeIfAbsent(name.toLowerCase(), k -> { User u = new User(); u.name = name; u.status = "pending"; return u; });
    }

    /** The approved user holding this token, or null. */
    static User byToken(String token) {
        synchronized (S) {
            if (token == null || token.isBlank()) return null;
            for (User u : S.users.values()) if ("approved".equals(u.status) && token.equals(u.token)) return u;
            return null;
        }
    }

    static boolean isAdmin(String name) {
        synchronized (S) {
            User u = S.users.get(name.toLowerCase());
            return u != null && "approved".equals(u.status) && "admin".equals(u.role);
        }
    }

    // ── Community endpoint (/community, `action` chooses) ──────────────────────

    static void community(HttpExchange ex) throws Exception {
        boolean post = "POST".equals(ex.getRequestMethod());
        JsonObject q = new JsonObject();
        if (post) {
            String body = new String(ex.getRequestBody().readAllBytes(), UTF_8);
            if (!body.isBlank() && JsonParser.parseString(body) instanceof JsonObject j) q = j;
        }
        for (var e : query(ex).entrySet()) if (!q.has(e.getKey())) q.addProperty(e.getKey(), e.getValue());
        String r;
        synchronized (S) {
            r = dispatch(q).toString();
            if (post) save();
        }
        send(ex, 200, "application/json; charset=UTF-8", r.getBytes(UTF_8));
    }

    static JsonObject dispatch(JsonObject q) {
        String action = str(q, "action");
        if (action.equals("register")) return register(str(q, "username").trim());
        User me = byToken(str(q, "token"));
        if (me == null) return msg("Invalid or revoked token - connect again in Settings -> Community");
        switch (action) {
            case "submit": return submit(me, str(q, "type"), obj(q, "data"));
            case "bulk_submit": {
                int added = 0;
                for (JsonElement e : arr(q, "records"))
                    if (e instanceof JsonObject d && (str(q, "type").equals("supply_drop") ? addDrop(me, d) : addLoot(me, d))) added++;
                return reply("added", added);
            }
            case "community": return fetch(str(q, "type"), q);
            case "admin_pending": case "admin_players": case "admin_approve": case "admin_deny": case "admin_revoke":
                return "admin".equals(me.role) ? admin(action, q) : msg("Admins only");
            default: return msg("Unknown action: " + action);
        }
    }

    static JsonObject register(String name) {
        if (name.isEmpty()) return msg("Username missing");
        boolean known = S.users.containsKey(name.toLowerCase());
        User u = user(name);
        if (!known) System.out.println("[community] access request from " + name);
        return switch (u.status) {
            case "approved" -> { JsonObject r = reply("token", u.token); r.addProperty("role", u.role); yield r; }
            case "pending" -> reply("pending", true);
            case "denied" -> msg("Your access request was denied by an admin");
            default -> msg("Your access was revoked by an admin");
        };
    }

    static JsonObject admin(String action, JsonObject q) {
        JsonArray list = new JsonArray();
        String target = str(q, "username").trim();
        User u = S.users.get(target.toLowerCase());
        switch (action) {
            case "admin_pending", "admin_players" -> {
                boolean pending = action.equals("admin_pending");
                for (User p : S.users.values()) {
                    if (!p.status.equals(pending ? "pending" : "approved")) continue;
                    JsonObject o = reply("username", p.name);
                    if (!pending) o.addProperty("role", p.role);
                    list.add(o);
                }
                return reply(pending ? "pending" : "players", list);
            }
            case "admin_approve" -> {
                if (target.isEmpty()) return msg("Username missing");
                String role = str(q, "role");
                if (!role.isEmpty() && !role.equals("admin") && !role.equals("player")) return msg("Unknown role: " + role);
                u = user(target);
                u.status = "approved";
                if (u.token == null) u.token = UUID.randomUUID().toString();
                if (!role.isEmpty()) u.role = role;
            }
            case "admin_deny" -> {
                if (u == null || !u.status.equals("pending")) return msg("No pending request from " + target);
                u.status = "denied";
            }
            default -> { // admin_revoke
                if (u == null || !u.status.equals("approved")) return msg(target + " is not an approved player");
                u.status = "revoked";
                u.token = null;
                u.role = "player";
            }
        }
        System.out.println("[community] " + action + " " + u.name + " -> " + u.status + "/" + u.role);
        return status("ok");
    }

    static JsonObject submit(User me, String type, JsonObject d) {
        switch (type) {
            case "supply_drop" -> addDrop(me, d);
            case "supply_collected" -> {
                JsonObject drop = null;
                for (JsonObject o : S.supplyDrops)
                    if (num(o, "landX") == num(d, "landX") && num(o, "landZ") == num(d, "landZ")
                            && (drop == null || num(o, "landedMs") >= num(drop, "landedMs"))) drop = o;
                if (drop == null) return msg("Unknown supply drop");
                drop.addProperty("collected", true);
                drop.addProperty("collectedBy", str(d, "collectedBy").isEmpty() ? me.name : str(d, "collectedBy"));
                drop.addProperty("collectedMs", num(d, "collectedMs") > 0 ? num(d, "collectedMs") : System.currentTimeMillis());
            }
            case "loot_record" -> addLoot(me, d);
            case "fishing_catch" -> { JsonObject c = d.deepCopy(); c.addProperty("username", me.name); S.fishingCatches.add(c); }
            case "player_stats" -> {
                JsonObject p = pick(d, "classLevel", "coins", "totalCoinsEver", "skills");
                p.addProperty("username", me.name);
                S.playerStats.put(me.name.toLowerCase(), p);
            }
            case "item_stats" -> {
                for (JsonElement e : arr(d, "entries")) {
                    if (!(e instanceof JsonObject r)) continue;
                    String key = str(r, "itemId") + "|" + num(r, "revisionId") + "|" + str(r, "stat");
                    JsonObject old = S.itemStats.get(key);
                    if (old == null) S.itemStats.put(key, pick(r, "itemId", "revisionId", "stat", "min", "max"));
                    else {
                        old.addProperty("min", Math.min(dbl(old, "min"), dbl(r, "min")));
                        old.addProperty("max", Math.max(dbl(old, "max"), dbl(r, "max")));
                    }
                }
            }
            case "custom_waypoint", "custom_waypoint_delete" -> {
                S.customWaypoints.removeIf(w -> str(w, "dim").equals(str(d, "dim"))
                        && num(w, "x") == num(d, "x") && num(w, "z") == num(d, "z"));
                if (type.equals("custom_waypoint")) {
                    JsonObject w = pick(d, "name", "dim", "x", "y", "z");
                    w.addProperty("by", me.name);
                    S.customWaypoints.add(w);
                }
            }
            case "structure" -> {
                for (JsonElement e : arr(d, "structures"))
                    if (e instanceof JsonObject s) { JsonObject c = pick(s, "name", "x", "z"); c.addProperty("by", me.name); S.structures.add(c); }
            }
            case "feedback" -> {
                JsonObject f = pick(d, "kind", "message", "modVersion");
                f.addProperty("username", me.name);
                f.addProperty("receivedMs", System.currentTimeMillis());
                S.feedback.add(f);
                System.out.println("[feedback] " + me.name + " (" + str(d, "kind") + ", v" + str(d, "modVersion") + "): " + str(d, "message"));
                return status("received");
            }
            case "bulletin", "bulletin_delete" -> {
                if (!"admin".equals(me.role)) return msg("Admins only");
                if (type.equals("bulletin_delete")) {
                    return S.bulletins.removeIf(b -> num(b, "id") == num(d, "id"))
                            ? status("deleted") : msg("No bulletin #" + num(d, "id"));
                }
                if (str(d, "message").isBlank()) return msg("Empty bulletin");
                JsonObject b = reply("id", S.nextBulletinId++);
                b.addProperty("author", me.name);
                b.addProperty("message", str(d, "message"));
                b.addProperty("createdMs", System.currentTimeMillis());
                S.bulletins.add(b);
                return status("posted");
            }
            default -> { return msg("Unknown submit type: " + type); }
        }
        return status("ok");
    }

    /** Adds a supply drop unless one at the same x/z landed within 10 s of it; true if added. */
    static boolean addDrop(User me, JsonObject d) {
        for (JsonObject o : S.supplyDrops)
            if (num(o, "landX") == num(d, "landX") && num(o, "landZ") == num(d, "landZ")
                    && Math.abs(num(o, "landedMs") - num(d, "landedMs")) < 10_000) return false;
        JsonObject drop = pick(d, "landedMs", "landX", "landY", "landZ");
        drop.addProperty("submittedBy", me.name);
        drop.addProperty("collected", false);
        drop.addProperty("collectedBy", "");
        drop.addProperty("collectedMs", 0);
        S.supplyDrops.add(drop);
        return true;
    }

    /** Adds a loot record unless the same chest opening is already stored; true if added. */
    static boolean addLoot(User me, JsonObject d) {
        for (JsonObject o : S.lootRecords)
            if (str(o, "dimensionId").equals(str(d, "dimensionId")) && num(o, "timestampMs") == num(d, "timestampMs")
                    && num(o, "chestX") == num(d, "chestX") && num(o, "chestY") == num(d, "chestY")
                    && num(o, "chestZ") == num(d, "chestZ")) return false;
        JsonObject r = d.deepCopy();
        r.addProperty("submittedBy", me.name);
        S.lootRecords.add(r);
        return true;
    }

    /** GET action=community&type=... */
    static JsonObject fetch(String type, JsonObject q) {
        JsonArray out = new JsonArray();
        switch (type) {
            case "supply_drops" -> {
                for (JsonObject o : S.supplyDrops) // landed or collected since then
                    if (Math.max(num(o, "landedMs"), num(o, "collectedMs")) >= num(q, "sinceMs")) out.add(o);
                return reply("supplyDrops", out);
            }
            case "booty" -> { // this cycle's Myrk ("resource" dimension) chests
                List<String> seen = new ArrayList<>();
                for (JsonObject r : S.lootRecords) {
                    String dim = str(r, "dimensionId");
                    String pos = num(r, "chestX") + "," + num(r, "chestY") + "," + num(r, "chestZ");
                    if (!dim.substring(dim.indexOf(':') + 1).equals("resource") || num(r, "timestampMs") < S.cycleStartMs
                            || seen.contains(pos)) continue;
                    seen.add(pos);
                    JsonObject w = new JsonObject();
                    w.add("x", r.get("chestX"));
                    w.add("y", r.get("chestY"));
                    w.add("z", r.get("chestZ"));
                    w.addProperty("structureName", str(r, "structureType"));
                    w.addProperty("submittedBy", str(r, "submittedBy"));
                    out.add(w);
                }
                return reply("bootyWaypoints", out);
            }
            case "bulletins" -> {
                S.bulletins.stream().sorted(Comparator.comparingLong(b -> -num(b, "id"))).forEach(out::add);
                return reply("bulletins", out);
            }
            case "all" -> {
                Map<String, JsonObject> fish = new LinkedHashMap<>();
                for (JsonObject c : S.fishingCatches) {
                    String u = str(c, "username");
                    JsonObject e = fish.computeIfAbsent(u.toLowerCase(), k -> reply("username", u));
                    add(e, "totalCatches", 1);
                    e.addProperty("biggestCm", Math.max(dbl(e, "biggestCm"), dbl(c, "sizeCm")));
                    add(e, "discoveries", c.has("isDiscovery") && c.get("isDiscovery").getAsBoolean() ? 1 : 0);
                }
                fish.values().stream().sorted(Comparator.comparingDouble(e -> -dbl(e, "totalCatches"))).forEach(e -> {
                    e.addProperty("totalCatches", num(e, "totalCatches"));
                    e.addProperty("discoveries", num(e, "discoveries"));
                    out.add(e);
                });
                Map<String, JsonObject> items = new LinkedHashMap<>();
                for (JsonObject r : S.lootRecords) {
                    List<String> inChest = new ArrayList<>();
                    for (JsonElement el : arr(r, "items")) {
                        if (!(el instanceof JsonObject it)) continue;
                        String id = str(it, "id");
                        JsonObject e = items.computeIfAbsent(id, k -> { JsonObject n = reply("id", id); n.addProperty("displayName", str(it, "displayName")); return n; });
                        add(e, "total", num(it, "count"));
                        if (!inChest.contains(id)) { inChest.add(id); add(e, "chests", 1); }
                    }
                }
                JsonArray itemArr = new JsonArray();
                items.values().stream().sorted(Comparator.comparingDouble(e -> -dbl(e, "total"))).forEach(e -> {
                    e.addProperty("total", num(e, "total"));
                    e.addProperty("chests", num(e, "chests"));
                    itemArr.add(e);
                });
                JsonObject loot = reply("chestCount", S.lootRecords.size());
                loot.add("items", itemArr);
                JsonObject r = reply("fishingLeaderboard", out);
                r.add("lootSummary", loot);
                return r;
            }
            case "cycle" -> { return reply("cycleStartMs", S.cycleStartMs); }
            case "custom_waypoints" -> { S.customWaypoints.forEach(out::add); return reply("customWaypoints", out); }
            case "item_stats" -> { S.itemStats.values().forEach(out::add); return reply("itemStats", out); }
            case "player_stats" -> {
                for (JsonObject p : S.playerStats.values()) out.add(pick(p, "username", "classLevel", "coins", "skills"));
                return reply("playerStats", out);
            }
            default -> { return msg("Unknown community type: " + type); }
        }
    }

    // ── Map server (/map/...) ──────────────────────────────────────────────────

    static final Pattern TILE_PATH = Pattern.compile("/map/(?:tiles/([^/]+)|overview/([^/]+)/([1-3]))/(-?\\d+)_(-?\\d+)\\.png");

    static void map(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = query(ex);
        String dim = q.getOrDefault("dim", "");
        Matcher m = TILE_PATH.matcher(path);
        if (path.equals("/map/tile") && ex.getRequestMethod().equals("POST")) {
            byte[] png = ex.getRequestBody().readAllBytes();
            if (byToken(q.get("token")) == null) { send(ex, 403, "text/plain", "invalid token".getBytes(UTF_8)); return; }
            BufferedImage img = ImageIO.read(new ByteArrayInputStream(png));
            if (img == null || !dim.matches("[a-z0-9_.-]+") || !q.getOrDefault("rx", "").matches("-?\\d+")
                    || !q.getOrDefault("rz", "").matches("-?\\d+")) {
                send(ex, 400, "text/plain", "need dim, rx, rz and a PNG body".getBytes(UTF_8));
                return;
            }
            putTile(dim, Integer.parseInt(q.get("rx")), Integer.parseInt(q.get("rz")), png);
            sendJson(ex, status("ok"));
        } else if (path.equals("/map/list") || path.equals("/map/overview_list")) {
            String prefix = dim + "/" + (path.equals("/map/list") ? "0" : q.getOrDefault("level", "")) + "/";
            JsonArray tiles = new JsonArray();
            TILES.forEach((k, t) -> {
                if (!k.startsWith(prefix)) return;
                String[] xz = k.substring(prefix.length()).split("_");
                JsonArray a = new JsonArray();
                a.add(Integer.parseInt(xz[0]));
                a.add(Integer.parseInt(xz[1]));
                a.add(t.mtime());
                tiles.add(a);
            });
            sendJson(ex, reply("tiles", tiles));
        } else if (m.matches()) {
            Tile t = m.group(1) != null ? TILES.get(key(m.group(1), 0, m.group(4), m.group(5)))
                    : TILES.get(key(m.group(2), Integer.parseInt(m.group(3)), m.group(4), m.group(5)));
            if (t == null) send(ex, 404, "text/plain", "no such tile".getBytes(UTF_8));
            else send(ex, 200, "image/png", t.png());
        } else send(ex, 404, "text/plain", "not found".getBytes(UTF_8));
    }

    static String key(String dim, int level, Object rx, Object rz) { return dim + "/" + level + "/" + rx + "_" + rz; }

    /** Stores a level-0 tile and rebuilds the overview tiles (levels 1-3) above it, each from its 2x2 children. */
    static synchronized void putTile(String dim, int rx, int rz, byte[] png) throws Exception {
        store(key(dim, 0, rx, rz), png);
        for (int level = 1; level <= 3; level++) {
            rx = Math.floorDiv(rx, 2);
            rz = Math.floorDiv(rz, 2);
            BufferedImage out = new BufferedImage(512, 512, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = out.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            for (int i = 0; i < 2; i++) for (int j = 0; j < 2; j++) {
                Tile child = TILES.get(key(dim, level - 1, 2 * rx + i, 2 * rz + j));
                if (child != null) g.drawImage(ImageIO.read(new ByteArrayInputStream(child.png())), i * 256, j * 256, 256, 256, null);
            }
            g.dispose();
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            ImageIO.write(out, "png", b);
            store(key(dim, level, rx, rz), b.toByteArray());
        }
    }

    static void store(String key, byte[] png) throws Exception {
        Tile old = TILES.get(key);
        int mtime = (int) Math.max(System.currentTimeMillis() / 1000, old == null ? 0 : old.mtime() + 1L);
        TILES.put(key, new Tile(png, mtime));
        if (dataDir == null) return;
        Path p = dataDir.resolve("tiles").resolve(key + ".png");
        Files.createDirectories(p.getParent());
        Files.write(p, png);
        Files.setLastModifiedTime(p, FileTime.fromMillis(mtime * 1000L));
    }

    // ── News ───────────────────────────────────────────────────────────────────

    /** The --notes file: either the whole reply object or just the list of notes (none without the file). */
    static void notifications(HttpExchange ex) throws Exception {
        JsonElement notes = notesFile != null && Files.isRegularFile(notesFile)
                ? JsonParser.parseString(Files.readString(notesFile)) : new JsonArray();
        sendJson(ex, notes instanceof JsonObject o ? o : reply("notifications", notes));
    }

    // ── --data persistence ─────────────────────────────────────────────────────

    static void load() throws Exception {
        Path f = dataDir.resolve("community.json");
        if (Files.isRegularFile(f)) S = GSON.fromJson(Files.readString(f), State.class);
        Path tiles = dataDir.resolve("tiles");
        if (!Files.isDirectory(tiles)) return;
        try (Stream<Path> s = Files.walk(tiles)) {
            for (Path p : (Iterable<Path>) s.filter(x -> x.toString().endsWith(".png"))::iterator) {
                String key = tiles.relativize(p).toString().replace('\\', '/');
                TILES.put(key.substring(0, key.length() - 4),
                        new Tile(Files.readAllBytes(p), (int) (Files.getLastModifiedTime(p).toMillis() / 1000)));
            }
        }
    }

    /** Writes the community state (caller holds the S lock). */
    static void save() {
        if (dataDir == null) return;
        try {
            Files.createDirectories(dataDir);
            Path tmp = dataDir.resolve("community.json.tmp");
            Files.writeString(tmp, GSON.toJson(S));
            Files.move(tmp, dataDir.resolve("community.json"), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (Exception e) { System.err.println("[server] could not save: " + e); }
    }
}
