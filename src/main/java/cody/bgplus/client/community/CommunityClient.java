/*
 * Static HTTP client for a community web endpoint. Nearly every public method checks the endpoint
 * URL and token, then starts a daemon thread through runAsync. On that thread it either builds a
 * Gson JSON body and sends it with postJson, or builds a query URL and reads it with getJson.
 * Writes carry an action field, mostly submit with a type discriminator, plus the token and
 * usually a username. Fetches map JSON arrays into the nested records, using defaults for absent
 * fields, then hand the result to the callback. Guard failures call back on the caller's thread;
 * everything else calls back on the worker.
 */
package cody.bgplus.client.community;

import cody.bgplus.BlockgamePlus;
import cody.bgplus.client.NetGuard;
import cody.bgplus.client.features.BootyStateManager;
import cody.bgplus.client.stats.LootRecord;
import cody.bgplus.client.stats.SupplyDropTracker;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.LongConsumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * HTTP client for the Blockgame+ community API.
 *
 * <p>All network calls run asynchronously on daemon threads. Results are delivered
 * via Consumer callbacks that may be called from a background thread — callers
 * are responsible for marshalling back to the render/tick thread if they touch
 * Minecraft game state.
 */
@Environment(EnvType.CLIENT)
public final class CommunityClient {
    /**
     * The private constructor prevents instantiation, because every member is static and there is
     * no per-instance state.
     */
    private CommunityClient() {}

    /**
     * The only mutable-looking shared object. Gson instances are thread-safe, so the many
     * concurrent worker threads can all parse replies with this one instance.
     */
    private static final Gson GSON = new Gson();

    // ── Register ──────────────────────────────────────────────────────────────

    /**
     * Outcome of {@link #register}. Either the server returned a token (success),
     * an error, or a "pending" marker.
     */
    @Environment(EnvType.CLIENT)
    public record RegisterResult(String token, String role, String error) {
        /**
         * Success depends only on the token. A null or empty token means failure even when error
         * is also null, so callers should test this before reading role.
         */
        public boolean isSuccess()  { return token != null && !token.isEmpty(); }
        /**
         * Pending is not a separate field. It is the exact marker string "pending" stored in
         * error, which register sets when the server answers pending:true.
         */
        public boolean isPending()  { return "pending".equals(error); }
    }

    /**
     * POST action=register and invoke {@code callback} when the response arrives.
     * The callback receives a {@link RegisterResult}; check {@link RegisterResult#isSuccess()}.
     */
    public static void register(String endpointUrl, String username,
            Consumer<RegisterResult> callback) {
        // A blank URL fails at once on the caller's thread, so the callback can run before
        // register returns. A null endpointUrl throws NullPointerException here instead of
        // reaching the callback.
        if (endpointUrl.isBlank()) { callback.accept(new RegisterResult(null, null, "Endpoint URL not set")); return; }
        // From here on, the work runs on a fresh daemon thread. Every outcome, including
        // exceptions, ends in exactly one callback on that thread.
        runAsync(() -> {
            try {
                JsonObject body = new JsonObject();
                body.addProperty("action", "register");
                body.addProperty("username", username);
                // postJson throws when offline, on a non-2xx final status, or on I/O failure. All
                // of these reach the catch below and become a "Network error" result.
                String raw = postJson(endpointUrl, body.toString());
                // Gson yields null when the body holds no JSON value. That case is reported as an
                // empty response rather than a parse failure.
                JsonObject resp = GSON.fromJson(raw, JsonObject.class);
                if (resp == null) {
                    callback.accept(new RegisterResult(null, null, "Empty response"));
                } else if (resp.has("token")) {
                    // A token wins over every other field. A reply carrying both token and
                    // pending:true counts as success, because this branch is tested first.
                    var tok  = resp.get("token").getAsString();
                    // If the server omits role, the player role is assumed, so a successful result
                    // always has a non-null role.
                    var role = resp.has("role") ? resp.get("role").getAsString() : "player";
                    callback.accept(new RegisterResult(tok, role, null));
                } else if (resp.has("pending") && resp.get("pending").getAsBoolean()) {
                    // pending:true — registration not yet approved
                    callback.accept(new RegisterResult(null, null, "pending"));
                } else {
                    // Error text is chosen in order: message, then error, then a fixed fallback.
                    // For example, {"error":"banned"} gives RegisterResult(null, null, "banned").
                    // A message whose text is exactly "pending" would also make isPending true.
                    var err = resp.has("message") ? resp.get("message").getAsString()
                            : resp.has("error")   ? resp.get("error").getAsString() : "Unexpected response";
                    callback.accept(new RegisterResult(null, null, err));
                }
            } catch (Exception ex) {
                BlockgamePlus.LOGGER.warn("[Blockgame+] Community register error: {}", ex.getMessage());
                // ex.getMessage() can be null, in which case string concatenation produces the
                // text "Network error: null".
                callback.accept(new RegisterResult(null, null, "Network error: " + ex.getMessage()));
            }
        });
    }

    // ── Supply drop submission ────────────────────────────────────────────────

    /**
     * POST a solved supply drop to the community (fire-and-forget).
     */
    public static void submitSupplyDrop(String endpointUrl, String token,
            String username, SupplyDropTracker.SupplyDrop drop) {
        // Without an endpoint or token the drop is silently not sent. This fire-and-forget method
        // has no callback to report that.
        if (endpointUrl.isBlank() || token.isBlank()) return;
        runAsync(() -> {
            try {
                // Only landing time and block coordinates go into data. The server gets no source
                // or collection fields from this call.
                JsonObject data = new JsonObject();
                data.addProperty("landedMs", drop.landedMs);
                data.addProperty("landX", drop.landX);
                data.addProperty("landY", drop.landY);
                data.addProperty("landZ", drop.landZ);
                // source is not sent

                JsonObject body = new JsonObject();
                // The generic submit action is used by most writes. The type field below tells the
                // server which kind of payload data holds.
                body.addProperty("action", "submit");
                body.addProperty("token", token);
                body.addProperty("username", username);
                body.addProperty("type", "supply_drop");
                body.add("data", data);

                // The reply is only logged at debug level. A server-side rejection that still
                // returns 2xx is invisible to the caller.
                String resp = postJson(endpointUrl, body.toString());
                BlockgamePlus.LOGGER.debug("[Blockgame+] submitSupplyDrop response: {}", resp);
            } catch (Exception ex) {
                BlockgamePlus.LOGGER.warn("[Blockgame+] submitSupplyDrop error: {}", ex.getMessage());
            }
        });
    }

    /** POST a collection status update for a drop (fire-and-forget). */
    public static void submitSupplyCollection(String endpointUrl, String token,
            String username, SupplyDropTracker.SupplyDrop drop) {
        // Same guard as submitSupplyDrop. The drop's fields are read later on the worker thread,
        // so changes made to drop before then are what gets sent.
        if (endpointUrl.isBlank() || token.isBlank()) return;
        runAsync(() -> {
            try {
                JsonObject data = new JsonObject();
                // The collection update names its drop by landing coordinates only. landedMs is
                // not included, so the server must match on position.
                data.addProperty("landX", drop.landX);
                data.addProperty("landY", drop.landY);
                data.addProperty("landZ", drop.landZ);
                // A null collectedBy is sent as an empty string, so the field is present in every
                // collection payload.
                data.addProperty("collectedBy", drop.collectedBy != null ? drop.collectedBy : "");
                data.addProperty("collectedMs", drop.collectedMs);

                JsonObject body = new JsonObject();
                body.addProperty("action", "submit");
                body.addProperty("token", token);
                body.addProperty("username", username);
                body.addProperty("type", "supply_collected");
                body.add("data", data);

                String resp = postJson(endpointUrl, body.toString());
                BlockgamePlus.LOGGER.debug("[Blockgame+] submitSupplyCollection response: {}", resp);
            } catch (Exception ex) {
                BlockgamePlus.LOGGER.warn("[Blockgame+] submitSupplyCollection error: {}", ex.getMessage());
            }
        });
    }

