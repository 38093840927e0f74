package cody.bgplus.client.notify;

import cody.bgplus.client.NetGuard;
import cody.bgplus.client.config.ModConfig;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import me.shedaniel.autoconfig.AutoConfig;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_2568;
import net.minecraft.class_2583;
import net.minecraft.class_310;
import net.minecraft.class_634;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads the changelog / announcements, newest first. Three layers, merged by id
 * (later layer overrides, same id can't appear twice):
 *   1. Bundled - baked into the mod jar, so it works offline.
 *   2. Cached  - the last successfully fetched payload, so it survives restarts.
 *   3. Server  - a fresh fetch on join from the configured map server.
 *
 * If a notification's version is ahead of the installed mod version,
 * updateAvailable() is true and the modal shows an update banner.
 */
@Environment(EnvType.CLIENT)
public final class NotificationFeed {
    private static final Logger LOG = LoggerFactory.getLogger("Blockgame+/News");
    private static final Gson GSON = new Gson();
    private static final String BASE = "/assets/bgplus/notifications/";

    private static final java.util.List<Notification> BUNDLED = new java.util.ArrayList<>();
    private static final java.util.List<Notification> CACHED = new java.util.ArrayList<>();
    private static final java.util.List<Notification> SERVER = new java.util.ArrayList<>();
    private static final java.util.Map<String, Notification> BY_ID = new java.util.LinkedHashMap<>();
    private static final java.util.List<Notification> MERGED = new java.util.ArrayList<>();
    /**
     * This is read and written only inside ensure(), which is reached only from synchronized
     * methods.
     */
    private static boolean baseLoaded = false;
    // Version floor published by the server's feed.
    // Blank/false until a fetch succeeds; an unreachable server never blocks anyone.
    private static volatile String requiredVersion = "";
    /**
     * Written on the bgplus-news thread and read on other threads without the lock, hence
     * volatile.
     */
    private static volatile boolean blockBelow = false;
    private static volatile boolean gateEnforced = false;

    /**
     * One daemon thread runs fetches in submission order and doesn't keep the JVM alive.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "bgplus-news");
        t.setDaemon(true);
        return t;
    });

    private NotificationFeed() {}

    public static void register() {
        firstRunCatchUp();
        net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents.JOIN.register((h, s, c) -> {
            // This is not ordered against the fetch. If the fetch is still running after 5 s, the
            // nudge sees only bundled and cached notes.
            fetchAsync();
            // Nudge a few seconds after joining, on the client thread since it
            // touches the player.
            java.util.concurrent.CompletableFuture
                    .delayedExecutor(5, java.util.concurrent.TimeUnit.SECONDS)
                    .execute(() -> class_310.method_1551().execute(NotificationFeed::maybeNudge));
        });
    }

    private static void save() { AutoConfig.getConfigHolder(ModConfig.class).save(); }

    /** No seen-version yet: mark current as seen so new installs don't instantly flag. */
    private static void firstRunCatchUp() {
        ModConfig cfg = ModConfig.get();
        if (cfg.lastSeenNotificationVersion == null || cfg.lastSeenNotificationVersion.isBlank()) {
            cfg.lastSeenNotificationVersion = currentVersion();
            save();
        }
    }

    private static String seenVersion() {
        String s = ModConfig.get().lastSeenNotificationVersion;
        return s == null ? "" : s;
    }

    /** True when the newest changelog entry is ahead of what the player has read. */
    public static synchronized boolean hasUnseen() {
        // latestVersion() is never below the installed version, so installing a newer mod flags
        // unseen even with no newer notes. For example, installed 1.4.0 against a seen 1.3.2 gives
        // true.
        return compare(latestVersion(), seenVersion()) > 0;
    }

    /** Record the newest changelog version as read. */
    public static synchronized void markAllSeen() {
        ModConfig cfg = ModConfig.get();
        String latest = latestVersion();
        // The seen version only moves forward and the config is saved only when it changes.
        if (compare(latest, seenVersion()) > 0) {
            cfg.lastSeenNotificationVersion = latest;
            save();
        }
    }

    /** One-shot in-game nudge per session (latch) when there's news to read. */
    private static boolean nudgedThisSession = false;

    private static void maybeNudge() {
        class_310 mc = class_310.method_1551();
        // Only this class touches the latch and it is only ever set, so the nudge fires at most
        // once while the game runs.
        if (mc.field_1724 == null || nudgedThisSession) return;
        // Only when enabled, allowed on this server, and not already nudged.
        if (!ModConfig.get().notificationsEnabled || !cody.bgplus.client.ServerGuard.isAllowed()) return;
        if (!hasUnseen()) return;
        nudgedThisSession = true;
        String latest = latestVersion();
        String lead = updateAvailable()
                ? "§e⚠ Update available - v" + latest + " "
                : "§fWhat's new in v" + latest + " ";
        class_2561 msg = class_2561.method_43470("§b[Blockgame+] ")
                .method_10852(class_2561.method_43470(lead))
                .method_10852(class_2561.method_43470("§7§n[view]").method_10862(class_2583.field_24360
                        .method_10958(new class_2558(class_2558.class_2559.field_11750, "/bgplus news"))
                        .method_10949(new class_2568(class_2568.class_5247.field_24342,
                                class_2561.method_43470("Open the changelog")))));
        mc.field_1724.method_7353(msg, false);
    }

    /** The running mod's own version, from Fabric Loader ("0.0.0" if unknown). */
    public static String currentVersion() {
        return net.fabricmc.loader.api.FabricLoader.getInstance().getModContainer("bgplus")
                .map(mod -> mod.getMetadata().getVersion().getFriendlyString())
                .orElse("0.0.0");
    }

    /** All notifications, newest first (by version, then date): a copy, as a fetch may rebuild the list meanwhile. */
    public static synchronized java.util.List<Notification> all() { ensure(); return java.util.List.copyOf(MERGED); }

    /** The highest version in the feed, or the installed version if that is higher. */
    public static synchronized String latestVersion() {
        ensure();
        String latest = currentVersion();
        for (Notification n : MERGED) {
            if (compare(n.version, latest) > 0) latest = n.version;
        }
        return latest;
    }

    /** True when the latest published version is newer than what's installed. */
    public static synchronized boolean updateAvailable() {
        // True exactly when some note's version compares above the installed one.
        return compare(currentVersion(), latestVersion()) < 0;
    }

    /** Fetch the server's feed in the background. */
    public static void fetchAsync() {
        ModConfig cfg = ModConfig.get();
        // A skipped fetch leaves any floor from an earlier fetch in place.
        if (!NetGuard.online() || cfg.mapServerUrl == null || cfg.mapServerUrl.isBlank()) return;
        String base = cfg.mapServerUrl.trim();
        IO.submit(() -> fetch(base));
    }

    /** True only when the server set a floor (minVersion non-blank) AND blockBelow is
     *  true AND our installed version is below it. */
    public static boolean essentialUpdateRequired() {
        return blockBelow && !requiredVersion.isBlank()
                && compare(currentVersion(), requiredVersion) < 0;
    }

    /** The floor the server enforces (its minVersion). */
    public static String requiredVersion() { return requiredVersion; }

    /** Disconnect from a server that requires a newer version, with an explanatory
     *  message. Runs once, on the client thread. */
    private static void enforceEssentialGate() {
        // This is a cheap check on the fetch thread. It is repeated on the client thread, where
        // the latch is actually set.
        if (gateEnforced || !essentialUpdateRequired()) return;
        class_310 mc = class_310.method_1551();
        mc.execute(() -> {
            if (gateEnforced) return;
            if (mc.field_1724 != null && cody.bgplus.client.ServerGuard.isAllowed()) {
                class_634 conn = mc.method_1562();
                // Returning before the latch is set lets a later fetch retry the disconnect.
                if (conn == null) return;
                gateEnforced = true;
                class_2561 reason = class_2561.method_43470(
                        "§c§lBlockgame+ update required\n\n§rThis server now requires Blockgame+ §ev"
                        + requiredVersion + "§r or newer.\n§7You're on v" + currentVersion() + ".\n\n"
                        + "§rUpdate on Modrinth or the Discord, then rejoin.");
                conn.method_48296().method_10747(reason);
            }
        });
    }

    private static void fetch(String base) {
        try {
            java.net.HttpURLConnection conn =
                    (java.net.HttpURLConnection) new java.net.URL(base + "/notifications").openConnection();
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(15000);
            // Any non-200 response keeps the previous server notes, cache and floor.
            if (conn.getResponseCode() != 200) { conn.disconnect(); return; }
            String body;
            try (InputStream in = conn.getInputStream()) {
                body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            } finally {
                conn.disconnect();
            }
            JsonObject root = JsonParser.parseString(body).getAsJsonObject();
            java.util.List<Notification> list = root.has("notifications")
                    ? GSON.fromJson(root.get("notifications"),
                        new com.google.gson.reflect.TypeToken<java.util.List<Notification>>() {}.getType())
                    : java.util.List.of();
            // Publish the version floor regardless of whether there are notes.
            requiredVersion = root.has("minVersion") ? root.get("minVersion").getAsString() : "";
            blockBelow = root.has("blockBelow") && root.get("blockBelow").getAsBoolean();
            // Same lock as all() and latestVersion(), so readers never see a half-rebuilt MERGED.
            synchronized (NotificationFeed.class) {
                SERVER.clear();
                if (list != null) for (Notification n : list) if (valid(n)) SERVER.add(n);
                // The whole raw body is cached, but loadCache() reads back only "notifications".
                writeCache(body);
                rebuild();
            }
            LOG.info("news: {} server notes ({} total)", SERVER.size(), MERGED.size());
            enforceEssentialGate();
        } catch (Exception e) {
            LOG.warn("news fetch failed (using bundled/cached): {}", e.toString());
        }
    }

    /** Lazy-init: bundled + cached, merged. */
    private static void ensure() {
        // Set first, so a failed load is never retried. Each loader catches its own errors.
        if (baseLoaded) return;
        baseLoaded = true;
        loadBundled();
        loadCache();
        rebuild();
    }

    /** Merge BUNDLED < CACHED < SERVER by id, then sort newest→oldest. */
    private static void rebuild() {
        // Later layers overwrite earlier ones per id, so a server note replaces a cached or
        // bundled note with the same id.
        BY_ID.clear(); MERGED.clear();
        for (Notification n : BUNDLED) BY_ID.put(n.id, n);
        for (Notification n : CACHED)  BY_ID.put(n.id, n);
        for (Notification n : SERVER)  BY_ID.put(n.id, n);
        MERGED.addAll(BY_ID.values());
        // Newest version first; ties broken by date.
        MERGED.sort(Comparator
                .comparing((Notification n) -> n.version, NotificationFeed::compare)
                .thenComparing(n -> n.date, Comparator.nullsLast(Comparator.naturalOrder()))
                .reversed());
    }

    private static void loadBundled() {
        BUNDLED.clear();
        try (InputStream idxIn = NotificationFeed.class.getResourceAsStream(BASE + "index.json")) {
            if (idxIn == null) return;
            JsonObject idx = JsonParser.parseReader(new InputStreamReader(idxIn, StandardCharsets.UTF_8)).getAsJsonObject();
            JsonArray files = idx.getAsJsonArray("notifications");
            if (files == null) return;
            for (int i = 0; i < files.size(); i++) {
                try (InputStream in = NotificationFeed.class.getResourceAsStream(BASE + files.get(i).getAsString())) {
                    // An index entry with no matching file is skipped. A malformed file throws to
                    // the outer catch, which stops the remaining files but keeps those already
                    // added.
                    if (in == null) continue;
                    Notification n = GSON.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), Notification.class);
                    if (valid(n)) BUNDLED.add(n);
                }
            }
        } catch (Exception e) { LOG.warn("failed to load bundled notifications", e); }
    }

    private static Path cacheFile() {
        return net.fabricmc.loader.api.FabricLoader.getInstance().getGameDir()
                .resolve("bgplus").resolve("notifications-cache.json");
    }

    private static void loadCache() {
        CACHED.clear();
        try {
            Path p = cacheFile();
            if (!Files.isRegularFile(p)) return;
            JsonObject root = JsonParser.parseString(Files.readString(p)).getAsJsonObject();
            java.util.List<Notification> list = root.has("notifications")
                    ? GSON.fromJson(root.get("notifications"),
                        new com.google.gson.reflect.TypeToken<java.util.List<Notification>>() {}.getType())
                    : java.util.List.of();
            if (list != null) for (Notification n : list) if (valid(n)) CACHED.add(n);
        } catch (Exception e) { LOG.warn("failed to read notifications cache", e); }
    }

    private static void writeCache(String json) {
        try {
            Path p = cacheFile();
            Files.createDirectories(p.getParent());
            Files.writeString(p, json);
        } catch (Exception ignored) {}
    }

    /**
     * The id is the merge key, so notes without one are dropped from every layer.
     */
    private static boolean valid(Notification n) { return n != null && n.id != null && !n.id.isBlank(); }

    /** Compares versions field by field (split on '.', '+', '-'), each field taken
     *  as the number formed by its digits; missing fields count as 0. */
    static int compare(String a, String b) {
        // "1.10.0" beats "1.9" since 10 > 9, and "1.2" equals "1.2.0". "1.2.0-beta1" beats "1.2.0"
        // because its extra field is 1 against 0.
        String[] ap = (a == null ? "" : a).split("[.+\\-]");
        String[] bp = (b == null ? "" : b).split("[.+\\-]");
        int n = Math.max(ap.length, bp.length);
        for (int i = 0; i < n; i++) {
            int av = i < ap.length ? digits(ap[i]) : 0;
            int bv = i < bp.length ? digits(bp[i]) : 0;
            if (av != bv) return Integer.compare(av, bv);
        }
        return 0;
    }
    private static int digits(String s) {
        // all digits of a version field joined together, 0 if none or too large
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) if (Character.isDigit(c)) sb.append(c);
        // "rc2" yields 2, and a value too large for int yields 0.
        try { return sb.isEmpty() ? 0 : Integer.parseInt(sb.toString()); } catch (Exception e) { return 0; }
    }
}
