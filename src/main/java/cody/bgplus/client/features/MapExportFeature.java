package cody.bgplus.client.features;

import cody.bgplus.BlockgamePlus;
import cody.bgplus.client.ServerGuard;
import cody.bgplus.client.config.ModConfig;
import cody.bgplus.client.map.MapTiles;
import cody.bgplus.client.stats.LootStatsTracker;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_239;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_2818;
import net.minecraft.class_2902;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3486;
import net.minecraft.class_3610;
import net.minecraft.class_3620;
import net.minecraft.class_3965;
import net.minecraft.class_7923;

/**
 * Top-down map exporter — paints region tiles from chunks the player has
 * actually loaded; unexplored ground is left blank.
 *
 * Tiles are 512×512 PNGs covering 32×32 chunks, written to
 * &lt;game dir&gt;/bgplus/map-export/&lt;dimension&gt;/region_&lt;rx&gt;_&lt;rz&gt;.png.
 * Colors come from the averaged block texture with a MapColor fallback,
 * a water tint for see-through water, and a height-based shade.
 */
@Environment(EnvType.CLIENT)
public final class MapExportFeature {

    /**
     * A tile is 512×512 pixels at one pixel per block, so it spans 32 chunks on each axis (512 /
     * 16).
     */
    private static final int REGION = 512;          // pixels per tile side
    private static final int RCHUNKS = REGION / 16; // 32 chunks per tile axis
    private static final long THROTTLE_MS = 500;
    /**
     * A tile can sit dirty for up to this long. Eviction, a dimension change and disconnect also
     * flush it earlier.
     */
    private static final long FLUSH_MS = 10_000;    // write dirty tiles to disk + upload every 10s

    // Upper bound on chunks captured per capture cycle.
    private static final int MAX_CHUNKS_PER_CYCLE = 12;
    /**
     * Once the cache holds more than this many tiles, the least recently used one is flushed and
     * dropped (see canvases).
     */
    private static final int CANVAS_CACHE = 16;     // open tiles held in memory

    // Fixed colors for a few blocks; the ignore set is skipped over when
    // looking for the surface block.
    private static final Map<String, Integer> OVERRIDE_IDS = new HashMap<>();
    private static final Set<String> IGNORE_IDS = new HashSet<>();

    static {
        OVERRIDE_IDS.put("minecraft:mycelium", 0x6E5F70);
        OVERRIDE_IDS.put("minecraft:brown_mushroom_block", 0x8A6A44);
        OVERRIDE_IDS.put("minecraft:red_mushroom_block", 0xBE3B2F);
        OVERRIDE_IDS.put("minecraft:mushroom_stem", 0xCBC6B8);
        IGNORE_IDS.add("minecraft:brown_mushroom");
        IGNORE_IDS.add("minecraft:red_mushroom");
        IGNORE_IDS.add("minecraft:short_grass");
        IGNORE_IDS.add("minecraft:tall_grass");
        IGNORE_IDS.add("minecraft:fern");
        IGNORE_IDS.add("minecraft:large_fern");
    }

    /** In-memory state for one open tile. */
    @Environment(EnvType.CLIENT)
    private static final class Canvas {
        final int rx, rz;
        final BufferedImage img;
        /**
         * The row-major index is pz * REGION + px. For example, pixel (3, 2) is at index 2 * 512 +
         * 3 = 1027.
         */
        final int[] height = new int[REGION * REGION]; // Y of topmost surface; Integer.MIN_VALUE = unexplored
        boolean dirty = false;

        Canvas(int rx, int rz, BufferedImage img) {
            this.rx = rx; this.rz = rz; this.img = img;
            Arrays.fill(height, Integer.MIN_VALUE);
        }
    }

    private final BlockColorSampler sampler = new BlockColorSampler();
    private Map<class_2248, Integer> overrides;
    private Set<class_2248> ignore;
    private Set<class_2248> glass;
    private long lastCaptureMs = 0;
    private long lastFlushMs = 0;
    private String dimPath = "";            // current tile namespace (dimension path)