    /** Fetch community supply drops since {@code sinceMs}. Callback runs on background thread. */
    public static void fetchCommunityDrops(String endpointUrl, String token,
            long sinceMs, Consumer<List<SupplyDropTracker.SupplyDrop>> callback) {
        // A guard failure delivers an immutable empty list synchronously. The success path
        // delivers a mutable ArrayList, so callers should not rely on the list being either
        // mutable or immutable.
        if (endpointUrl.isBlank() || token.isBlank()) { callback.accept(List.of()); return; }
        runAsync(() -> {
            try {
                // Parameters follow a literal "?", which assumes endpointUrl has no query of its
                // own. sinceMs goes out as a plain decimal number; only the token is URL-encoded.
                String url = endpointUrl + "?action=community&type=supply_drops"
                           + "&sinceMs=" + sinceMs + "&token=" + urlEncode(token);
                String raw = getJson(url);
                JsonObject resp = GSON.fromJson(raw, JsonObject.class);
                List<SupplyDropTracker.SupplyDrop> drops = new ArrayList<>();
                // If resp has no supplyDrops array, the callback still receives an empty list,
                // never null.
                if (resp != null && resp.has("supplyDrops")) {
                    // getAsJsonArray and getAsJsonObject throw if the shapes differ. One bad
                    // element sends the whole reply into the catch, and the callback then gets an
                    // empty list.
                    for (JsonElement el : resp.getAsJsonArray("supplyDrops")) {
                        JsonObject obj = el.getAsJsonObject();
                        SupplyDropTracker.SupplyDrop d = new SupplyDropTracker.SupplyDrop();
                        // Each absent field falls back to 0 or null rather than skipping the
                        // entry. A drop with no coordinates therefore appears at 0, 0, 0.
                        d.landedMs    = obj.has("landedMs")    ? obj.get("landedMs").getAsLong()    : 0;
                        d.landX       = obj.has("landX")       ? obj.get("landX").getAsInt()        : 0;
                        d.landY       = obj.has("landY")       ? obj.get("landY").getAsInt()        : 0;
                        d.landZ       = obj.has("landZ")       ? obj.get("landZ").getAsInt()        : 0;
                        d.submittedBy = obj.has("submittedBy") ? obj.get("submittedBy").getAsString() : null;
                        // Every fetched drop is tagged COMMUNITY, whatever the server sends. The
                        // source field is never read from the reply.
                        d.source      = SupplyDropTracker.Source.COMMUNITY;
                        // Pull the collection status reported by the server.
                        d.collected   = obj.has("collected") && obj.get("collected").getAsBoolean();
                        // collectedBy stays null when absent here, whereas submitSupplyCollection
                        // sends an empty string for the same case.
                        d.collectedBy = obj.has("collectedBy") ? obj.get("collectedBy").getAsString() : null;
                        d.collectedMs = obj.has("collectedMs") ? obj.get("collectedMs").getAsLong() : 0;
                        drops.add(d);
                    }
                } else if (resp != null && resp.has("message")) {
                    // A reply with message but no supplyDrops is logged as a warning. The callback
                    // below still fires, with the empty list.
                    BlockgamePlus.LOGGER.warn("[Blockgame+] Community fetch error: {}",
                            resp.get("message").getAsString());
                }
                callback.accept(drops);
            } catch (Exception ex) {
                BlockgamePlus.LOGGER.warn("[Blockgame+] fetchCommunityDrops error: {}", ex.getMessage());
                callback.accept(List.of());
            }
        });
    }

    /** Fetch booty waypoints from the community server. Callback runs on background thread. */
    public static void fetchBootyWaypoints(String endpointUrl, String token,
            Consumer<List<BootyStateManager.CommunityWaypoint>> callback) {
        // Same guard contract as fetchCommunityDrops: an immutable empty list delivered on the
        // caller's thread.
        if (endpointUrl.isBlank() || token.isBlank()) { callback.accept(List.of()); return; }
        runAsync(() -> {
            try {
                // This request has no time filter. Every booty waypoint the server returns for the
                // token is fetched on each call.
                String url = endpointUrl + "?action=community&type=booty&token=" + urlEncode(token);
                String raw = getJson(url);
                JsonObject resp = GSON.fromJson(raw, JsonObject.class);
                List<BootyStateManager.CommunityWaypoint> out = new ArrayList<>();
                if (resp != null && resp.has("bootyWaypoints")) {
                    for (JsonElement el : resp.getAsJsonArray("bootyWaypoints")) {
                        JsonObject o = el.getAsJsonObject();
                        BootyStateManager.CommunityWaypoint w = new BootyStateManager.CommunityWaypoint();
                        // Coordinates default to 0 and strings to empty text, never null.
                        // Downstream string handling on these fields needs no null checks.
                        w.x             = o.has("x")             ? o.get("x").getAsInt()             : 0;
                        w.y             = o.has("y")             ? o.get("y").getAsInt()             : 0;
                        w.z             = o.has("z")             ? o.get("z").getAsInt()             : 0;
                        w.structureName = o.has("structureName") ? o.get("structureName").getAsString() : "";
                        w.submittedBy   = o.has("submittedBy")   ? o.get("submittedBy").getAsString() : "";
                        out.add(w);
                    }
                } else if (resp != null && resp.has("message")) {
                    BlockgamePlus.LOGGER.warn("[Blockgame+] Booty waypoint fetch error: {}",
                            resp.get("message").getAsString());
                }
                // The callback fires exactly once per call, either here or in the catch, on the
                // worker thread.
                callback.accept(out);
            } catch (Exception ex) {
                BlockgamePlus.LOGGER.warn("[Blockgame+] fetchBootyWaypoints error: {}", ex.getMessage());
                callback.accept(List.of());
            }
        });
    }

    // ── Party pings ───────────────────────────────────────────────────────────

    /** A single party ping received from the community server. */
    @Environment(EnvType.CLIENT)
    public record PartyPingData(String username, int x, int y, int z, String dim, long ts) {}

    /**
     * Push a ping into the given {@code channel}. {@code active} is sent along with it.
     */
    public static void submitPartyPing(String endpointUrl, String token, String username,
            String channel, int x, int y, int z, String dim, boolean active) {
        // channel is checked for null but not for blank, so an empty channel name is still pushed.
        if (endpointUrl.isBlank() || token.isBlank() || channel == null) return;
        runAsync(() -> {
            try {
                JsonObject data = new JsonObject();
                data.addProperty("channel", channel);
                data.addProperty("x", x);
                data.addProperty("y", y);
                data.addProperty("z", z);
                data.addProperty("dim", dim);
                // active is sent as a plain boolean alongside the coordinates. Its meaning is left
                // to the server and to readers of the channel.
                data.addProperty("active", active);
                // The timestamp is taken from the worker thread's wall clock while the body is
                // built, not when submitPartyPing was called.
                data.addProperty("ts", System.currentTimeMillis());

                JsonObject body = new JsonObject();
                // Party pings use their own party_push action rather than submit with a type.
                body.addProperty("action", "party_push");
                body.addProperty("token", token);
                body.addProperty("username", username);
                body.add("data", data);

                // The reply is discarded completely. Only exceptions are visible, and only as a
                // warning in the log.
                postJson(endpointUrl, body.toString());
            } catch (Exception ex) {
                BlockgamePlus.LOGGER.warn("[Blockgame+] submitPartyPing error: {}", ex.getMessage());
            }
        });
    }

