package cody.bgplus.client.map;

import cody.bgplus.client.config.ModConfig;
import cody.bgplus.client.features.BootyStateManager;
import cody.bgplus.client.features.DeathWaypointFeature;
import cody.bgplus.client.features.StructurePrintFeature;
import cody.bgplus.client.stats.LootStatsTracker;
import cody.bgplus.client.stats.SupplyDropTracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import me.shedaniel.autoconfig.AutoConfig;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2338;
import net.minecraft.class_310;

/**
 * Markers shown on the map screen:
 *   • custom waypoints,
 *   • shared waypoints from other players,
 *   • your death location,
 *   • in "resource" only, and only from the current Myrk cycle: booty clusters (named by
 *     their structure, or "Booty Chest (N)") coloured by booty category, detected
 *     structures, and supply drops.
 */
@Environment(EnvType.CLIENT)
public final class MapWaypoints {
    // Distance within which a booty cluster stands in for a detected structure.
    private static final int SAME_STRUCTURE_DIST = 24;

    private MapWaypoints() {}

    @Environment(EnvType.CLIENT)
    public record Marker(String name, String category, int color, int x, int y, int z, boolean done) {}

    // Markers are recomputed at most once per CACHE_TTL_MS for the same dim.
    private static List<Marker> cachedMarkers = List.of();
    private static String cachedDim = "";
    private static long cachedAtMs = 0;
    private static final long CACHE_TTL_MS = 750;

    /** Drop the marker cache so the next collect() recomputes — call whenever the data behind it
     *  changes. */
    public static void refresh() { cachedAtMs = 0; }

    public static List<Marker> collect(String dim) {
        long now = System.currentTimeMillis();
        // The cache is keyed on dim alone, so switching dims always recomputes.
        if (dim.equals(cachedDim) && now - cachedAtMs < CACHE_TTL_MS) return cachedMarkers;
        List<Marker> out = compute(dim);
        cachedMarkers = out;
        cachedDim = dim;
        cachedAtMs = now;
        return out;
    }

    private static List<Marker> compute(String dim) {
        List<Marker> out = new ArrayList<>();
        // Own waypoints first, so a co-player's identical spot doesn't double up on the map.
        Set<Long> ownWpCells = new HashSet<>();
        for (CustomWaypoints.WP w : CustomWaypoints.all()) {
            if (dim.equals(w.dim)) {
                out.add(new Marker(w.name, "Custom", colorFor("Custom"), w.x, w.y, w.z, false));
                ownWpCells.add(((long) w.x << 32) ^ (w.z & 0xFFFFFFFFL));
            }
        }
        // Shared waypoints from other players.
        for (CustomWaypoints.SharedWP s : CustomWaypoints.shared()) {
            if (!dim.equals(s.dim)) continue;
            // Only x and z are compared, so a shared waypoint at a different height on an own
            // waypoint's column is still dropped.
            if (ownWpCells.contains(((long) s.x << 32) ^ (s.z & 0xFFFFFFFFL))) continue;
            String label = (s.by == null || s.by.isBlank()) ? s.name : s.name + " §8(" + s.by + ")";
            out.add(new Marker(label, "Shared", colorFor("Shared"), s.x, s.y, s.z, false));
        }
        // Your death location for this dim.
        DeathWaypointFeature.DeathPoint dp = DeathWaypointFeature.current();
        if (dp != null && dp.dim != null && dim.equals(dp.dim)) {
            out.add(new Marker("Death", "Death", colorFor("Death"), dp.x, dp.y, dp.z, false));
        }

        // Loot sources are shown only in "resource", and only from the current Myrk cycle.
        if (!"resource".equals(dim)) return out;
        long myrkStart = LootStatsTracker.currentMyrkCycleStartMs();
        Map<Long, List<int[]>> spotGrid = new HashMap<>();
        for (BootyStateManager.Cluster c : BootyStateManager.get().getState().clusters) {
            // Empty clusters are skipped, which also keeps the averages below from dividing by
            // zero.
            if (c.chests.isEmpty()) continue;
            if (c.firstSeenMs < myrkStart) continue; // stale Myrk season → not shown
            // Sums are long to avoid int overflow. The average truncates toward zero, e.g. a sum
            // of -3 over 2 chests gives -1.
            long sx = 0, sy = 0, sz = 0;
            for (BootyStateManager.ChestPos p : c.chests) { sx += p.x; sy += p.y; sz += p.z; }
            int cx = (int) (sx / c.chests.size());
            int cy = (int) (sy / c.chests.size());
            int cz = (int) (sz / c.chests.size());
            // structureName is used only when the cluster is flagged as a structure; otherwise the
            // label counts the chests.
            String name = c.isStructure && c.structureName != null ? c.structureName
                    : (c.chests.size() == 1 ? "Booty Chest" : "Booty Chest (" + c.chests.size() + ")");
            String cat = BootyStateManager.categoryOf(c.structureName);
            out.add(new Marker(name, cat, colorFor(cat), cx, cy, cz, c.own));
            spotGrid.computeIfAbsent(cell(cx, cz), k -> new ArrayList<>()).add(new int[]{cx, cz});
        }
        // Detected structures, skipped where a booty cluster already stands within
        // SAME_STRUCTURE_DIST.
        for (StructurePrintFeature.MapPoint p : StructurePrintFeature.detectedMapPoints()) {
            if (nearClusterSpot(spotGrid, p.x(), p.z())) continue;
            String cat = BootyStateManager.categoryOf(p.name());
            out.add(new Marker(p.name(), cat, colorFor(cat), p.x(), p.y(), p.z(), p.explored()));
        }

        // Supply drops from the current Myrk cycle; opened ones are marked done.
        for (SupplyDropTracker.SupplyDrop d : SupplyDropTracker.get().allDrops()) {
            if (d.landedMs < myrkStart) continue; // stale Myrk season → not shown
            String name = d.collected ? "Supply Drop (opened)" : "Supply Drop";
            out.add(new Marker(name, "Supply Drops", colorFor("Supply Drops"), d.landX, d.landY, d.landZ, d.collected));
        }
        return out;
    }

