/*
 * Three hooks are registered together. A client tick handles entering Myrk, the explored check and
 * the periodic scan. A world-render hook projects the active beacon into window pixels. A HUD hook
 * draws the toast and, using that projection, the beacon marker. All hooks and the public queries
 * share one lazily loaded detection list, and the per-cycle view of it is chosen by each
 * detection's foundMs. Every change is written back to the JSON file and followed by a map
 * refresh. Signatures are read once, on the first scan.
 */
package cody.bgplus.client.features;

import cody.bgplus.BlockgamePlus;
import cody.bgplus.client.ServerGuard;
import cody.bgplus.client.community.CommunityClient;
import cody.bgplus.client.config.ModConfig;
import cody.bgplus.client.gui.HudLayoutScreen;
import cody.bgplus.client.map.MapWaypoints;
import cody.bgplus.client.stats.LootStatsTracker;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4184;
import net.minecraft.class_7833;
import net.minecraft.class_7923;

import org.joml.Matrix4f;
import org.joml.Vector4f;

/**
 * Structure scanner for the Myrk ("resource") world. Every two seconds it counts the blocks
 * around the player that the bundled signatures look for ({@code assets/bgplus/structures.json}:
 * a structure name plus, per block id, how many of it a whole structure shows). A structure whose
 * matched share reaches structureScanThreshold % is recorded at the middle of its matched blocks;
 * signatures marked {@code portal} (Ruined Portal) only with structurePortalDetect.
 * <p>
 * Detections are kept per Myrk cycle in {@code bgplus/structure-scans.json}, drawn on the map,
 * relabel the booty cluster beside them, are shared with the community, and become "explored"
 * once you walk up to them. A find - and entering Myrk with a structure already mapped - fires
 * the cue: a sound (structureCueSound), an in-world beacon (structureCueBeacon) and a
 * "… found to the …!" toast by the booty widget (structureCueToast).
 */
@Environment(EnvType.CLIENT)
public class StructurePrintFeature {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String FILE = "bgplus/structure-scans.json";
    private static final String SIGNATURES = "/assets/bgplus/structures.json";
    /**
     * The scan box is 33 × 21 × 33 = 22,869 block reads around the player, repeated every 40
     * ticks.
     */
    private static final int SCAN_R = 16, SCAN_DY = 10, SCAN_TICKS = 40;
    /**
     * In XZ blocks: the same name within 48 counts as an already recorded find; within 12 marks a
     * detection explored; 24 is the radius passed to the booty cluster relabel; 256 is the reach
     * of the entry cue.
     */
    private static final int SAME_DIST = 48, EXPLORED_DIST = 12, CLUSTER_DIST = 24, SPAWN_CUE_DIST = 256;
    private static final long TOAST_MS = 5000;
    /**
     * Index 0 is north, going clockwise in 45° steps; cue rounds its bearing to one of these
     * eight.
     */
    private static final String[] DIRS = { "north", "north-east", "east", "south-east",
            "south", "south-west", "west", "north-west" };

    /** A detected structure as the map shows it. */
    @Environment(EnvType.CLIENT)
    public record MapPoint(String name, int x, int y, int z, boolean explored) {}

    /** One saved detection. */
    @Environment(EnvType.CLIENT)
    private static class Detection {
        String name;
        int x, y, z;
        boolean explored;
        /**
         * Epoch ms of the find; current() compares it with the Myrk cycle start to decide which
         * cycle the detection belongs to.
         */
        long foundMs;
    }

    /** One bundled structure signature. */
    @Environment(EnvType.CLIENT)
    private static class Signature {
        String name;
        boolean portal;
        /**
         * Block id to the count a whole structure shows; scan resolves each id through the block
         * registry.
         */
        Map<String, Integer> blocks = new HashMap<>();
    }

    @Environment(EnvType.CLIENT)
    private static class SignatureFile {
        List<Signature> structures = new ArrayList<>();
    }

    /**
     * Both stay null until first use: all() loads detections from the file, and loadSignatures
     * loads signatures from the bundled resource.
     */
    private static List<Detection> detections;
    private static List<Signature> signatures;