    /** Polls the pings in {@code channel}. Callback runs on background thread. */
    public static void fetchPartyPings(String endpointUrl, String token, String channel,
            Consumer<List<PartyPingData>> callback) {
        // Unlike most guards here, the early callback sits in a block on its own line. The return
        // after it is inside the braces.
        if (endpointUrl.isBlank() || token.isBlank() || channel == null) {
            callback.accept(List.of()); return;
        }
        runAsync(() -> {
            try {
                // channel and token are both URL-encoded as form data. For example, a channel "my
                // party" is sent as my+party.
                String url = endpointUrl + "?action=party_poll&channel=" + urlEncode(channel)
                        + "&token=" + urlEncode(token);
                String raw = getJson(url);
                JsonObject resp = GSON.fromJson(raw, JsonObject.class);
                List<PartyPingData> out = new ArrayList<>();
                // There is no message branch here. A server error reply and an empty channel both
                // produce an empty list with nothing logged.
                if (resp != null && resp.has("pings")) {
                    for (JsonElement el : resp.getAsJsonArray("pings")) {
                        JsonObject o = el.getAsJsonObject();
                        // Missing fields become "?" for username, 0 for coordinates, empty text
                        // for dim and 0 for ts. A ping with ts 0 cannot be told apart from a very
                        // old one.
                        out.add(new PartyPingData(
                                o.has("username") ? o.get("username").getAsString() : "?",
                                o.has("x")   ? o.get("x").getAsInt()    : 0,
                                o.has("y")   ? o.get("y").getAsInt()    : 0,
                                o.has("z")   ? o.get("z").getAsInt()    : 0,
                                o.has("dim") ? o.get("dim").getAsString(): "",
                                o.has("ts")  ? o.get("ts").getAsLong()  : 0L));
                    }
                }
                callback.accept(out);
            } catch (Exception ex) {
                BlockgamePlus.LOGGER.warn("[Blockgame+] fetchPartyPings error: {}", ex.getMessage());
                callback.accept(List.of());
            }
        });
    }

    // ── Admin endpoints ───────────────────────────────────────────────────────

    /**
     * Lightweight player record for the role-management UI.
     */
    @Environment(EnvType.CLIENT)
    public record PlayerInfo(String username, String role) {}

    /** Fetch all registered players and their roles. Callback runs on background thread. */
    public static void adminFetchPlayers(String endpointUrl, String token, String username,
            Consumer<List<PlayerInfo>> callback) {
        // A guard failure returns an immutable empty list synchronously. The caller's username is
        // not checked here.
        if (endpointUrl.isBlank() || token.isBlank()) { callback.accept(List.of()); return; }
        runAsync(() -> {
            try {
                // Unlike the other admin calls, this GET also passes the caller's username next to
                // the token.
                String url = endpointUrl + "?action=admin_players"
                        + "&token=" + urlEncode(token)
                        + "&username=" + urlEncode(username);
                String raw = getJson(url);
                JsonObject resp = GSON.fromJson(raw, JsonObject.class);
                List<PlayerInfo> players = new ArrayList<>();
                if (resp != null && resp.has("players")) {
                    for (JsonElement el : resp.getAsJsonArray("players")) {
                        JsonObject obj = el.getAsJsonObject();
                        String pName = obj.has("username") ? obj.get("username").getAsString() : "?";
                        // A player without a role field is listed as a player.
                        String pRole = obj.has("role")    ? obj.get("role").getAsString()      : "player";
                        players.add(new PlayerInfo(pName, pRole));
                    }
                }
                callback.accept(players);
            } catch (Exception ex) {
                BlockgamePlus.LOGGER.warn("[Blockgame+] adminFetchPlayers error: {}", ex.getMessage());
                callback.accept(List.of());
            }
        });
    }

    /** Approve a pending registration. Callback runs on background thread. */
    public static void adminApprove(String endpointUrl, String token, String username,
            String targetUsername, Consumer<Boolean> callback) {
        // Approve, revoke and deny differ only in the action string handed to adminAction. The
        // callback is true only when the server answers status "ok".
        adminAction(endpointUrl, "admin_approve", token, username, targetUsername, callback);
    }

    /** Revoke a player's token. Callback runs on background thread. */
    public static void adminRevoke(String endpointUrl, String token, String username,
            String targetUsername, Consumer<Boolean> callback) {
        // The callback gets false on a blank URL or token, on any exception, and on any reply
        // whose status is not "ok".
        adminAction(endpointUrl, "admin_revoke", token, username, targetUsername, callback);
    }

    /** Deny a pending registration. Callback runs on background thread. */
    public static void adminDeny(String endpointUrl, String token, String username,
            String targetUsername, Consumer<Boolean> callback) {
        // Same contract as adminApprove, with the admin_deny action.
        adminAction(endpointUrl, "admin_deny", token, username, targetUsername, callback);
    }

    /** Set a player's role. Callback runs on background thread. */
    public static void adminSetRole(String endpointUrl, String token, String username,
            String targetUsername, String role, Consumer<Boolean> callback) {
        // The guard mirrors adminAction, with false delivered synchronously on the caller's
        // thread.
        if (endpointUrl.isBlank() || token.isBlank()) { callback.accept(false); return; }
        runAsync(() -> {
            try {
                JsonObject body = new JsonObject();
                body.addProperty("action", "admin_approve"); // same action as approve, with a role field
                body.addProperty("token", token);
                // The username field carries targetUsername, matching adminAction. The token is
                // the only field in this body tied to the caller.
                body.addProperty("username", targetUsername);
                body.addProperty("role", role);
                String raw = postJson(endpointUrl, body.toString());
                JsonObject obj = GSON.fromJson(raw, JsonObject.class);
                // Success needs a parsed object whose status equals "ok". A missing status gives
                // null, which fails equals. For example, {"status":"ok"} gives true and
                // {"status":"error"} gives false.
                boolean ok = obj != null && "ok".equals(obj.has("status") ? obj.get("status").getAsString() : null);
                callback.accept(ok);
            } catch (Exception ex) {
                BlockgamePlus.LOGGER.warn("[Blockgame+] adminSetRole error: {}", ex.getMessage()); callback.accept(false);
            }
        });
    }

    /** Fetch names waiting for approval. Callback runs on background thread.
     *  Uses {@code admin_pending} which returns {@code {"pending":[...]}}. */
    public static void adminFetchPending(String endpointUrl, String token,
            Consumer<List<PlayerInfo>> callback) {
        // This admin fetch sends only the token. No username goes in the query.
        if (endpointUrl.isBlank() || token.isBlank()) { callback.accept(List.of()); return; }
        runAsync(() -> {
            try {
                String url = endpointUrl + "?action=admin_pending&token=" + urlEncode(token);
                String raw = getJson(url);
                JsonObject resp = GSON.fromJson(raw, JsonObject.class);
                List<PlayerInfo> pending = new ArrayList<>();
                // Absent or non-array pending data is handled as elsewhere: absent gives an empty
                // list, a wrong shape throws into the catch.
                if (resp != null && resp.has("pending")) {
                    for (JsonElement el : resp.getAsJsonArray("pending")) {
                        JsonObject obj = el.getAsJsonObject();
                        var name = obj.has("username") ? obj.get("username").getAsString() : "?";
                        // Each entry gets the role label "pending" locally, whatever the server
                        // reports, so these records can be shown in the same role UI.
                        pending.add(new PlayerInfo(name, "pending"));
                    }
                }
                callback.accept(pending);
            } catch (Exception ex) {
                BlockgamePlus.LOGGER.warn("[Blockgame+] adminFetchPending error: {}", ex.getMessage());
                callback.accept(List.of());
            }
        });
    }

    /**
     * This is the shared body for approve, revoke and deny. It posts action, token and the target
     * as username, and reports true only for status "ok". Guard failures call back with false on
     * the caller's thread; all other results arrive on the worker thread.
     */
    private static void adminAction(String endpointUrl, String action, String token,
            String username, String targetUsername, Consumer<Boolean> callback) {
        if (endpointUrl.isBlank() || token.isBlank()) { callback.accept(false); return; }
        runAsync(() -> {
            try {
                JsonObject body = new JsonObject();
                body.addProperty("action", action);
                body.addProperty("token", token);
                body.addProperty("username", targetUsername);
                String raw = postJson(endpointUrl, body.toString());
                JsonObject obj = GSON.fromJson(raw, JsonObject.class);
                boolean ok = obj != null && "ok".equals(obj.has("status") ? obj.get("status").getAsString() : null);
                callback.accept(ok);
            } catch (Exception ex) {
                // The action name goes into the log line, so warnings from the three admin callers
                // can be told apart.
                BlockgamePlus.LOGGER.warn("[Blockgame+] {} error: {}", action, ex.getMessage());
                callback.accept(false);
            }
        });
    }

    // ── Bulletin board ────────────────────────────────────────────────────────

    /** A single bulletin post from the community server. */
    @Environment(EnvType.CLIENT)
    public record Bulletin(int id, String author, String message, long createdMs) {}