    // ---- detected structure vs cluster de-dup ----
    // Cells are sized to SAME_STRUCTURE_DIST so a ±1-cell scan is a guaranteed superset of any
    // within-distance query; the distance test on cluster spots stays exact.

    private static long cell(int x, int z) {
        // floorDiv puts negative coordinates in the right cell, e.g. x = -1 goes to cell -1, not
        // 0.
        return ((long) Math.floorDiv(x, SAME_STRUCTURE_DIST) << 32)
                ^ (Math.floorDiv(z, SAME_STRUCTURE_DIST) & 0xFFFFFFFFL);
    }

    private static boolean nearClusterSpot(Map<Long, List<int[]>> grid, int x, int z) {
        for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
            List<int[]> spots = grid.get(cell(x + dx * SAME_STRUCTURE_DIST, z + dz * SAME_STRUCTURE_DIST));
            if (spots == null) continue;
            for (int[] s : spots)
                if (Math.max(Math.abs(s[0] - x), Math.abs(s[1] - z)) <= SAME_STRUCTURE_DIST) return true;
        }
        return false;
    }

    // ---- biome lookup ----

    /** Readable biome name (e.g. "Birch Forest") at a position, or "" if unavailable. */
    public static String biomeName(class_310 mc, int x, int y, int z) {
        // Returns "" when no world is loaded.
        if (mc.field_1687 == null) return "";
        try {
            return mc.field_1687.method_23753(new class_2338(x, y, z)).method_40230()
                    .map(k -> pretty(k.method_29177().method_12832()))
                    .orElse("");
        } catch (Exception e) { return ""; }
    }

    private static String pretty(String s) {
        StringBuilder sb = new StringBuilder();
        // For example, "birch_forest" becomes "Birch Forest"; empty parts from doubled underscores
        // are skipped.
        for (String p : s.split("_")) if (!p.isEmpty())
            sb.append(Character.toUpperCase(p.charAt(0))).append(p.substring(1)).append(' ');
        return sb.toString().trim();
    }

    // ---- map-rendering filters ----

    /** The marker categories that count as structures for the distance filter. */
    private static final Set<String> STRUCTURE_CATEGORIES = Set.of(
            "Alch Hut", "Ruined Portal", "Rune Carver's Hut", "Tower", "Ruined Tower",
            "Wool Tent", "Shipwreck");

    /** Whether a marker category is a structure subject to the distance filter. */
    public static boolean isStructureCategory(String category) {
        return STRUCTURE_CATEGORIES.contains(category);
    }

    /**
     * Whether a structure at block (x,z) should be hidden from the map for a player standing at
     * (px,pz). Horizontal distance only. Hidden when within {@code structureMapHideNear}
     * (0 = off) or at least {@code structureMapHideFar} away (0 = off); both 0 = disabled.
     */
    public static boolean structureHiddenByDistance(int x, int z, double px, double pz,
            ModConfig cfg) {
        int near = cfg.structureMapHideNear, far = cfg.structureMapHideFar;
        if (near <= 0 && far <= 0) return false;
        // This uses Euclidean distance, unlike the square test in the cluster de-dup.
        double d = Math.sqrt((x - px) * (x - px) + (z - pz) * (z - pz));
        // For example, with near = 32 and far = 256, d = 20 and d = 300 are hidden while d = 100
        // is shown.
        return (near > 0 && d <= near) || (far > 0 && d >= far);
    }

    // ---- colours ----

    /** Palette that {@link #cycleColor} steps through; all opaque ARGB. */
    public static final int[] COLOR_PALETTE = {
            0xFFFF4040, // red
            0xFFFF8C00, // orange
            0xFFFFE040, // gold
            0xFF55E060, // green
            0xFF40E0D0, // teal
            0xFF55A8FF, // blue
            0xFF8C7BFF, // purple
            0xFFFF7BD0, // pink
            0xFFFFFFFF, // white
    };

    /** Marker colour for a category (BootyStateManager.categoryOf): the per-category colour
     *  picked in-game ({@link #cycleColor}, stored in {@link ModConfig#mapMarkerColors}) if
     *  set, else {@link #defaultColorFor}. */
    public static int colorFor(String category) {
        Integer override = ModConfig.get()
                .mapMarkerColors.get(category == null ? "" : category);
        return override != null ? override : defaultColorFor(category);
    }

    public static int defaultColorFor(String category) {
        return switch (category == null ? "" : category) {
            case "Supply Drops"                     -> 0xFFFF8C00;
            case "Alch Hut"                         -> 0xFF55C8FF;
            case "Ruined Portal"                    -> 0xFFB070FF;
            case "Rune Carver's Hut"                -> 0xFFFF6060;
            case "Tower"                            -> 0xFFFFC83C;
            case "Ruined Tower"                     -> 0xFFB8B8B8;
            case "Wool Tent"                        -> 0xFF55D060;
            case "Shipwreck"                        -> 0xFF6088FF;
            case "Custom"                           -> 0xFF66E0FF;
            case "Shared"                           -> 0xFF8C7BFF;
            case "Death"                            -> 0xFFFF3333;
            default                                 -> 0xFFFFE070;
        };
    }

    /** Advance a category's colour to the next palette entry, or clear the override once it's
     *  past the last so it falls back to {@link #defaultColorFor}. Saves the config and drops
     *  the marker cache so the markers change immediately. */
    public static void cycleColor(String category) {
        if (category == null) return;
        ModConfig cfg = ModConfig.get();
        Integer cur = cfg.mapMarkerColors.get(category);
        int next;
        if (cur == null) {
            next = 0;
        } else {
            int idx = -1;
            // Integer is unboxed here, so the comparison is by value.
            for (int i = 0; i < COLOR_PALETTE.length; i++) if (COLOR_PALETTE[i] == cur) { idx = i; break; }
            next = idx + 1; // an out-of-palette colour restarts at the first
        }
        // Stepping past the last entry (white) clears the override, and the next call starts again
        // at red.
        if (next >= COLOR_PALETTE.length) cfg.mapMarkerColors.remove(category);
        else cfg.mapMarkerColors.put(category, COLOR_PALETTE[next]);
        // Persisted right away so the chosen colour survives a restart.
        AutoConfig.getConfigHolder(ModConfig.class).save();
        refresh();
    }
}