    private static Detection beacon;
    private static long beaconUntil = 0;
    /**
     * Set only by the world-render hook for the current frame; false whenever there is no active
     * beacon or the point is behind the camera.
     */
    private static boolean beaconOnScreen = false;
    private static float beaconSX, beaconSY;
    private static String toast;
    private static long toastUntil = 0;

    private int ticks = 0;
    /**
     * Lets onTick spot the tick on which the player enters Myrk, so the entry cue fires once per
     * visit.
     */
    private boolean wasInMyrk = false;

    public void register() {
        ClientTickEvents.END_CLIENT_TICK.register(this::onTick);
        WorldRenderEvents.END.register(ctx -> {
            // Cleared every frame before any early return, so the HUD never draws a projection
            // left over from an earlier frame.
            beaconOnScreen = false;
            class_310 mc = class_310.method_1551();
            if (beacon == null || System.currentTimeMillis() > beaconUntil || mc.field_1687 == null) return;
            class_4184 cam = ctx.camera();
            class_243 camPos = cam.method_19326();
            // A rotation-only view matrix built from two camera angles (the second offset by
            // 180°). Translation is applied by hand on the next line, by subtracting the camera
            // position from the target point.
            Matrix4f view = new Matrix4f()
                    .rotate(class_7833.field_40714.rotationDegrees(cam.method_19329()))
                    .rotate(class_7833.field_40716.rotationDegrees(cam.method_19330() + 180.0f));
            // The target is the block's centre in X and Z and one block above its y, relative to
            // the camera, with w = 1 so the point takes part in projection.
            Vector4f p = new Vector4f((float) (beacon.x + 0.5 - camPos.field_1352),
                    (float) (beacon.y + 1.0 - camPos.field_1351), (float) (beacon.z + 0.5 - camPos.field_1350), 1f);
            // The projection matrix is copied so the render context's own matrix is not changed by
            // mul; the result is in clip space.
            new Matrix4f(ctx.projectionMatrix()).mul(view).transform(p);
            // A non-positive w means the point is behind the camera; dividing by it would mirror
            // the beacon onto the screen.
            if (p.w <= 0f) return;
            // Maps normalised −1..1 to 0..width pixels, with y flipped so it grows downward; for
            // example, p.x/p.w = 0 lands at half the width. renderHud later divides these values
            // by the GUI scale.
            beaconSX = (p.x / p.w * 0.5f + 0.5f) * mc.method_22683().method_4489();
            beaconSY = (1f - (p.y / p.w * 0.5f + 0.5f)) * mc.method_22683().method_4506();
            beaconOnScreen = true;
        });
        HudRenderCallback.EVENT.register((g, delta) -> renderHud(g));
    }

    private void onTick(class_310 mc) {
        // Anything other than a world whose dimension path is "resource" on an allowed server
        // counts as outside Myrk; resetting wasInMyrk makes the next entry cue again.
        if (mc.field_1724 == null || mc.field_1687 == null || !ServerGuard.isAllowed()
                || !"resource".equals(mc.field_1687.method_27983().method_29177().method_12832())) {
            wasInMyrk = false;
            return;
        }
        if (!wasInMyrk) {
            wasInMyrk = true;
            Detection near = null;
            // Starts at 256² = 65,536. With <=, a detection at exactly 256 blocks qualifies, and
            // on equal distances the later one in the list wins.
            double best = (double) SPAWN_CUE_DIST * SPAWN_CUE_DIST;
            for (Detection d : current()) {
                double dd = dist2(d, mc.field_1724.method_23317(), mc.field_1724.method_23321());
                if (dd <= best) { best = dd; near = d; }
            }
            if (near != null) cue(mc, near);
        }
        // ticks is not reset on leaving Myrk, so the first scan after entering may come sooner
        // than 40 ticks.
        if (++ticks % SCAN_TICKS != 0) return;
        boolean changed = false;
        // current() returns the stored objects themselves, so setting explored here changes the
        // detections that save() writes.
        for (Detection d : current()) {
            if (!d.explored && dist2(d, mc.field_1724.method_23317(), mc.field_1724.method_23321())
                    <= EXPLORED_DIST * EXPLORED_DIST) {
                d.explored = true;
                changed = true;
            }
        }
        if (changed) { save(); MapWaypoints.refresh(); }
        // The explored check above runs even when scanning is turned off.
        if (ModConfig.get().structureScanEnabled) scan(mc, ModConfig.get());
    }