    /**
     * Per-chunk freshness: when each chunk was last captured. Chunks within
     * NEAR_RING (Chebyshev distance) of the player are recaptured after
     * RECAPTURE_NEAR_MS, farther ones after RECAPTURE_FAR_MS.
     */
    private final HashMap<Long, Long> seenChunks = new HashMap<>(); // packed chunk key → last scan ms
    private static final int NEAR_RING = 2;
    private static final long RECAPTURE_NEAR_MS = 10_000;
    private static final long RECAPTURE_FAR_MS = 60_000;

    /**
     * With access order set to true, get() and put() move an entry to the tail, so the eldest
     * entry is the least recently used tile. Its pixels are written to disk before it is evicted,
     * so nothing painted is lost.
     */
    private final LinkedHashMap<Long, Canvas> canvases = new LinkedHashMap<>(17, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<Long, Canvas> e) {
            if (size() > CANVAS_CACHE) {
                flush(e.getValue()); // persist before evicting
                return true;
            }
            return false;
        }
    };

    private static MapExportFeature INSTANCE;
    private static final BlockColorSampler DEBUG_SAMPLER = new BlockColorSampler();

    public void register() {
        INSTANCE = this;
        // Flush before clearing, or dirty pixels would be lost. Resetting dimPath makes the next
        // capture treat the world as a new dimension.
        ClientPlayConnectionEvents.DISCONNECT.register((h, c) -> {
            flushAll();
            canvases.clear();
            seenChunks.clear();
            dimPath = "";
        });
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            if (client.field_1724 == null || client.field_1687 == null) return;
            if (!ServerGuard.isAllowed()) return;
            if (!ModConfig.get().mapCaptureEnabled) return;
            long now = System.currentTimeMillis();
            // Clamps the configured interval to 100..2000 ms. For example, 50 becomes 100 and 5000
            // becomes 2000.
            long throttle = Math.max(100, Math.min(2000, ModConfig.get().mapCaptureIntervalMs));
            if (now - lastCaptureMs >= throttle) {
                lastCaptureMs = now;
                // A capture failure is logged and swallowed, so the tick handler stays registered
                // and the flush below still runs.
                try {
                    captureNearby(client);
                } catch (Throwable t) {
                    BlockgamePlus.LOGGER.warn("[Blockgame+] map capture: {}", t.toString());
                }
            }
            if (now - lastFlushMs >= FLUSH_MS) {
                lastFlushMs = now;
                flushAll();
            }
        });
    }

    private void captureNearby(class_310 mc) {
        ensureResolved();
        // Namespace tiles by dimension; flush before switching so the old
        // dimension's dirty tiles never get written into the new namespace.
        String dp = mc.field_1687.method_27983().method_29177().method_12832();
        // All state is per dimension. Chunk stamps and open tiles from the old dimension must not
        // carry over.
        if (!dp.equals(dimPath)) {
            flushAll();
            canvases.clear();
            seenChunks.clear();
            dimPath = dp;
        }

        int pcx = mc.field_1724.method_24515().method_10263() >> 4;
        int pcz = mc.field_1724.method_24515().method_10260() >> 4;
        // The radius is the client's view distance clamped to 2..12, so it always covers the near
        // ring.
        int r = Math.max(NEAR_RING, Math.min(12, mc.field_1690.method_38521()));
        int done = 0;
        long now = System.currentTimeMillis();
        // Rings 0..r so the nearest chunks always claim the per-cycle budget first.
        for (int ring = 0; ring <= r && done < MAX_CHUNKS_PER_CYCLE; ring++) {
            long maxAge = ring <= NEAR_RING ? RECAPTURE_NEAR_MS : RECAPTURE_FAR_MS;
            for (int dx = -ring; dx <= ring && done < MAX_CHUNKS_PER_CYCLE; dx++) {
                for (int dz = -ring; dz <= ring && done < MAX_CHUNKS_PER_CYCLE; dz++) {
                    // Ring k has 8k chunks on its edge (ring 0 is one chunk). Walking rings
                    // outward spends the 12-chunk budget on the nearest stale chunks first.
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != ring) continue; // ring perimeter only
                    int cx = pcx + dx, cz = pcz + dz;
                    // Packs cx into the high 32 bits and cz into the low 32 bits. & binds tighter
                    // than ^, so the mask applies to cz only, which stops sign extension of a
                    // negative cz. For example, (1, -1) packs to 0x00000001FFFFFFFF.
                    long ck = ((long) cx << 32) ^ (long) cz & 0xFFFFFFFFL;
                    Long at = seenChunks.get(ck);
                    if (at != null && now - at < maxAge) continue; // still fresh
                    if (mc.field_1687.method_2935().method_12123(cx, cz)
                            && captureChunk(mc, cx, cz)) {
                        // Stamp only when something was painted, so an empty chunk
                        // is retried next cycle.
                        seenChunks.put(ck, now);
                        done++;
                    }
                }
            }
        }
    }

    /** @return true if the chunk painted real terrain (a fully-empty chunk reports false so a later
     *  cycle retries it once block data has streamed in). */
    private boolean captureChunk(class_310 mc, int cx, int cz) {
        class_2818 chunk = mc.field_1687.method_8497(cx, cz);
        // floorDiv keeps negative chunks in the right tile. Chunk -1 maps to tile -1, not 0.
        // Chunks 0..31 map to tile 0.
        int rx = Math.floorDiv(cx, RCHUNKS), rz = Math.floorDiv(cz, RCHUNKS);
        Canvas canvas = canvasFor(rx, rz);
        class_2338.class_2339 pos = new class_2338.class_2339();
        boolean wrote = false;

        for (int bx = 0; bx < 16; bx++) {
            for (int bz = 0; bz < 16; bz++) {
                int wx = (cx * 16) + bx, wz = (cz * 16) + bz;
                int minY = mc.field_1687.method_31607();
                // Topmost surface, then drop through air and ignored ground
                // cover (grass, ferns, mushrooms).
                int y = chunk.method_12005(class_2902.class_2903.field_13202, bx, bz);
                class_2680 st = chunk.method_8320(pos.method_10103(wx, y, wz));
                int guard = 0;
                // At most 16 levels are skipped. If the loop stops on air, the pixel is left
                // unpainted.
                while (y > minY && guard++ < 16
                        && (st.method_26215() || ignore.contains(st.method_26204()))) {
                    y--;
                    st = chunk.method_8320(pos.method_10103(wx, y, wz));
                }
                // The pixel and its height entry keep their previous values, so earlier
                // exploration is not erased.
                if (st.method_26215()) continue; // nothing to paint — leave the pixel untouched

                // See-through water: keep dropping through water (and glass)
                // until real ground appears; the water levels passed feed
                // the water tint below.
                int waterCover = 0;
                if (ModConfig.get().mapSeeThroughWater) {
                    int waterGuard = 0;
                    // Descends through at most 48 water or glass levels. Only water levels add to
                    // waterCover; glass is passed without tint.
                    while (y > minY && waterGuard++ < 48) {
                        class_3610 fs = st.method_26227();
                        boolean isWater = !fs.method_15769() && fs.method_15767(class_3486.field_15517);
                        boolean isGlass = glass.contains(st.method_26204());
                        if (!isWater && !isGlass) break;
                        if (isWater) waterCover++;
                        y--;
                        st = chunk.method_8320(pos.method_10103(wx, y, wz));
                        // Submerged grass again — same cut as the dry-land surface search.
                        int solidGuard = 0;
                        while (y > minY && solidGuard++ < 8
                                && (st.method_26215() || ignore.contains(st.method_26204()))) {
                            y--;
                            st = chunk.method_8320(pos.method_10103(wx, y, wz));
                        }
                    }
                    // Reached minY or used up the guard while still in air, so nothing is drawn.
                    if (st.method_26215()) continue; // no floor in range
                }

                // World-to-tile offset. For example, wx = -1 in tile rx = -1 gives px = -1 + 512 =
                // 511.
                int px = wx - (canvas.rx * REGION), pz = wz - (canvas.rz * REGION);
                int idx = (pz * REGION) + px;

                // Height-based shade vs the neighbor to the north; fluids keep
                // the normal tone. wx>>4 (not bx+cx*16): negative coords need
                // the floor shift.
                class_3620.class_6594 shade;
                // A block that carries fluid gets the neutral factor, 220.
                if (!st.method_26227().method_15769()) {
                    shade = class_3620.class_6594.field_34760;
                } else if (mc.field_1687.method_2935().method_12123(wx >> 4, (wz - 1) >> 4)) {
                    int curH = mc.field_1687.method_8624(class_2902.class_2903.field_13202, wx, wz);
                    int northH = mc.field_1687.method_8624(class_2902.class_2903.field_13202, wx, wz - 1);
                    int dh = curH - northH;
                    // Higher than the north neighbour uses factor 255. Lower uses 180. Level uses
                    // 220.
                    shade = dh > 0 ? class_3620.class_6594.field_34761
                            : (dh < 0 ? class_3620.class_6594.field_34759 : class_3620.class_6594.field_34760);
                } else {
                    shade = class_3620.class_6594.field_34760;
                }

                Integer ov = overrides.get(st.method_26204());
                int argb;
                if (ov != null) {
                    // Override colors still get the height shade, so those blocks keep the relief
                    // cue.
                    argb = MapExportFeature.shade(ov, shade);
                } else {
                    // Averaged block texture when enabled; otherwise (or when
                    // the sampler has nothing) fall to the MapColor.
                    int sampled = ModConfig.get().mapTextureColors ? sampler.colorFor(st, mc.field_1687, pos) : 0;
                    // A sample of exactly 0 is treated as "no sample", so it falls through to the
                    // map color.
                    if (sampled != 0) {
                        argb = MapExportFeature.shade(sampled, shade);
                    } else {
                        class_3620 col;
                        try {
                            col = st.method_26205(mc.field_1687, pos);
                        } catch (Exception e) {
                            // If the map-color lookup throws, only this column is skipped.
                            continue;
                        }
                        // NONE = don't paint (leave the pixel & height untouched)
                        // rather than overwrite with NONE's id-0 black.
                        if (col == class_3620.field_16008) continue;
                        argb = col.method_15820(shade);
                    }
                }

                // Water tint grows with the number of water levels passed, capped at 0.75.
                if (waterCover > 0) {
                    // With one water level the alpha is 0.40, with four it is 0.55, and from eight
                    // levels on it stays at 0.75.
                    double alpha = Math.min(0.75, 0.35 + (0.05 * waterCover));
                    argb = blendOver(argb, BlockColorSampler.waterColor(mc.field_1687, pos), alpha);
                }

                // Only touch the image (and mark dirty) when the color actually changed.
                if (canvas.img.getRGB(px, pz) != argb) {
                    canvas.img.setRGB(px, pz, argb);
                    canvas.dirty = true;
                }
                canvas.height[idx] = y;
                wrote = true;
            }
        }
        return wrote;
    }

    private Canvas canvasFor(int rx, int rz) {
        long key = ((long) rx << 32) ^ (long) rz & 0xFFFFFFFFL;
        Canvas c = canvases.get(key);
        if (c != null) return c;
        // Continue an existing tile on disk (exploration accumulates).
        // In the resource dimension, a tile last written before the current
        // Myrk cycle started is stale: delete it so it rebuilds fresh.
        BufferedImage img = null;
        File f = tileFile(rx, rz);
        // The stale check only runs for the dimension path "resource". Other dimensions always
        // resume from disk.
        boolean stale = "resource".equals(dimPath) && f.isFile()
                && f.lastModified() < LootStatsTracker.currentMyrkCycleStartMs();
        if (stale) {
            try { Files.deleteIfExists(f.toPath()); } catch (Exception ignored) {}
        } else if (f.isFile()) {
            try { img = ImageIO.read(f); } catch (Exception ignored) {}
        }
        // An unreadable image, a missing file, or a file of the wrong size starts a blank tile.
        // The next flush overwrites the file.
        if (img == null || img.getWidth() != REGION || img.getHeight() != REGION) {
            img = new BufferedImage(REGION, REGION, BufferedImage.TYPE_INT_ARGB);
        } else if (img.getType() != BufferedImage.TYPE_INT_ARGB) {
            BufferedImage norm = new BufferedImage(REGION, REGION, BufferedImage.TYPE_INT_ARGB);
            norm.getGraphics().drawImage(img, 0, 0, null);
            img = norm;
        }
        c = new Canvas(rx, rz, img);
        canvases.put(key, c);
        return c;
    }

    private File tileFile(int rx, int rz) {
        return outDir().resolve("region_" + rx + "_" + rz + ".png").toFile();
    }

    /** The per-dimension directory canvases persist to — shared by flush/resume. */
    private Path outDir() {
        return FabricLoader.getInstance().getGameDir()
                .resolve("bgplus").resolve("map-export")
                .resolve(dimPath.isEmpty() ? "unknown" : dimPath);
    }

    /** Write a tile to disk if dirty, then hand the same PNG bytes to the community
     *  uploader when upload is enabled and a token and server URL are set. */
    private void flush(Canvas c) {
        // A clean tile is skipped, so eviction and flushAll only cost I/O for changed tiles.
        if (c == null || !c.dirty) return;
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ImageIO.write(c.img, "png", bos);
            byte[] bytes = bos.toByteArray();
            Files.createDirectories(outDir());
            Files.write(tileFile(c.rx, c.rz).toPath(), bytes);
            // The tile is marked clean only after the write succeeds. A failed write keeps it
            // dirty, and the next flush retries it.
            c.dirty = false;
            // Let the map view reload this tile.
            MapTiles.invalidate(dimPath, c.rx, c.rz);
            ModConfig cf = ModConfig.get();
            // The bytes uploaded are the same ones just written to disk.
            if (cf.mapUploadEnabled && !cf.communityToken.isBlank() && !cf.mapServerUrl.isBlank()) {
                MapUploadClient.upload(cf.mapServerUrl, cf.communityToken, dimPath, c.rx, c.rz, bytes);
            }
        } catch (Exception e) {
            BlockgamePlus.LOGGER.warn("[Blockgame+] tile flush failed: {}", e.getMessage());
        }
    }

    private void flushAll() {
        for (Canvas c : canvases.values()) flush(c);
    }

    private void ensureResolved() {
        // Runs once, when the first capture needs it. A non-null overrides map means all three
        // sets are built. Ids not found in the registry are simply left out.
        if (overrides != null) return;
        overrides = new HashMap<>();
        ignore = new HashSet<>();
        glass = new HashSet<>();
        for (Map.Entry<String, Integer> en : OVERRIDE_IDS.entrySet()) {
            class_2248 b = blockOf(en.getKey());
            if (b != null) overrides.put(b, en.getValue());
        }
        for (String id : IGNORE_IDS) {
            class_2248 b = blockOf(id);
            if (b != null) ignore.add(b);
        }
        // Every block with "glass" in its id counts as see-through.
        for (class_2248 b : class_7923.field_41175) {
            class_2960 key = class_7923.field_41175.method_10221(b);
            if (key != null && key.method_12832().contains("glass")) {
                glass.add(b);
            }
        }
    }

    /** Source-over of a constant tint at `alpha` over the base color's RGB
     *  (result stays opaque). */
    private static int blendOver(int baseArgb, int tintRgb, double alpha) {
        int br = (baseArgb >> 16) & 0xFF, bg = (baseArgb >> 8) & 0xFF, bb = baseArgb & 0xFF;
        int tr = (tintRgb >> 16) & 0xFF, tg = (tintRgb >> 8) & 0xFF, tb = tintRgb & 0xFF;
        // Linear mix per channel, truncated. For example, base red 200 with tint red 0 at alpha
        // 0.4 gives 0 * 0.4 + 200 * 0.6 = 120.
        int r = (int) (tr * alpha + br * (1.0 - alpha));
        int g = (int) (tg * alpha + bg * (1.0 - alpha));
        int b = (int) (tb * alpha + bb * (1.0 - alpha));
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }

    private static class_2248 blockOf(String id) {
        try {
            class_2960 rl = class_2960.method_60654(id);
            // Returns null when the id does not parse or is not registered, so callers skip
            // unknown ids.
            return class_7923.field_41175.method_10250(rl) ? class_7923.field_41175.method_63535(rl) : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** Terrain shading by brightness level (height cue). */
    private static int shade(int rgb, class_3620.class_6594 s) {
        int factor = switch (s) {
            case field_34762 -> 135;
            case field_34759 -> 180;
            case field_34761 -> 255;
            default -> 220;
        };
        // Scales each channel by factor / 255 with integer division. For example, 200 * 220 / 255
        // = 172. Alpha is forced opaque.
        int r = ((rgb >> 16) & 0xFF) * factor / 255;
        int g = ((rgb >> 8) & 0xFF) * factor / 255;
        int b = (rgb & 0xFF) * factor / 255;
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }

    /** Wipe the current dimension's local tile PNGs so they rebuild fresh.
     *  Returns the deleted count, or -1 if capture isn't live or the reset failed. */
    public static int resetLocalTiles() {
        return INSTANCE == null ? -1 : INSTANCE.doReset();
    }

    private int doReset() {
        // Open tiles are dropped without flushing, so pending pixels are not written back over the
        // reset. Clearing the stamps makes every nearby chunk eligible again.
        canvases.clear();
        seenChunks.clear();
        int deleted = 0;
        try {
            Path dir = outDir();
            if (Files.isDirectory(dir)) {
                try (Stream<Path> s = Files.list(dir)) {
                    for (Path p : (Iterable<Path>) s::iterator) {
                        if (p.getFileName().toString().endsWith(".png")) {
                            // A file that cannot be deleted is skipped and not counted. Only
                            // listing the directory can fail the whole reset.
                            try { Files.deleteIfExists(p); deleted++; } catch (Exception ignored) {}
                        }
                    }
                }
            }
        } catch (Exception e) {
            BlockgamePlus.LOGGER.warn("[Blockgame+] map reset failed: {}", e.getMessage());
            return -1;
        }
        return deleted;
    }

    /** Reports what color the exporter would draw for the block being looked at. */
    public static void status(class_310 mc) {
        if (mc.field_1724 == null || mc.field_1687 == null) return;
        class_239 hit = mc.field_1724.method_5745(20.0, 0.0F, false);
        if (!(hit instanceof class_3965 bhr) || hit.method_17783() != class_239.class_240.field_1332) { // a miss is a block hit too
            mc.field_1724.method_7353(
                    class_2561.method_43470("\u00a7e[Blockgame+] Look directly at a block, then press, to inspect its map color."),
                    false);
            return;
        }
        class_2338 bp = bhr.method_17777();
        class_2680 st = mc.field_1687.method_8320(bp);
        String id = class_7923.field_41175.method_10221(st.method_26204()).toString();
        ModConfig cfg = ModConfig.get();
        // Looks up OVERRIDE_IDS by string id, so this works before ensureResolved has run. The
        // color shown here is unshaded, while the map applies the height shade.
        Integer ov = OVERRIDE_IDS.get(id);
        int rgb; String src;
        if (ov != null) { rgb = ov; src = "override"; }
        else {
            // Uses its own sampler instance, so this works even when INSTANCE is null.
            int sampled = cfg.mapTextureColors ? DEBUG_SAMPLER.colorFor(st, mc.field_1687, bp) : 0;
            if (sampled != 0) { rgb = sampled; src = "texture"; }
            else {
                class_3620 col; try { col = st.method_26205(mc.field_1687, bp); } catch (Exception e) { col = class_3620.field_16008; }
                rgb = col == class_3620.field_16008 ? 0 : (col.method_15820(class_3620.class_6594.field_34760) & 0xFFFFFF);
                src = "MapColor #" + (col == class_3620.field_16008 ? "NONE" : col.field_16021);
            }
        }
        // Raw MapColor too, for comparison with what the map draws.
        class_3620 raw; try { raw = st.method_26205(mc.field_1687, bp); } catch (Exception e) { raw = class_3620.field_16008; }
        String rawHex = (raw == class_3620.field_16008) ? "NONE"
                : String.format("#%06X", raw.method_15820(class_3620.class_6594.field_34760) & 0xFFFFFF);
        String hex = String.format("#%06X", rgb & 0xFFFFFF);
        mc.field_1724.method_7353(
                class_2561.method_43470("\u00a7e[Blockgame+] \u00a7f" + id + "\n\u00a77map draws \u00a7f" + hex + " \u00a77(" + src + ")  \u00b7  raw MapColor \u00a7f" + rawHex),
                false);
        BlockgamePlus.LOGGER.info("[Blockgame+] map color: {} -> {} ({}), rawMapColor {}", id, hex, src, rawHex);
    }
}
