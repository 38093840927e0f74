package cody.bgplus.client.map;

import cody.bgplus.client.NetGuard;
import cody.bgplus.client.config.ModConfig;
import cody.bgplus.client.stats.LootStatsTracker;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_2960;
import net.minecraft.class_310;

/**
 * Map tile textures. Each tile is composited from two sources:
 *   1. the local export ({@code bgplus/map-export/}), drawn on top, and
 *   2. web-served tiles from the configured map server, used as the base.
 * Local "resource" tiles only count if written during the current Myrk cycle.
 * With web tiles off or no server URL set, only local tiles are used.
 */
@Environment(EnvType.CLIENT)
public final class MapTiles {
    public static final int TILE = 512;

    /** Overview levels served by the map-server (/map/overview/<dim>/<L>/rx_rz.png). */
    public static final int MAX_OVERVIEW_LEVEL = 3;

    /** Highest tile level available: the overview levels while web tiles are enabled,
     *  otherwise only level 0. */
    public static int maxLevel() { return webEnabled() ? MAX_OVERVIEW_LEVEL : 0; }

    private MapTiles() {}

    // ---- loading / uploading (composite → registered texture) ----

    @Environment(EnvType.CLIENT)
    private enum State { LOADING, READY, EMPTY }

    private static String key(String dim, int level, int x, int z) {
        // Level 0 keys have no level segment, e.g. "overworld/3_-2" versus "overworld/L2/3_-2".
        return level == 0 ? dim + "/" + x + "_" + z : dim + "/L" + level + "/" + x + "_" + z;
    }

    /** One cache entry. The cache map is mutated only on the render thread; the IO pool
     *  hands results back via {@code pending}. */
    @Environment(EnvType.CLIENT)
    private static final class Tile {
        volatile State state = State.LOADING;
        volatile class_1011 pending;  // fresh composite, uploaded into rl by beginFrame()
        volatile boolean refreshing;   // a reload is in flight (dedupe invalidate() calls)
        volatile boolean disposed;
        class_2960 rl;
    }

    /**
     * Daemon threads so pending tile IO never keeps the JVM alive.
     */
    private static final ExecutorService IO = Executors.newFixedThreadPool(8, r -> {
        Thread t = new Thread(r, "bgplus-maptiles"); t.setDaemon(true); return t;
    });
    private static final Map<String, Map<Long, Integer>> SERVER_INDEX = new ConcurrentHashMap<>();
    private static final int UPLOAD_BUDGET_PER_FRAME = 6;

    /**
     * Packs rx into the high 32 bits and rz into the low 32; the mask keeps a negative rz from
     * sign-extending over rx, e.g. pack(1, -1) = 0x00000001_FFFFFFFF. MapWaypoints packs its cells
     * the same way.
     */
    private static long pack(int rx, int rz) { return ((long) rx << 32) ^ (rz & 0xFFFFFFFFL); }
    // LRU (access order) of composited tiles and their registered textures, trimmed to
    // CACHE_CAP in beginFrame().
    private static final LinkedHashMap<String, Tile> CACHE =
            new LinkedHashMap<>(128, 0.75f, true);
    private static final int CACHE_CAP = 320;

    public static class_2960 get(String dim, int rx, int rz) { return get(dim, 0, rx, rz); }

    /** Texture of a tile, or null while it is loading or when it has no data. The first
     *  request for a tile starts loading it. */
    public static class_2960 get(String dim, int level, int x, int z) {
        String key = key(dim, level, x, z);
        Tile t = CACHE.get(key);
        if (t == null) {
            t = new Tile();
            CACHE.put(key, t);  // creates on the RENDER thread → first caller wins
            Tile ft = t;
            IO.submit(() -> load(dim, level, x, z, ft, false));
            return null;
        }
        // Null while loading or empty. During a refresh the previous texture keeps being returned.
        return t.rl;
    }