    /** Post a bulletin as the authenticated player. Callback runs on background thread. */
    public static void submitBulletin(String endpointUrl, String token, String username,
            String message, Consumer<Boolean> onDone) {
        // onDone may be null, and every call to it is checked first. The return shares the line
        // but sits inside the braces, so it always ends the guard.
        if (endpointUrl.isBlank() || token.isBlank()) {
            if (onDone != null) onDone.accept(false); return;
        }
        runAsync(() -> {
            // ok starts false, so an exception falls through the catch to report false. The single
            // onDone call after the try covers success and failure alike.
            boolean ok = false;
            try {
                JsonObject data = new JsonObject();
                data.addProperty("message", message);
                JsonObject body = new JsonObject();
                body.addProperty("action", "submit");
                body.addProperty("token", token);
                body.addProperty("username", username);
                body.addProperty("type", "bulletin");
                body.add("data", data);
                String resp = postJson(endpointUrl, body.toString());
                // Success is a substring test on the raw reply, not a parsed field. Both
                // {"status":"posted"} and {"posted":true} pass, and any reply containing the
                // quoted word counts.
                ok = resp != null && resp.contains("\"posted\"");
            } catch (Exception ex) {
                BlockgamePlus.LOGGER.warn("[Blockgame+] submitBulletin error: {}", ex.getMessage());
            }
            if (onDone != null) onDone.accept(ok);
        });
    }

    /** Delete a bulletin by id. Callback runs on background thread. */
    public static void deleteBulletin(String endpointUrl, String token,
            int id, Consumer<Boolean> onDone) {
        // Same guard pattern as submitBulletin, with the null-checked onDone and a return inside
        // the braces.
        if (endpointUrl.isBlank() || token.isBlank()) {
            if (onDone != null) onDone.accept(false); return;
        }
        runAsync(() -> {
            boolean ok = false;
            try {
                JsonObject data = new JsonObject();
                // The bulletin id is the only data sent; it must match an id previously received
                // from fetchBulletins.
                data.addProperty("id", id);
                JsonObject body = new JsonObject();
                body.addProperty("action", "submit");
                body.addProperty("token", token);
                // No username is added for deletion. The token and the id are the only identifying
                // fields in the body.
                body.addProperty("type", "bulletin_delete");
                body.add("data", data);
                String resp = postJson(endpointUrl, body.toString());
                // As with posting, the outcome rests on the quoted word deleted appearing anywhere
                // in the raw reply.
                ok = resp != null && resp.contains("\"deleted\"");
            } catch (Exception ex) {
                BlockgamePlus.LOGGER.warn("[Blockgame+] deleteBulletin error: {}", ex.getMessage());
            }
            if (onDone != null) onDone.accept(ok);
        });
    }

    /** Fetch the bulletins. Callback runs on background thread. */
    public static void fetchBulletins(String endpointUrl, String token,
            Consumer<List<Bulletin>> callback) {
        if (endpointUrl.isBlank() || token.isBlank()) { callback.accept(List.of()); return; }
        runAsync(() -> {
            try {
                String url = endpointUrl + "?action=community&type=bulletins"
                        + "&token=" + urlEncode(token);
                String raw = getJson(url);
                JsonObject resp = GSON.fromJson(raw, JsonObject.class);
                List<Bulletin> out = new ArrayList<>();
                // Only this fetch checks isJsonArray first. A non-array bulletins value gives an
                // empty list here instead of an exception and a warning.
                if (resp != null && resp.has("bulletins") && resp.get("bulletins").isJsonArray()) {
                    for (JsonElement el : resp.getAsJsonArray("bulletins")) {
                        JsonObject o = el.getAsJsonObject();
                        // Defaults are id 0, author "?", empty message and createdMs 0, so a
                        // malformed entry still shows up as a post.
                        out.add(new Bulletin(
                            o.has("id")        ? o.get("id").getAsInt()         : 0,
                            o.has("author")    ? o.get("author").getAsString()   : "?",
                            o.has("message")   ? o.get("message").getAsString()  : "",
                            o.has("createdMs") ? o.get("createdMs").getAsLong()  : 0L
                        ));
                    }
                }
                callback.accept(out);
            } catch (Exception ex) {
                BlockgamePlus.LOGGER.warn("[Blockgame+] fetchBulletins error: {}", ex.getMessage());
                callback.accept(List.of());
            }
        });
    }

    // ── Community dashboard data ──────────────────────────────────────────────

    /** A single entry in the fishing leaderboard. */
    @Environment(EnvType.CLIENT)
    public record FishLeaderboardEntry(String username, int totalCatches, double biggestCm, int discoveries) {}

    /** Aggregate quantity for one unique item fetched from the community server. */
    @Environment(EnvType.CLIENT)
    public record CommunityLootItem(String id, String displayName, int total, int chests) {}

    /** Aggregate loot summary fetched from the community server. */
    @Environment(EnvType.CLIENT)
    public record CommunityLootSummary(int chestCount, List<CommunityLootItem> items) {}

    /** Container for all data fetched in a single community flush. */
    @Environment(EnvType.CLIENT)
    public record CommunityData(List<FishLeaderboardEntry> fishingLeaderboard, CommunityLootSummary lootSummary) {}

    /**
     * Fetches fishing leaderboard and global loot summary from the community server in one
     * async call (type=all). Callback runs on background thread; result is never
     * null — on error it returns empty lists.
     */
    public static void fetchCommunityData(String endpointUrl, String token,
            Consumer<CommunityData> callback) {
        // The guard builds the same empty shape as the catch, which keeps the promise that the
        // callback never gets null.
        if (endpointUrl.isBlank() || token.isBlank()) {
            callback.accept(new CommunityData(List.of(), new CommunityLootSummary(0, List.of())));
            return;
        }
        runAsync(() -> {
            try {
                // type=all requests both dashboard sections in a single round trip. The two
                // parsing blocks below read different top-level keys of one reply.
                String url = endpointUrl + "?action=community&type=all&token=" + urlEncode(token);
                String raw = getJson(url);
                JsonObject resp = GSON.fromJson(raw, JsonObject.class);

                // The fishing list is parsed first. If lootSummary parsing throws later, this list
                // is discarded too, because the catch reports entirely empty data.
                List<FishLeaderboardEntry> fish = new ArrayList<>();
                if (resp != null && resp.has("fishingLeaderboard")) {
                    for (JsonElement el : resp.getAsJsonArray("fishingLeaderboard")) {
                        JsonObject o = el.getAsJsonObject();
                        fish.add(new FishLeaderboardEntry(
                            o.has("username")     ? o.get("username").getAsString()      : "?",
                            o.has("totalCatches") ? o.get("totalCatches").getAsInt()     : 0,
                            o.has("biggestCm")    ? o.get("biggestCm").getAsDouble()     : 0.0,
                            o.has("discoveries")  ? o.get("discoveries").getAsInt()      : 0
                        ));
                    }
                }

                // Starts as an empty summary, so a reply without lootSummary still yields a usable
                // object with chestCount 0.
                CommunityLootSummary loot = new CommunityLootSummary(0, List.of());
                if (resp != null && resp.has("lootSummary")) {
                    // getAsJsonObject throws if lootSummary is not an object. That sends the whole
                    // call into the catch and loses the fishing data already read.
                    JsonObject ls = resp.getAsJsonObject("lootSummary");
                    int chests = ls.has("chestCount") ? ls.get("chestCount").getAsInt() : 0;
                    List<CommunityLootItem> items = new ArrayList<>();
                    // A summary without items keeps its chestCount, with an empty item list.
                    if (ls.has("items")) {
                        for (JsonElement el : ls.getAsJsonArray("items")) {
                            JsonObject o = el.getAsJsonObject();
                            items.add(new CommunityLootItem(
                                o.has("id")          ? o.get("id").getAsString()          : "?",
                                o.has("displayName") ? o.get("displayName").getAsString() : "?",
                                o.has("total")       ? o.get("total").getAsInt()          : 0,
                                o.has("chests")      ? o.get("chests").getAsInt()         : 0
                            ));
                        }
                    }
                    // The default summary is replaced only once the nested block has parsed fully.
                    loot = new CommunityLootSummary(chests, items);
                }

                // Unlike the single-list fetches, message is checked on its own. It is logged even
                // when both sections parsed, and it does not suppress them.
                if (resp != null && resp.has("message")) {
                    BlockgamePlus.LOGGER.warn("[Blockgame+] Community data error: {}",
                            resp.get("message").getAsString());
                }

                // Exactly one callback per call, here or in the catch, always with non-null lists.
                callback.accept(new CommunityData(fish, loot));
            } catch (Exception ex) {
                BlockgamePlus.LOGGER.warn("[Blockgame+] fetchCommunityData error: {}", ex.getMessage());
                callback.accept(new CommunityData(List.of(), new CommunityLootSummary(0, List.of())));
            }
        });
    }