    // ---- scanning ----

    private static void loadSignatures() {
        if (signatures != null) return;
        // The empty list is assigned before loading, so a failed or missing resource is not
        // retried and scan simply finds nothing.
        signatures = new ArrayList<>();
        try (InputStream in = StructurePrintFeature.class.getResourceAsStream(SIGNATURES)) {
            if (in != null) {
                SignatureFile f = GSON.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), SignatureFile.class);
                if (f != null && f.structures != null) signatures = f.structures;
            }
        } catch (Exception e) {
            BlockgamePlus.LOGGER.warn("[Blockgame+] Failed to load structure signatures: {}", e.getMessage());
        }
    }

    private static void scan(class_310 mc, ModConfig cfg) {
        loadSignatures();
        // Reverse lookup from block to signature id; if two ids resolve to the same block, the
        // last one put wins.
        Map<class_2248, String> wanted = new HashMap<>();
        for (Signature s : signatures)
            for (String id : s.blocks.keySet()) wanted.put(class_7923.field_41175.method_63535(class_2960.method_60654(id)), id);
        // Math.floor makes negative positions round down; for example, −0.5 becomes block −1, not
        // 0.
        int px = (int) Math.floor(mc.field_1724.method_23317());
        int py = (int) Math.floor(mc.field_1724.method_23318());
        int pz = (int) Math.floor(mc.field_1724.method_23321());
        Map<String, long[]> found = new HashMap<>(); // id -> {count, sumX, sumY, sumZ}
        class_2338.class_2339 pos = new class_2338.class_2339();
        for (int x = px - SCAN_R; x <= px + SCAN_R; x++)
            for (int y = py - SCAN_DY; y <= py + SCAN_DY; y++)
                for (int z = pz - SCAN_R; z <= pz + SCAN_R; z++) {
                    class_2680 st = mc.field_1687.method_8320(pos.method_10103(x, y, z));
                    if (st.method_26215()) continue;
                    String id = wanted.get(st.method_26204());
                    if (id == null) continue;
                    // Keeps a count and coordinate sums per id, so the centre of the matched
                    // blocks can be averaged later.
                    long[] a = found.computeIfAbsent(id, k -> new long[4]);
                    a[0]++; a[1] += x; a[2] += y; a[3] += z;
                }
        for (Signature s : signatures) {
            if (s.portal && !cfg.structurePortalDetect) continue;
            // need sums the signature counts. have caps each found count at its signature count,
            // so a surplus of one block cannot make up for another. n and the coordinate sums use
            // the uncapped counts to compute the centre.
            long need = 0, have = 0, n = 0, sx = 0, sy = 0, sz = 0;
            for (Map.Entry<String, Integer> e : s.blocks.entrySet()) {
                need += e.getValue();
                long[] a = found.get(e.getKey());
                if (a == null) continue;
                have += Math.min(a[0], e.getValue());
                n += a[0]; sx += a[1]; sy += a[2]; sz += a[3];
            }
            // Integer form of have / need ≥ threshold %. For example, need 40 and have 30 gives
            // 3000: it passes at a threshold of 70 (2800) but is skipped at 80 (3200). n > 0 also
            // guards the divisions below.
            if (need == 0 || n == 0 || have * 100 < cfg.structureScanThreshold * need) continue;
            // Integer division truncates toward zero, giving the average position of all matched
            // blocks.
            record(mc, cfg, s.name, (int) (sx / n), (int) (sy / n), (int) (sz / n));
        }
    }

    private static void record(class_310 mc, ModConfig cfg, String name, int x, int y, int z) {
        // Only same-name detections from the current cycle block a new record; finds from earlier
        // cycles do not.
        for (Detection d : current())
            if (d.name.equals(name) && dist2(d, x, z) <= SAME_DIST * SAME_DIST) return;
        Detection d = new Detection();
        d.name = name;
        d.x = x; d.y = y; d.z = z;
        d.foundMs = System.currentTimeMillis();
        // The detection is added to the full list, not to the filtered copy that current()
        // returns.
        all().add(d);
        save();
        MapWaypoints.refresh();
        BootyStateManager.get().overrideClusterLabel(x, z, CLUSTER_DIST, name);
        // Sharing happens only with sync enabled and both the endpoint and the token non-blank.
        if (cfg.bootyCommunitySync && !cfg.communityEndpointUrl.isBlank() && !cfg.communityToken.isBlank()) {
            CommunityClient.submitStructures(cfg.communityEndpointUrl, cfg.communityToken, cfg.communityUsername,
                    List.of(new CommunityClient.StructureLabel(name, x, z)));
        }
        BlockgamePlus.LOGGER.info("[Blockgame+] Structure detected: {} at ({}, {}, {})", name, x, y, z);
        cue(mc, d);
    }

    // ---- cue ----

    private static void cue(class_310 mc, Detection d) {
        ModConfig cfg = ModConfig.get();
        long now = System.currentTimeMillis();
        if (cfg.structureCueSound) AlertSound.play(cfg.structureCueSoundSource, cfg.structureCueVanillaSound,
                "structure-sounds", cfg.structureCueSoundFile, cfg.structureCueVolume / 100f);
        if (cfg.structureCueBeacon) {
            beacon = d;
            // The setting is in seconds, converted here to an epoch-ms deadline.
            beaconUntil = now + cfg.structureCueBeaconSeconds * 1000L;
        }
        if (cfg.structureCueToast) {
            // atan2(dx, −dz) makes 0° point to −Z (north) and 90° to +X (east). A find 10 blocks
            // east gives 90°, which rounds to 2 ("east"); −90° rounds to −2, which floorMod turns
            // into 6 ("west").
            double ang = Math.toDegrees(Math.atan2(d.x - mc.field_1724.method_23317(), mc.field_1724.method_23321() - d.z));
            toast = "\u00a7e" + d.name + " \u00a7ffound to the " + DIRS[Math.floorMod((int) Math.round(ang / 45.0), 8)] + "!";
            toastUntil = now + TOAST_MS;
        }
    }

    /** The settings screen's "Test find sound". */
    public static void testCueSound() {
        ModConfig cfg = ModConfig.get();
        AlertSound.test(cfg.structureCueSoundSource, cfg.structureCueVanillaSound, "structure-sounds",
                cfg.structureCueSoundFile, cfg.structureCueVolume);
    }

    private static void renderHud(class_332 g) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null || !ServerGuard.isAllowed()) return;
        long now = System.currentTimeMillis();
        if (toast != null && now < toastUntil && !(mc.field_1755 instanceof HudLayoutScreen)) {
            // The toast sits 4 pixels below the booty widget's bottom edge, y + h taken from its
            // {x, y, w, h} bounds.
            int[] b = BootyHudFeature.getWidgetBounds(mc, ModConfig.get());
            int ty = b[1] + b[3] + 4;
            g.method_25294(b[0] - 2, ty - 2, b[0] + mc.field_1772.method_1727(toast) + 2, ty + 9, 0x90000000);
            g.method_51433(mc.field_1772, toast, b[0], ty, 0xFFFFFFFF, true);
        }
        // The marker is drawn only while no screen is open and the projection was valid this
        // frame.
        if (beacon != null && now < beaconUntil && beaconOnScreen && mc.field_1755 == null) {
            double gui = mc.method_22683().method_4495();
            // Window pixels divided by the GUI scale give the GUI coordinates that the draw calls
            // use.
            int gx = (int) (beaconSX / gui), gy = (int) (beaconSY / gui);
            // Horizontal distance only; height difference is ignored.
            int dist = (int) Math.sqrt(dist2(beacon, mc.field_1724.method_23317(), mc.field_1724.method_23321()));
            String label = beacon.name + " \u2022 " + dist + "m";
            // A thin line from the top of the screen down to the point, a 4 × 4 square on it, and
            // the label box just above.
            g.method_25294(gx, 0, gx + 1, gy, 0x8055AAFF);
            g.method_25294(gx - 2, gy - 2, gx + 2, gy + 2, 0xFF55AAFF);
            int half = mc.field_1772.method_1727(label) / 2;
            g.method_25294(gx - half - 2, gy - 15, gx + half + 2, gy - 5, 0x88000000);
            g.method_51433(mc.field_1772, label, gx - half, gy - 14, 0xFF55AAFF, true);
        }
    }

    // ---- storage + queries ----

    private static List<Detection> all() {
        // Loaded on first call. On a missing, empty or unreadable file the list stays empty and
        // the feature carries on.
        if (detections == null) {
            detections = new ArrayList<>();
            Path p = path();
            try {
                if (Files.exists(p)) {
                    List<Detection> l = GSON.fromJson(Files.readString(p), new TypeToken<List<Detection>>() {}.getType());
                    if (l != null) detections = l;
                }
            } catch (Exception e) {
                BlockgamePlus.LOGGER.warn("[Blockgame+] Failed to load structure scans: {}", e.getMessage());
            }
        }
        return detections;
    }

    /** Detections of the current Myrk cycle. */
    private static List<Detection> current() {
        long start = LootStatsTracker.currentMyrkCycleStartMs();
        List<Detection> out = new ArrayList<>();
        // A fresh list each call, so callers can iterate it while all() is changed.
        for (Detection d : all()) if (d.foundMs >= start) out.add(d);
        return out;
    }

    private static void save() {
        Path p = path();
        try {
            Files.createDirectories(p.getParent());
            // The whole list, earlier cycles included, is rewritten on every save.
            Files.writeString(p, GSON.toJson(all()));
        } catch (Exception e) {
            BlockgamePlus.LOGGER.warn("[Blockgame+] Failed to save structure scans: {}", e.getMessage());
        }
    }

    private static Path path() {
        return FabricLoader.getInstance().getGameDir().resolve(FILE);
    }

    /**
     * Squared XZ distance with y ignored; callers compare it with squared radii, so no square root
     * is needed.
     */
    private static double dist2(Detection d, double x, double z) {
        return (d.x - x) * (d.x - x) + (d.z - z) * (d.z - z);
    }

    /** Structures detected this Myrk cycle (a copy). */
    public static List<MapPoint> detectedMapPoints() {
        List<MapPoint> out = new ArrayList<>();
        for (Detection d : current()) out.add(new MapPoint(d.name, d.x, d.y, d.z, d.explored));
        return out;
    }

    /** Name of the nearest structure detected this cycle within {@code radius} blocks (XZ), or null. */
    public static String detectedNameNear(int x, int z, int radius) {
        String best = null;
        double bestD = (double) radius * radius;
        for (Detection d : current()) {
            double dd = dist2(d, x, z);
            if (dd <= bestD) { bestD = dd; best = d.name; }
        }
        return best;
    }

    /** Removes the detection at exactly (x, z); true if one was removed. */
    public static boolean removeDetection(int x, int z) {
        // Matches x and z exactly, in any cycle and for any name, so several detections can go at
        // once.
        boolean removed = all().removeIf(d -> d.x == x && d.z == z);
        if (removed) { save(); MapWaypoints.refresh(); }
        return removed;
    }

    /** Drops detections from earlier Myrk cycles; returns how many. */
    public static int pruneOldCycle() {
        long start = LootStatsTracker.currentMyrkCycleStartMs();
        int before = all().size();
        // Removes exactly those detections that current() would exclude (foundMs before the cycle
        // start).
        all().removeIf(d -> d.foundMs < start);
        int removed = before - all().size();
        if (removed > 0) { save(); MapWaypoints.refresh(); }
        return removed;
    }

    /** Forgets every detection (/bgplus map clearwaypoints). */
    public static void clearScans() {
        all().clear();
        // Drops the beacon so no marker remains; a toast already showing runs until it expires.
        beacon = null;
        save();
        MapWaypoints.refresh();
    }
}