    /** Call once per render frame, on the render thread: uploads finished composites into
     *  their registered textures, with a per-frame budget that grows with the pending
     *  backlog, then trims CACHE back to its cap by evicting the least recently used tiles. */
    public static void beginFrame() {
        int backlog = 0;
        for (Tile t : CACHE.values()) if (t.pending != null) backlog++;
        // Adaptive budget: the base rate in steady state, more as the backlog grows.
        int budget = backlog > 72 ? 24 : backlog > 36 ? 12 : UPLOAD_BUDGET_PER_FRAME;
        int uploads = 0;
        for (var e : CACHE.entrySet()) {
            if (e.getValue().pending == null) continue;
            uploadInPlace(e.getKey(), e.getValue());
            // Failed uploads also count against the budget.
            if (++uploads >= budget) break;
        }
        // Access order puts the least recently requested tiles at the head, so iterating from the
        // head evicts the LRU entries first. Disposing them releases their texture, and any load
        // still in flight sees disposed.
        int over = CACHE.size() - CACHE_CAP;
        if (over > 0) {
            var it = CACHE.entrySet().iterator();
            while (it.hasNext() && over-- > 0) { dispose(it.next().getValue()); it.remove(); }
        }
    }

    private static void load(String dim, int level, int rx, int rz, Tile t, boolean refresh) {
        try {
            // The local export exists only at level 0; overview levels come from the web alone.
            byte[] local = level == 0 ? readLocal(dim, rx, rz) : null;
            byte[] web = getWebTile(dim, level, rx, rz);  // no-op unless configured + reachable
            class_1011 img = compose(web, local);
            if (img == null) {
                if (!refresh) t.state = State.EMPTY;  // permanent no-data for this tile
                return;                               // (refresh: keep whatever's uploaded)
            }
            if (t.disposed) { img.close(); return; }  // tile was disposed meanwhile
            t.pending = img;
            // Upload happens on the render thread in beginFrame().
            // dispose() may have run while we were composing; drop the image then.
            synchronized (t) { if (t.disposed && t.pending != null) { t.pending = null; img.close(); } }
        } catch (Throwable e) {
            // Any failure during an initial load counts as no data; a failed refresh keeps the
            // current texture.
            if (!refresh) t.state = State.EMPTY;
        } finally {
            // Clearing this lets a later invalidate() start another reload.
            t.refreshing = false;
        }
    }

    private static byte[] readLocal(String dim, int rx, int rz) {
        try {
            Path p = FabricLoader.getInstance().getGameDir().resolve("bgplus")
                    .resolve("map-export").resolve(dim).resolve("region_" + rx + "_" + rz + ".png");
            if (!Files.isRegularFile(p)) return null;
            // A "resource" tile written before the current Myrk cycle began is stale.
            if ("resource".equals(dim)
                    && Files.getLastModifiedTime(p).toMillis() < LootStatsTracker.currentMyrkCycleStartMs()) return null;
            return Files.readAllBytes(p);
        } catch (Exception e) { return null; }
    }