    // ── Structure submission ──────────────────────────────────────────────────

    /** A single structure to submit to the community server. */
    @Environment(EnvType.CLIENT)
    public record StructureLabel(String name, int x, int z) {}

    /** POST a batch of discovered structures to the community (fire-and-forget). */
    public static void submitStructures(String endpointUrl, String token,
            String username, List<StructureLabel> structs) {
        // An empty batch returns without a request. A null structs list throws
        // NullPointerException on the caller's thread instead.
        if (endpointUrl.isBlank() || token.isBlank() || structs.isEmpty()) return;
        runAsync(() -> {
            try {
                JsonArray arr = new JsonArray();
                // Each structure sends only its name and x/z. StructureLabel has no y, so
                // placement is column-based.
                for (StructureLabel s : structs) {
                    JsonObject o = new JsonObject();
                    o.addProperty("name", s.name());
                    o.addProperty("x", s.x());
                    o.addProperty("z", s.z());
                    arr.add(o);
                }
                JsonObject data = new JsonObject();
                data.add("structures", arr);
                JsonObject body = new JsonObject();
                body.addProperty("action", "submit");
                body.addProperty("token", token);
                body.addProperty("username", username);
                body.addProperty("type", "structure");
                body.add("data", data);
                // As with the other submissions, the reply is logged at debug level and is not
                // checked for success.
                String resp = postJson(endpointUrl, body.toString());
                BlockgamePlus.LOGGER.debug("[Blockgame+] submitStructures response: {}", resp);
            } catch (Exception ex) {
                BlockgamePlus.LOGGER.warn("[Blockgame+] submitStructures error: {}", ex.getMessage());
            }
        });
    }

    // ── Item stats ────────────────────────────────────────────────────────────

    /** One observed roll RANGE for a single stat on a single item definition. */
    @Environment(EnvType.CLIENT)
    public record ItemStatRange(String itemId, int revisionId, String stat, double min, double max) {}

    /**
     * POST a batch of stat roll ranges to the community (fire-and-forget) — one entry per
     * item definition (itemId) x revisionId x stat, each a min..max. The payload is tagged
     * with {@code v=2}.
     */
    public static void submitItemStats(String endpointUrl, String token, String username,
            List<ItemStatRange> entries) {
        // Same guard as submitStructures: blank inputs or an empty list mean no request and no log
        // line.
        if (endpointUrl.isBlank() || token.isBlank() || entries.isEmpty()) return;
        runAsync(() -> {
            try {
                JsonArray arr = new JsonArray();
                for (ItemStatRange r : entries) {
                    JsonObject o = new JsonObject();
                    o.addProperty("itemId", r.itemId());
                    o.addProperty("revisionId", r.revisionId());
                    o.addProperty("stat", r.stat());
                    // min and max go out as JSON numbers from doubles. Each entry is one stat's
                    // observed range for one itemId and revisionId pair.
                    o.addProperty("min", r.min());
                    o.addProperty("max", r.max());
                    arr.add(o);
                }
                JsonObject data = new JsonObject();
                data.add("entries", arr);
                // The version marker sits inside data next to entries, so it travels with the
                // payload rather than the envelope.
                data.addProperty("v", 2);
                JsonObject body = new JsonObject();
                body.addProperty("action", "submit");
                body.addProperty("token", token);
                body.addProperty("username", username);
                body.addProperty("type", "item_stats");
                body.add("data", data);
                String resp = postJson(endpointUrl, body.toString());
                // The debug line reports how many ranges were in the batch with the server's raw
                // reply, which helps match log lines to submissions.
                BlockgamePlus.LOGGER.debug("[Blockgame+] submitItemStats ({} ranges): {}", entries.size(), resp);
            } catch (Exception ex) {
                BlockgamePlus.LOGGER.warn("[Blockgame+] submitItemStats error: {}", ex.getMessage());
            }
        });
    }

    /**
     * Fetches the community cycle start time in milliseconds. The callback is only
     * invoked when the server returns {@code cycleStartMs}; it runs on a background thread.
     */
    public static void fetchCycleStart(String endpointUrl, String token, LongConsumer callback) {
        // Unlike other fetches, blank inputs return with no callback at all. Errors and replies
        // without cycleStartMs also skip it, so callers must not wait on this callback.
        if (endpointUrl.isBlank() || token.isBlank()) return;
        runAsync(() -> {
            try {
                String url = endpointUrl + "?action=community&type=cycle&token=" + urlEncode(token);
                // Fetch and parse happen in one expression. Any failure in either is caught below
                // and only logged.
                JsonObject resp = GSON.fromJson(getJson(url), JsonObject.class);
                if (resp != null && resp.has("cycleStartMs")) {
                    // getAsLong throws if cycleStartMs is not numeric. The callback is then
                    // skipped and the catch logs the error.
                    callback.accept(resp.get("cycleStartMs").getAsLong());
                }
            } catch (Exception ex) {
                BlockgamePlus.LOGGER.warn("[Blockgame+] fetchCycleStart error: {}", ex.getMessage());
            }
        });
    }

    // ── Feedback (player reports) ─────────────────────────────────────────────

    /**
     * A waypoint shared from the community server. "by" is the player who posted it.
     */
    @Environment(EnvType.CLIENT)
    public record SharedWaypoint(String name, String dim, int x, int y, int z, String by) {}

    /** Submits a player report to the community server. {@code onDone} receives success on the IO thread. */
    public static void submitFeedback(String endpointUrl, String token, String username,
            String kind, String message, String modVersion, Consumer<Boolean> onDone) {
        // Same null-tolerant onDone guard as the bulletin calls; false is reported synchronously.
        if (endpointUrl.isBlank() || token.isBlank()) {
            if (onDone != null) onDone.accept(false); return;
        }
        runAsync(() -> {
            boolean ok = false;
            try {
                JsonObject data = new JsonObject();
                data.addProperty("kind", kind);
                data.addProperty("message", message);
                // modVersion is whatever text the caller passes, sent unchanged together with the
                // report kind and message.
                data.addProperty("modVersion", modVersion);
                JsonObject body = new JsonObject();
                body.addProperty("action", "submit");
                body.addProperty("token", token);
                body.addProperty("username", username);
                body.addProperty("type", "feedback");
                body.add("data", data);
                String resp = postJson(endpointUrl, body.toString());
                // Success is judged by the quoted word received anywhere in the raw reply, as with
                // the bulletin substring checks.
                ok = resp != null && resp.contains("\"received\"");
            } catch (Exception ex) {
                BlockgamePlus.LOGGER.warn("[Blockgame+] submitFeedback error: {}", ex.getMessage());
            }
            if (onDone != null) onDone.accept(ok);
        });
    }

    // ── Custom waypoints (shared, endpoint-backed) ────────────────────────────

    /** Pushes a player-marked custom waypoint to the community server. Fire-and-forget. */
    public static void submitCustomWaypoint(String endpointUrl, String token, String username,
                                            String name, String dim, int x, int y, int z) {
        // Fire-and-forget: no callback, and blank inputs skip the request without logging.
        if (endpointUrl.isBlank() || token.isBlank()) return;
        runAsync(() -> {
            try {
                JsonObject data = new JsonObject();
                data.addProperty("name", name);
                data.addProperty("dim", dim);
                data.addProperty("x", x);
                data.addProperty("y", y);
                data.addProperty("z", z);
                JsonObject body = new JsonObject();
                body.addProperty("action", "submit");
                body.addProperty("token", token);
                body.addProperty("username", username);
                // Each waypoint is stored under the custom_waypoint type, and deletion uses the
                // sibling custom_waypoint_delete type.
                body.addProperty("type", "custom_waypoint");
                body.add("data", data);
                postJson(endpointUrl, body.toString());
            } catch (Exception ex) {
                BlockgamePlus.LOGGER.warn("[Blockgame+] submitCustomWaypoint error: {}", ex.getMessage());
            }
        });
    }