    /** Composites {@code over} onto {@code base} with SrcOver; either may be null. */
    private static class_1011 compose(byte[] base, byte[] over) throws Exception {
        if (base == null && over == null) return null;
        if (base == null) return class_1011.method_49277(over);
        if (over == null) return class_1011.method_49277(base);
        // The caller owns the returned image. It is closed here only when compositing throws, and
        // the overlay is always closed in finally.
        class_1011 b = class_1011.method_49277(base);
        class_1011 o = null;
        try {
            o = class_1011.method_49277(over);
            if (b.method_4307() != o.method_4307() || b.method_4323() != o.method_4323()) {
                return b; // size mismatch — draw the base alone rather than misalign
            }
            int w = b.method_4307();
            int h = b.method_4323();
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    int op = o.method_61940(x, y);
                    // An unsigned shift gives alpha as 0..255; a signed shift would make opaque
                    // pixels -1.
                    int oa = op >>> 24;
                    // A transparent overlay pixel leaves the base unchanged, and an opaque one
                    // replaces it without blending.
                    if (oa == 0) continue;
                    if (oa == 255) b.method_61941(x, y, op);
                    else b.method_61941(x, y, srcOver(op, b.method_61940(x, y)));
                }
            }
            return b;
        } catch (Throwable e) {
            b.close();
            throw e;
        } finally {
            if (o != null) o.close();
        }
    }

    /** Standard non-premultiplied SrcOver(src over dst), ARGB ints. */
    private static int srcOver(int src, int dst) {
        int sa = src >>> 24, da = dst >>> 24;
        // For example, sa = 128 and da = 255 give 128 + 255*127/255 = 255.
        int outA = sa + da * (255 - sa) / 255;
        // Both inputs are transparent here; returning early avoids dividing by zero below.
        if (outA == 0) return 0;
        int outC = 0;
        for (int shift = 0; shift <= 16; shift += 8) {
            int sc = (src >> shift) & 0xFF, dc = (dst >> shift) & 0xFF;
            // For example, sc = 255, sa = 128, dc = 0 and da = 255 give (32640 + 0) / 255 = 128.
            // The min() clamps rounding overshoot.
            int c = (sc * sa + dc * da * (255 - sa) / 255) / outA;
            outC |= Math.min(255, c) << shift;
        }
        return (outA << 24) | outC;
    }

    // ---- web tiles (map-server) ----

    private static boolean webEnabled() {
        ModConfig c = ModConfig.get();
        return c.mapWebTilesEnabled && c.mapServerUrl != null && !c.mapServerUrl.isBlank()
                && NetGuard.online();
    }

    private static Integer serverMtime(String dim, int level, int rx, int rz) {
        // This key format must match idxKey in refreshServerIndex, or lookups find no index.
        Map<Long, Integer> idx = SERVER_INDEX.get(dim + "#L" + level);
        return idx == null ? null : idx.get(pack(rx, rz));
    }

    private static byte[] getWebTile(String dim, int level, int rx, int rz) {
        if (!webEnabled()) return null;
        Integer mtime = serverMtime(dim, level, rx, rz);
        // Until the index for this dim and level has arrived, no web tile is used. The EMPTY
        // eviction after an index fetch lets such tiles load again.
        if (mtime == null) return null; // server has nothing for this tile
        // The server mtime is part of the file name, so a new server revision misses this cache
        // and is downloaded again.
        Path cache = webCacheDir(dim, level).resolve(rx + "_" + rz + "_" + mtime + ".png");
        try {
            if (Files.isRegularFile(cache)) return Files.readAllBytes(cache);
        } catch (Exception ignored) {}
        byte[] bytes = download(dim, level, rx, rz, mtime);
        if (bytes == null) return null;
        try {
            Files.createDirectories(cache.getParent());
            Files.write(cache, bytes);
            // Drop older mtime revisions of this tile.
            String prefix = rx + "_" + rz + "_";
            try (Stream<Path> s = Files.list(cache.getParent())) {
                for (Path p : (Iterable<Path>) s::iterator) {
                    String n = p.getFileName().toString();
                    if (n.startsWith(prefix) && !p.equals(cache)) {
                        try { Files.deleteIfExists(p); } catch (Exception ignored) {}
                    }
                }
            }
        } catch (Exception ignored) {}
        return bytes;
    }

    /** Per-dim cache dir for downloaded web tiles; overview levels get a subdirectory. */
    private static Path webCacheDir(String dim, int level) {
        Path base = FabricLoader.getInstance().getGameDir().resolve("bgplus")
                .resolve("map-webcache").resolve(dim);
        return level == 0 ? base : base.resolve("overview-L" + level);
    }

    private static byte[] download(String dim, int level, int rx, int rz, int mtime) {
        try {
            String base = ModConfig.get().mapServerUrl.trim();
            String url = base + (level == 0
                    ? "/map/tiles/" + URLEncoder.encode(dim, StandardCharsets.UTF_8)
                    : "/map/overview/" + URLEncoder.encode(dim, StandardCharsets.UTF_8) + "/" + level)
                    + "/" + rx + "_" + rz + ".png?v=" + mtime;
            var conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(15000);
            int code = conn.getResponseCode();
            if (code != 200) { conn.disconnect(); return null; }
            try (var in = conn.getInputStream()) { return in.readAllBytes(); }
            finally { conn.disconnect(); }
        } catch (Exception e) {
            return null;
        }
    }

    /** Fetch the server's tile list (mtime index) for a dim on a background thread. */
    public static void refreshServerIndex(String dim) { refreshServerIndex(dim, 0); }

    private static final Map<String, Long> LAST_INDEX_FETCH = new ConcurrentHashMap<>();
    private static final long INDEX_TTL_MS = 12_000L;

    public static void refreshServerIndex(String dim, int level) {
        if (dim == null || dim.isEmpty() || !webEnabled()) return;
        String idxKey = dim + "#L" + level;
        long now = System.currentTimeMillis();
        Long last = LAST_INDEX_FETCH.get(idxKey);
        if (last != null && now - last < INDEX_TTL_MS) return;
        // The timestamp is stored before the fetch. Repeat calls within the TTL are skipped even
        // if this fetch later fails, and a failed fetch is retried only after 12 s.
        LAST_INDEX_FETCH.put(idxKey, now);
        IO.submit(() -> {
            Map<Long, Integer> idx = fetchIndex(dim, level);
            // A failed or malformed fetch keeps the previous index instead of clearing it.
            if (idx == null) return;
            // EMPTY tiles never hold a registered texture, because EMPTY is only set while rl is
            // null. So they can be removed without dispose(). The removal is posted to the render
            // thread because CACHE is not thread-safe.
            SERVER_INDEX.put(idxKey, idx);
            // New tiles can be available now — evict EMPTY entries so they reload.
            class_310.method_1551().execute(() ->
                    CACHE.entrySet().removeIf(e -> e.getValue().state == State.EMPTY));
        });
    }

    private static Map<Long, Integer> fetchIndex(String dim, int level) {
        try {
            String base = ModConfig.get().mapServerUrl.trim();
            String url = base + (level == 0
                    ? "/map/list?dim="
                    : "/map/overview_list?level=" + level + "&dim=")
                    + URLEncoder.encode(dim, StandardCharsets.UTF_8);
            var conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(15000);
            if (conn.getResponseCode() != 200) { conn.disconnect(); return null; }
            String body;
            try (var in = conn.getInputStream()) {
                body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            } finally { conn.disconnect(); }
            // The body must be {"tiles":[[rx,rz,mtime],...]}. Any other shape throws and yields
            // null.
            JsonObject root = JsonParser.parseString(body).getAsJsonObject();
            JsonArray tiles = root.getAsJsonArray("tiles");
            Map<Long, Integer> map = new HashMap<>();
            for (int i = 0; i < tiles.size(); i++) {
                JsonArray a = tiles.get(i).getAsJsonArray();
                // If coordinates repeat, the last entry wins.
                map.put(pack(a.get(0).getAsInt(), a.get(1).getAsInt()), a.get(2).getAsInt());
            }
            return map;
        } catch (Exception e) {
            return null;
        }
    }

    /** Render thread: registers a fresh composite under the tile's identifier, releasing
     *  the texture previously registered there. */
    private static void uploadInPlace(String key, Tile t) {
        class_1011 img = t.pending;
        if (img == null) return;
        try {
            class_1043 tex = new class_1043(img);
            class_2960 rl = class_2960.method_60655("bgplus", "maptile/" + sanitize(key));
            // The new texture is registered under the same identifier, so the old one is released
            // first; releasing afterwards would destroy the fresh upload.
            if (t.rl != null) {
                // Release the previously registered texture.
                try { class_310.method_1551().method_1531().method_4615(t.rl); }
                catch (Exception ignored) {}
            }
            class_310.method_1551().method_1531().method_4616(rl, tex);
            t.rl = rl;
            t.pending = null;
            t.state = State.READY;
        } catch (Throwable e) {
            t.pending = null;
            if (t.rl == null) t.state = State.EMPTY;  // keep last-good uploaded layer if any
            // On failure this method still owns the image, so it closes it here; on success the
            // image stays with the texture.
            try { img.close(); } catch (Exception ignored) {}
        }
    }

    /** Reloads a level-0 tile whose data changed. An uploaded tile stays drawn while the
     *  reload is in flight; a tile with nothing uploaded yet is dropped so it loads fresh
     *  when next requested. Render-thread only. */
    public static void invalidate(String dim, int rx, int rz) {
        String key = key(dim, 0, rx, rz);
        Tile t = CACHE.get(key);
        if (t == null) return; // never fetched → will load fresh when first seen
        if (t.rl != null) {
            if (t.refreshing) return; // reload already in flight
            t.refreshing = true;
            if (t.pending != null) { t.pending.close(); t.pending = null; } // stale, not yet uploaded: the reload replaces it
            IO.submit(() -> load(dim, 0, rx, rz, t, true));
        } else {
            CACHE.remove(key); dispose(t); // nothing uploaded yet → just reload
        }
    }

    private static void dispose(Tile t) {
        // This is set before the pending check, so a load() that finishes later closes its own
        // image instead of leaving it pending.
        t.disposed = true;
        if (t.rl != null) {
            // Drop the registered texture.
            try { class_310.method_1551().method_1531().method_4615(t.rl); }
            catch (Exception ignored) {}
        }
        synchronized (t) { // load() may be dropping the same image on its thread
            if (t.pending != null) { // composed but never uploaded
                try { t.pending.close(); } catch (Exception ignored) {}
                t.pending = null;
            }
        }
    }

    private static String sanitize(String s) {
        // For example, "overworld/L2/3_-2" becomes "overworld/l2/3_-2"; any other character turns
        // into "_".
        return s.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_/.-]", "_");
    }
}