    /**
     * Deletes a custom waypoint from the community server, identified by dim + x/z.
     * Fire-and-forget.
     */
    public static void deleteCustomWaypoint(String endpointUrl, String token, String username,
                                            String dim, int x, int z) {
        // Same silent guard as submitCustomWaypoint.
        if (endpointUrl.isBlank() || token.isBlank()) return;
        runAsync(() -> {
            try {
                JsonObject data = new JsonObject();
                // A waypoint is identified by dimension plus x and z only. Neither y nor name is
                // sent, so deleting matches on the column.
                data.addProperty("dim", dim);
                data.addProperty("x", x);
                data.addProperty("z", z);
                JsonObject body = new JsonObject();
                body.addProperty("action", "submit");
                body.addProperty("token", token);
                body.addProperty("username", username);
                body.addProperty("type", "custom_waypoint_delete");
                body.add("data", data);
                postJson(endpointUrl, body.toString());
            } catch (Exception ex) {
                BlockgamePlus.LOGGER.warn("[Blockgame+] deleteCustomWaypoint error: {}", ex.getMessage());
            }
        });
    }

    /** Fetches all community-shared custom waypoints. Callback runs on background thread. */
    public static void fetchCustomWaypoints(String endpointUrl, String token,
                                             Consumer<List<SharedWaypoint>> callback) {
        if (endpointUrl.isBlank() || token.isBlank()) { callback.accept(List.of()); return; }
        runAsync(() -> {
            try {
                // One GET returns every shared waypoint. There is no paging or time filter here.
                String url = endpointUrl + "?action=community&type=custom_waypoints&token=" + urlEncode(token);
                String raw = getJson(url);
                JsonObject resp = GSON.fromJson(raw, JsonObject.class);
                List<SharedWaypoint> out = new ArrayList<>();
                if (resp != null && resp.has("customWaypoints")) {
                    for (JsonElement el : resp.getAsJsonArray("customWaypoints")) {
                        JsonObject o = el.getAsJsonObject();
                        // A nameless waypoint is labelled "Waypoint" and a missing author becomes
                        // empty text. A missing dim also becomes empty text, which matches no real
                        // dimension name.
                        out.add(new SharedWaypoint(
                            o.has("name") ? o.get("name").getAsString()         : "Waypoint",
                            o.has("dim")  ? o.get("dim").getAsString()          : "",
                            o.has("x")    ? o.get("x").getAsInt()               : 0,
                            o.has("y")    ? o.get("y").getAsInt()               : 0,
                            o.has("z")    ? o.get("z").getAsInt()               : 0,
                            o.has("by")   ? o.get("by").getAsString()           : ""
                        ));
                    }
                }
                callback.accept(out);
            } catch (Exception ex) {
                BlockgamePlus.LOGGER.warn("[Blockgame+] fetchCustomWaypoints error: {}", ex.getMessage());
                callback.accept(List.of());
            }
        });
    }

    /**
     * Fetches the community item-stat roll-range table — one {@link ItemStatRange} per
     * item definition (itemId) x revisionId x stat. Callback runs on background thread.
     */
    public static void fetchItemStats(String endpointUrl, String token,
            Consumer<List<ItemStatRange>> callback) {
        // The guard mirrors the other list fetches, with an immutable empty list delivered
        // synchronously.
        if (endpointUrl.isBlank() || token.isBlank()) { callback.accept(List.of()); return; }
        runAsync(() -> {
            try {
                String url = endpointUrl + "?action=community&type=item_stats&token=" + urlEncode(token);
                String raw = getJson(url);
                JsonObject resp = GSON.fromJson(raw, JsonObject.class);
                List<ItemStatRange> out = new ArrayList<>();
                if (resp != null && resp.has("itemStats")) {
                    for (JsonElement el : resp.getAsJsonArray("itemStats")) {
                        JsonObject o = el.getAsJsonObject();
                        // revisionId defaults to -1, not 0, so an entry lacking a revision stays
                        // distinct from revision 0. Numeric min and max default to 0.0.
                        out.add(new ItemStatRange(
                            o.has("itemId") ? o.get("itemId").getAsString() : "?",
                            o.has("revisionId") ? o.get("revisionId").getAsInt() : -1,
                            o.has("stat")   ? o.get("stat").getAsString()   : "?",
                            o.has("min")    ? o.get("min").getAsDouble()    : 0.0,
                            o.has("max")    ? o.get("max").getAsDouble()    : 0.0
                        ));
                    }
                } else if (resp != null && resp.has("message")) {
                    // As in the other single-list fetches, a message appears in the log only when
                    // itemStats is absent.
                    BlockgamePlus.LOGGER.warn("[Blockgame+] Item stats fetch error: {}",
                            resp.get("message").getAsString());
                }
                callback.accept(out);
            } catch (Exception ex) {
                BlockgamePlus.LOGGER.warn("[Blockgame+] fetchItemStats error: {}", ex.getMessage());
                callback.accept(List.of());
            }
        });
    }

    // ── Player stats (public profiles) ───────────────────────────────────────

    /** A single skill/class the player has levels in. */
    @Environment(EnvType.CLIENT)
    public record SkillLevel(String name, int level, String kind) {}

    /** One player's public profile as shared via the community server. */
    @Environment(EnvType.CLIENT)
    public record PlayerStats(String username, int classLevel, long coins, List<SkillLevel> skills) {}

    /** Pushes the local player's class + skill levels + coin count to the community server (fire-and-forget). */
    public static void submitPlayerStats(String endpointUrl, String token, String username,
            int classLevel, long coins, long totalCoinsEver, List<SkillLevel> skills) {
        // Blank inputs skip the push silently; there is no callback.
        if (endpointUrl.isBlank() || token.isBlank()) return;
        runAsync(() -> {
            try {
                JsonObject data = new JsonObject();
                data.addProperty("classLevel", classLevel);
                data.addProperty("coins", coins);
                // totalCoinsEver is sent, but the PlayerStats record built by fetchPlayerStats
                // carries only coins, so this value is not read back here.
                data.addProperty("totalCoinsEver", totalCoinsEver);
                JsonArray arr = new JsonArray();
                // A null skills list throws inside the try, so the exception is logged and nothing
                // is posted.
                for (SkillLevel s : skills) {
                    JsonObject o = new JsonObject();
                    o.addProperty("name", s.name());
                    o.addProperty("level", s.level());
                    o.addProperty("kind", s.kind());
                    arr.add(o);
                }
                data.add("skills", arr);
                JsonObject body = new JsonObject();
                body.addProperty("action", "submit");
                body.addProperty("token", token);
                body.addProperty("username", username);
                body.addProperty("type", "player_stats");
                body.add("data", data);
                String resp = postJson(endpointUrl, body.toString());
                BlockgamePlus.LOGGER.debug("[Blockgame+] submitPlayerStats response: {}", resp);
            } catch (Exception ex) {
                BlockgamePlus.LOGGER.warn("[Blockgame+] submitPlayerStats error: {}", ex.getMessage());
            }
        });
    }

    /** Fetches every known player's public profile. Callback runs on background thread. */
    public static void fetchPlayerStats(String endpointUrl, String token,
            Consumer<List<PlayerStats>> callback) {
        // Same immutable-empty-list guard as the other fetches.
        if (endpointUrl.isBlank() || token.isBlank()) { callback.accept(List.of()); return; }
        runAsync(() -> {
            try {
                String url = endpointUrl + "?action=community&type=player_stats&token=" + urlEncode(token);
                String raw = getJson(url);
                JsonObject resp = GSON.fromJson(raw, JsonObject.class);
                List<PlayerStats> out = new ArrayList<>();
                if (resp != null && resp.has("playerStats")) {
                    for (JsonElement el : resp.getAsJsonArray("playerStats")) {
                        JsonObject o = el.getAsJsonObject();
                        List<SkillLevel> skills = new ArrayList<>();
                        // A profile without skills gets an empty skill list, not null.
                        if (o.has("skills")) {
                            for (JsonElement se : o.getAsJsonArray("skills")) {
                                JsonObject so = se.getAsJsonObject();
                                skills.add(new SkillLevel(
                                    so.has("name")  ? so.get("name").getAsString()  : "?",
                                    so.has("level") ? so.get("level").getAsInt()     : 0,
                                    so.has("kind")  ? so.get("kind").getAsString()   : ""));
                            }
                        }
                        // Skills are parsed before the outer record, because PlayerStats takes the
                        // finished list. username defaults to "?" and numbers default to 0.
                        out.add(new PlayerStats(
                            o.has("username")   ? o.get("username").getAsString()   : "?",
                            o.has("classLevel") ? o.get("classLevel").getAsInt()    : 0,
                            o.has("coins")      ? o.get("coins").getAsLong()        : 0L,
                            skills));
                    }
                } else if (resp != null && resp.has("message")) {
                    BlockgamePlus.LOGGER.warn("[Blockgame+] Player stats fetch error: {}",
                            resp.get("message").getAsString());
                }
                callback.accept(out);
            } catch (Exception ex) {
                BlockgamePlus.LOGGER.warn("[Blockgame+] fetchPlayerStats error: {}", ex.getMessage());
                callback.accept(List.of());
            }
        });
    }

    // ── Individual recording (fire-and-forget) ────────────────────────────────

    /** POST a single structure loot record to the community server. */
    public static void submitLootRecord(String endpointUrl, String token,
            String username, LootRecord record) {
        // Fire-and-forget, silent on blank inputs. record's fields are read on the worker thread.
        if (endpointUrl.isBlank() || token.isBlank()) return;
        runAsync(() -> {
            try {
                JsonObject data = new JsonObject();
                // The record's timestamp field is sent under the key timestampMs, the same key
                // bulkSubmitLootRecords uses.
                data.addProperty("timestampMs",   record.timestamp);
                data.addProperty("dimensionId",   record.dimensionId);
                data.addProperty("structureType", record.structureType);
                data.addProperty("chestX",        record.chestX);
                data.addProperty("chestY",        record.chestY);
                data.addProperty("chestZ",        record.chestZ);
                JsonArray items = new JsonArray();
                // Items are nested as an array of id, displayName and count. A null items list
                // throws into the catch, and nothing is sent.
                for (LootRecord.ItemEntry ie : record.items) {
                    JsonObject item = new JsonObject();
                    item.addProperty("id",          ie.id);
                    item.addProperty("displayName", ie.displayName);
                    item.addProperty("count",       ie.count);
                    items.add(item);
                }
                data.add("items", items);
                JsonObject body = new JsonObject();
                body.addProperty("action", "submit");
                body.addProperty("token", token);
                body.addProperty("username", username);
                body.addProperty("type", "loot_record");
                body.add("data", data);
                String resp = postJson(endpointUrl, body.toString());
                BlockgamePlus.LOGGER.debug("[Blockgame+] submitLootRecord response: {}", resp);
            } catch (Exception ex) {
                BlockgamePlus.LOGGER.warn("[Blockgame+] submitLootRecord error: {}", ex.getMessage());
            }
        });
    }

    /** POST a single fishing catch to the community server. */
    public static void submitFishingCatch(String endpointUrl, String token, String username,
            long timestampMs, String itemName, double sizeCm, String qualifier, boolean isDiscovery) {
        // Silent guard, as with the other single-record submissions.
        if (endpointUrl.isBlank() || token.isBlank()) return;
        runAsync(() -> {
            try {
                JsonObject data = new JsonObject();
                data.addProperty("timestampMs", timestampMs);
                // Null itemName and qualifier become empty strings, so both keys are present in
                // every catch payload.
                data.addProperty("itemName",    itemName != null ? itemName : "");
                data.addProperty("sizeCm",      sizeCm);
                data.addProperty("qualifier",   qualifier != null ? qualifier : "");
                // isDiscovery is sent per catch. The leaderboard's discoveries count comes back
                // from the server in fetchCommunityData.
                data.addProperty("isDiscovery", isDiscovery);
                JsonObject body = new JsonObject();
                body.addProperty("action", "submit");
                body.addProperty("token", token);
                body.addProperty("username", username);
                body.addProperty("type", "fishing_catch");
                body.add("data", data);
                String resp = postJson(endpointUrl, body.toString());
                BlockgamePlus.LOGGER.debug("[Blockgame+] submitFishingCatch response: {}", resp);
            } catch (Exception ex) {
                BlockgamePlus.LOGGER.warn("[Blockgame+] submitFishingCatch error: {}", ex.getMessage());
            }
        });
    }

    // ── Bulk sync ─────────────────────────────────────────────────────────────

    private static final int BULK_BATCH        = 10;    // records per HTTP request
    /**
     * This value is passed to postJson instead of its 15_000 ms default. The connect timeout stays
     * at 10_000 ms.
     */
    private static final int BULK_READ_TIMEOUT = 90_000; // 90s read timeout for bulk requests

    /**
     * Send every loot record to the community server in batches of {@value BULK_BATCH}.
     *
     * callback receives (totalAdded, totalSynced) when all batches complete.
     */
    public static void bulkSubmitLootRecords(String endpointUrl, String token,
            String username, List<LootRecord> records,
            BiConsumer<Integer, Integer> callback) {
        // Blank inputs or no records report (0, 0) synchronously on the caller's thread.
        if (endpointUrl.isBlank() || token.isBlank() || records.isEmpty()) {
            callback.accept(0, 0);
            return;
        }
        runAsync(() -> {
            // Three counters: added sums what the server reports, total fixes the loop bound at
            // call time, and synced counts records in batches that posted without error.
            int totalAdded = 0;
            int total      = records.size();
            int synced     = 0;
            // Batches run one after another on a single worker thread. For example, 25 records
            // give start values 0, 10 and 20, and subList sizes 10, 10 and 5, which is three
            // requests.
            for (int start = 0; start < total; start += BULK_BATCH) {
                // subList is a view onto the caller's list, so that list should stay unchanged
                // until the callback fires.
                var batch = records.subList(start, Math.min(start + BULK_BATCH, total));
                try {
                    JsonArray arr = new JsonArray();
                    for (LootRecord r : batch) {
                        JsonObject d = new JsonObject();
                        d.addProperty("timestampMs",   r.timestamp);
                        // Each record is serialised with the same keys that submitLootRecord uses,
                        // so the server can treat both paths alike.
                        d.addProperty("dimensionId",   r.dimensionId);
                        d.addProperty("structureType", r.structureType);
                        d.addProperty("chestX",        r.chestX);
                        d.addProperty("chestY",        r.chestY);
                        d.addProperty("chestZ",        r.chestZ);
                        JsonArray items = new JsonArray();
                        for (LootRecord.ItemEntry ie : r.items) {
                            JsonObject item = new JsonObject();
                            item.addProperty("id",          ie.id);
                            item.addProperty("displayName", ie.displayName);
                            item.addProperty("count",       ie.count);
                            items.add(item);
                        }
                        d.add("items", items);
                        arr.add(d);
                    }
                    JsonObject body = new JsonObject();
                    // bulk_submit carries the array under records, not under data as in single
                    // submissions.
                    body.addProperty("action", "bulk_submit");
                    body.addProperty("token", token);
                    body.addProperty("username", username);
                    body.addProperty("type", "loot_record");
                    body.add("records", arr);
                    // The longer read timeout applies to both the POST and any redirected GET
                    // inside postJson.
                    String resp = postJson(endpointUrl, body.toString(), BULK_READ_TIMEOUT);
                    JsonObject obj = GSON.fromJson(resp, JsonObject.class);
                    // added is whatever count the server reports. A reply without it adds 0, but
                    // the batch still counts as synced.
                    if (obj != null && obj.has("added")) {
                        totalAdded += obj.get("added").getAsInt();
                    }
                    // synced advances only when the post and parse did not throw. For example, 25
                    // records with the second batch failing end with synced = 15 and the loop
                    // still sends the third batch.
                    synced += batch.size();
                } catch (Exception ex) {
                    BlockgamePlus.LOGGER.warn("[Blockgame+] bulkSubmitLoot batch error: {}", ex.getMessage());
                }
            }
            // Exactly one callback, after all batches, on the worker thread. It fires even if
            // every batch failed, as (0, 0).
            callback.accept(totalAdded, synced);
        });
    }

    /** Variant of {@link #bulkSubmitLootRecords} for the supply drop tracker. */
    public static void bulkSubmitSupplyDrops(String endpointUrl, String token,
            String username, List<SupplyDropTracker.SupplyDrop> drops,
            BiConsumer<Integer, Integer> callback) {
        // Same synchronous (0, 0) guard as bulkSubmitLootRecords.
        if (endpointUrl.isBlank() || token.isBlank() || drops.isEmpty()) {
            callback.accept(0, 0);
            return;
        }
        runAsync(() -> {
            int totalAdded = 0;
            int total      = drops.size();
            int synced     = 0;
            for (int start = 0; start < total; start += BULK_BATCH) {
                // The same index batching applies, with at most BULK_BATCH drops per request.
                var batch = drops.subList(start, Math.min(start + BULK_BATCH, total));
                try {
                    JsonArray arr = new JsonArray();
                    for (SupplyDropTracker.SupplyDrop d : batch) {
                        JsonObject entry = new JsonObject();
                        // Only landing time and coordinates are sent per drop, the same fields as
                        // submitSupplyDrop, without any collection status.
                        entry.addProperty("landedMs", d.landedMs);
                        entry.addProperty("landX",    d.landX);
                        entry.addProperty("landY",    d.landY);
                        entry.addProperty("landZ",    d.landZ);
                        arr.add(entry);
                    }
                    JsonObject body = new JsonObject();
                    body.addProperty("action", "bulk_submit");
                    body.addProperty("token", token);
                    body.addProperty("username", username);
                    body.addProperty("type", "supply_drop");
                    body.add("records", arr);
                    // One request per batch, with the bulk read timeout. Batch failures are logged
                    // and skipped just as for loot records.
                    String resp = postJson(endpointUrl, body.toString(), BULK_READ_TIMEOUT);
                    JsonObject obj = GSON.fromJson(resp, JsonObject.class);
                    if (obj != null && obj.has("added")) {
                        totalAdded += obj.get("added").getAsInt();
                    }
                    synced += batch.size();
                } catch (Exception ex) {
                    BlockgamePlus.LOGGER.warn("[Blockgame+] bulkSubmitDrops batch error: {}", ex.getMessage());
                }
            }
            // The callback carries the summed server added count and the number of drops in
            // batches that posted without error.
            callback.accept(totalAdded, synced);
        });
    }

    // ── HTTP helpers (package-visible) ────────────────────────────────────────

    static String postJson(String url, String json) throws Exception {
        // Single submissions get a 15_000 ms read timeout, the same fixed value getJson uses.
        return postJson(url, json, 15_000);
    }

    /**
     * Returns the body of a 2xx reply as UTF-8 text. A 3xx is followed exactly once, and every
     * other status throws with the code in the message.
     */
    static String postJson(String url, String json, int readTimeoutMs) throws Exception {
        // A 3xx answer to the POST is followed manually with a GET to the Location
        // header, which serves the actual response.
        if (!NetGuard.online()) throw new Exception("offline mode");
        // The body is encoded to UTF-8 bytes before connecting, matching the charset declared in
        // Content-Type.
        byte[] jsonBytes = json.getBytes(java.nio.charset.StandardCharsets.UTF_8);
        var postConn = (HttpURLConnection) new URL(url).openConnection();
        try {
            postConn.setRequestMethod("POST");
            postConn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            postConn.setRequestProperty("User-Agent", "BlockgamePlus");
            postConn.setDoOutput(true);
            postConn.setConnectTimeout(10_000);
            postConn.setReadTimeout(readTimeoutMs);
            // Automatic redirects are off, so a 3xx status reaches the code below instead of being
            // handled inside the connection.
            postConn.setInstanceFollowRedirects(false);
            // The stream is closed right after writing, and the full body is sent before
            // getResponseCode waits for the reply.
            try (var out = postConn.getOutputStream()) { out.write(jsonBytes); }

            // getResponseCode is the point where the connect and read timeouts can throw.
            int status = postConn.getResponseCode();
            if (status >= 200 && status < 300) {
                try (var in = postConn.getInputStream()) {
                    return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
                }
            }
            if (status >= 300 && status < 400) {
                // Location is parsed on its own by new URL, so it must be an absolute URL. A
                // relative value throws MalformedURLException.
                var location = postConn.getHeaderField("Location");
                if (location == null) throw new Exception("Redirect (HTTP " + status + ") with no Location header");
                // The follow-up is a plain GET with no body and no Content-Type. Unlike the POST,
                // it may follow further redirects automatically.
                var getConn = (HttpURLConnection) new URL(location).openConnection();
                try {
                    getConn.setRequestMethod("GET");
                    getConn.setRequestProperty("User-Agent", "BlockgamePlus");
                    getConn.setConnectTimeout(10_000);
                    getConn.setReadTimeout(readTimeoutMs);
                    getConn.setInstanceFollowRedirects(true);
                    int getStatus = getConn.getResponseCode();
                    if (getStatus >= 200 && getStatus < 300) {
                        try (var in = getConn.getInputStream()) {
                            return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
                        }
                    }
                    // A redirect target that answers outside 2xx ends here. Callers see the status
                    // in the exception message.
                    throw new Exception("HTTP " + getStatus + " fetching redirect response");
                } finally {
                    // The inner connection is released in its own finally, before the outer
                    // finally runs.
                    getConn.disconnect();
                }
            }
            // Statuses outside 2xx and 3xx, such as 404 or 500, throw here without the error body
            // being read.
            throw new Exception("HTTP " + status);
        } finally {
            // Runs on every path, including the early returns, so each POST connection is
            // released.
            postConn.disconnect();
        }
    }

    static String getJson(String url) throws Exception {
        // The offline check happens before any connection is opened, so no network traffic occurs
        // in that mode.
        if (!NetGuard.online()) throw new Exception("offline mode");
        var conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setRequestMethod("GET");
            conn.setRequestProperty("User-Agent", "BlockgamePlus");
            conn.setConnectTimeout(10_000);
            // The read timeout is fixed at 15_000 ms. Unlike postJson, getJson takes no timeout
            // parameter.
            conn.setReadTimeout(15_000);
            // For GET, HttpURLConnection may follow redirects by itself, so no manual handling is
            // needed here.
            conn.setInstanceFollowRedirects(true);
            int status = conn.getResponseCode();
            // The status is checked before reading, so error bodies are never returned as if they
            // were JSON.
            if (status < 200 || status >= 300) throw new Exception("HTTP " + status);
            try (var in = conn.getInputStream()) {
                // The whole body is read into memory and decoded as UTF-8 regardless of any
                // charset the server declares.
                return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
            }
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Encodes as application/x-www-form-urlencoded text, so a space becomes + and reserved
     * characters become percent escapes.
     */
    private static String urlEncode(String s) {
        // Any exception returns the input unchanged. A null input comes back as null and then
        // appears as the text "null" once concatenated into a URL.
        try { return URLEncoder.encode(s, StandardCharsets.UTF_8); }
        catch (Exception ignored) { return s; }
    }

    /**
     * Every request gets its own new thread rather than a pool. Simultaneous calls run in parallel
     * and their callbacks can arrive in any order.
     */
    private static void runAsync(Runnable r) {
        // All worker threads share this name, which makes them easy to find in thread dumps and
        // logs.
        var t = new Thread(r, "bgplus-community-http");
        // Daemon threads do not keep the JVM alive at shutdown, so a pending request may be
        // abandoned when the game exits.
        t.setDaemon(true);
        t.start();
    }
}
