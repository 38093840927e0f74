package cody.bgplus.client.features;

import cody.bgplus.BlockgamePlus;
import cody.bgplus.client.map.MapWaypoints;
import cody.bgplus.client.stats.LootStatsTracker;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2338;

/**
 * Owns one BootyState kept as JSON under the game directory. Every change rewrites the whole file.
 */
@Environment(EnvType.CLIENT)
public class BootyStateManager {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String STATE_FILE = "bgplus/booty_state.json";

    private static BootyStateManager instance;

    /**
     * Created lazily on first call. The state stays empty until load() runs.
     */
    public static BootyStateManager get() {
        if (instance == null) instance = new BootyStateManager();
        return instance;
    }

    @Environment(EnvType.CLIENT)
    public static class ChestPos {
        public int x, y, z;
        public boolean looted = false; // confirmed empty by the player opening it
        public ChestPos() {}
        public ChestPos(int x, int y, int z) { this.x = x; this.y = y; this.z = z; }
    }

    @Environment(EnvType.CLIENT)
    public static class Cluster {
        public int id;
        public List<ChestPos> chests = new ArrayList<>();
        public boolean isStructure = false;
        public String structureName = null;

        /** True once the player recorded a chest in this cluster via {@link BootyStateManager#addChest}. */
        public boolean own = false;

        /** Epoch-ms the cluster was first recorded; used to prune chests from the previous cycle. */
        public long firstSeenMs = 0;
    }

    @Environment(EnvType.CLIENT)
    public static class BootyState {
        public List<Cluster> clusters    = new ArrayList<>();
        public int  lastResetYear  = 0;
        public int  lastResetWeek  = 0;
        public long lastResetEpoch = 0L;
    }

    private BootyState state = new BootyState();

    // ═══════════════════════════════════════════════════════════════════════════
    // Persistence
    // ═══════════════════════════════════════════════════════════════════════════

    public void load() {
        Path path = statePath();
        // A missing file still goes through pruning and migration below.
        if (!Files.exists(path)) { state = new BootyState(); }
        else {
            try {
                String json = Files.readString(path);
                BootyState loaded = GSON.fromJson(json, BootyState.class);
                state = loaded != null ? loaded : new BootyState();
                // An explicit null for clusters in the file would otherwise break every loop over
                // the list.
                if (state.clusters == null) state.clusters = new ArrayList<>();
            } catch (Exception e) {
                BlockgamePlus.LOGGER.warn("[Blockgame+] Failed to load booty state: {}", e.getMessage());
                state = new BootyState();
            }
        }
        // Pruning runs first so the migration never touches clusters about to be dropped. Each
        // step saves only when it changed something.
        pruneOldCycle();  // discard any chests left over from a prior Myrk cycle
        migrateLootedFlag();
    }

    /**
     * Migration for caches written before {@code looted} was stored: an "own" cluster with
     * exactly one chest gets that chest marked looted. Own clusters with 2+ chests are left alone.
     */
    private void migrateLootedFlag() {
        boolean changed = false;
        for (Cluster c : state.clusters) {
            // Runs on every load. Once looted is set it stays true, so each cluster counts as
            // changed only the first time.
            if (c.own && c.chests.size() == 1 && !c.chests.get(0).looted) {
                c.chests.get(0).looted = true;
                changed = true;
            }
        }
        if (changed) save();
    }

    /** Drops every cluster first seen before the start of the current Myrk cycle.
     *  Returns how many were removed. */
    public int pruneOldCycle() {
        long cycleStart = cody.bgplus.client.stats.LootStatsTracker.currentMyrkCycleStartMs();
        int before = state.clusters.size();
        // A cluster keeps the firstSeenMs of its first chest, so one that began in an earlier
        // cycle is dropped even if it grew this cycle. A value of 0, as in files without the
        // field, is older than any positive cycle start.
        state.clusters.removeIf(c -> c.firstSeenMs < cycleStart);
        int removed = before - state.clusters.size();
        if (removed > 0) {
            save();
            BlockgamePlus.LOGGER.info("[Blockgame+] Pruned {} booty cluster(s) from the previous Myrk cycle.", removed);
        }
        return removed;
    }

    public void save() {
        Path path = statePath();
        try {
            Files.createDirectories(path.getParent());
            Files.writeString(path, GSON.toJson(state));
        } catch (IOException e) {
            BlockgamePlus.LOGGER.warn("[Blockgame+] Failed to save booty state: {}", e.getMessage());
        }
    }

    // ═══════════════════════════════════════════════════════════════════════════
    // Chest management with auto-clustering
    // ═══════════════════════════════════════════════════════════════════════════

    /**
     * Adds a chest at the given position.
     *
     * <p>If the position is already tracked: does nothing and returns {@code false}.
     * <p>If any cluster has a chest within {@code radius} blocks: joins that cluster.
     * <p>If multiple clusters are within radius: merges them into the first one found.
     * <p>If no clusters are nearby: creates a new cluster.
     *
     * @param x      Chest X
     * @param y      Chest Y
     * @param z      Chest Z
     * @param radius Clustering radius (blocks, XZ plane)
     * @return {@code true} if the chest was added (not a duplicate)
     */
    private boolean addChestInternal(int x, int y, int z, int radius) {
        // Reject exact duplicates
        for (Cluster c : state.clusters)
            for (ChestPos pos : c.chests)
                if (pos.x == x && pos.z == z) return false;

        // Gather all clusters within radius
        List<Cluster> nearClusters = new ArrayList<>();
        // The duplicate check above and this distance both use only x and z. Two chests that
        // differ only in y count as the same position.
        for (Cluster c : state.clusters) {
            for (ChestPos pos : c.chests) {
                double dx = pos.x - x, dz = pos.z - z;
                // Inclusive Euclidean distance in the XZ plane. With radius 5, a chest 3 and 4
                // blocks away (distance 5) joins.
                if (Math.sqrt(dx * dx + dz * dz) <= radius) {
                    if (!nearClusters.contains(c)) nearClusters.add(c);
                    // One chest in range is enough, so the rest of this cluster is not checked.
                    break;
                }
            }
        }

        if (nearClusters.isEmpty()) {
            Cluster c = new Cluster();
            // Ids are max + 1, so removing the highest-id cluster lets its id be handed out again.
            c.id = nextClusterId();
            c.firstSeenMs = System.currentTimeMillis();
            c.chests.add(new ChestPos(x, y, z));
            state.clusters.add(c);
        } else if (nearClusters.size() == 1) {
            nearClusters.get(0).chests.add(new ChestPos(x, y, z));
        } else {
            // Merge all near clusters into the first one
            Cluster base = nearClusters.get(0);
            base.chests.add(new ChestPos(x, y, z));
            for (int i = 1; i < nearClusters.size(); i++) {
                Cluster other = nearClusters.get(i);
                // The ChestPos objects move across unchanged, so each chest keeps its looted flag.
                base.chests.addAll(other.chests);
                base.own |= other.own; // keep "own" if any merged cluster was own
                // Preserve a structure's name when folding it into a plain cluster.
                if ((!base.isStructure || base.structureName == null)
                        && other.isStructure && other.structureName != null) {
                    base.isStructure = true;
                    base.structureName = other.structureName;
                }
                state.clusters.remove(other);
            }
        }
        return true;
    }

    /**
     * Records a chest of the player's. Clusters it like any find, but also marks the cluster
     * {@code own} and the exact chest {@code looted}.
     *
     * @return {@code true} if anything changed
     */
    public boolean addChest(int x, int y, int z, int radius) {
        boolean changed = addChestInternal(x, y, z, radius);
        // Looked up after the add, so a duplicate position still marks its existing cluster own
        // and its chest looted.
        Cluster c = getClusterAt(x, z);
        if (c != null && !c.own) { c.own = true; changed = true; }
        // Mark the chest itself looted and invalidate the looted cache.
        if (c != null) for (ChestPos p : c.chests)
            if (p.x == x && p.z == z && !p.looted) { p.looted = true; changed = true; lootedCacheAtMs = 0; break; }
        // Zeroing lootedCacheAtMs above makes the next isLootedChestAt rebuild at once instead of
        // up to a second later.
        if (changed) save();
        return changed;
    }

    /**
     * Category label for structure-name filtering. Categories are matched by keyword —
     * first match wins, ordered specific-before-general. Chests with no structure are "Booty Chest".
     */
    private static final String[][] CATEGORY_RULES = {
            {"shipwreck",     "Shipwreck"},
            {"ruined portal", "Ruined Portal"},
            {"rune carver",   "Rune Carver's Hut"},
            {"forsaken",      "Ruined Tower"},
            {"ruined tower",  "Ruined Tower"},
            {"alch",          "Alch Hut"},
            {"wool",          "Wool Tent"},
            {"tower",         "Tower"},
    };
    /**
     * Lists every label categoryOf can return, including the "Booty Chest" and "Misc" fallbacks.
     */
    private static final List<String> KNOWN_CATEGORIES = List.of(
            "Booty Chest", "Shipwreck", "Ruined Portal", "Rune Carver's Hut",
            "Ruined Tower", "Alch Hut", "Wool Tent", "Tower", "Misc");

    public static List<String> knownCategories() { return KNOWN_CATEGORIES; }

    public static String categoryOf(String structureName) {
        if (structureName == null || structureName.isBlank()) return "Booty Chest";
        String s = structureName.toLowerCase();
        // Case-insensitive substring test in table order. "Forsaken Tower" hits "forsaken" and
        // becomes Ruined Tower before the general "tower" rule can match.
        for (String[] rule : CATEGORY_RULES) if (s.contains(rule[0])) return rule[1];
        return "Misc";
    }

    /** Removes all tracked booty chests from the client cache and saves an empty state. */
    public void clearChests() {
        // Only the clusters are removed. The lastReset fields are kept and written back.
        state.clusters.clear();
        save();
    }

    // ═══════════════════════════════════════════════════════════════════════════
    // Export / Import
    // ═══════════════════════════════════════════════════════════════════════════

    /**
     * Writes the current state to {@code bgplus/exports/booty_<timestamp>.json}.
     *
     * @return the generated filename
     */
    public String exportState() {
        LocalDateTime now = LocalDateTime.now(ZoneOffset.UTC);
        // UTC with one-second resolution. Two exports within the same second get the same name,
        // and the later one replaces the file.
        String ts = String.format("%04d%02d%02d_%02d%02d%02d",
                now.getYear(), now.getMonthValue(), now.getDayOfMonth(),
                now.getHour(), now.getMinute(), now.getSecond());
        String filename = "booty_" + ts + ".json";
        Path path = exportsFolder().resolve(filename);
        try {
            Files.createDirectories(path.getParent());
            Files.writeString(path, GSON.toJson(state));
            BlockgamePlus.LOGGER.info("[Blockgame+] Booty state exported to {}", path);
        } catch (IOException e) {
            BlockgamePlus.LOGGER.warn("[Blockgame+] Failed to export booty state: {}", e.getMessage());
        }
        // Returned even when the write failed. Only the log records the failure.
        return filename;
    }

    /**
     * Loads an exported state file and merges its chests into the current state,
     * applying the same clustering rules.
     *
     * @param filename  filename inside the {@code bgplus/exports} folder
     * @param radius    clustering radius to use for the merge
     * @return number of new chests added, or -1 if the file could not be read
     */
    public int importAndMerge(String filename, int radius) {
        Path path = exportsFolder().resolve(filename);
        if (!Files.exists(path)) {
            BlockgamePlus.LOGGER.warn("[Blockgame+] Import file not found: {}", path);
            return -1;
        }
        try {
            String json = Files.readString(path);
            BootyState imported = GSON.fromJson(json, BootyState.class);
            if (imported == null) return -1;
            if (imported.clusters == null) imported.clusters = new ArrayList<>();

            int added = 0;
            for (Cluster c : imported.clusters) {
                // Only positions are taken from the file. Imported own and looted flags are not
                // carried over, and new clusters get the current time as firstSeenMs.
                if (c.chests == null) continue;
                for (ChestPos pos : c.chests)
                    if (addChestInternal(pos.x, pos.y, pos.z, radius)) added++;
                // Preserve structure identity from the import
                if (c.isStructure && c.structureName != null && !c.chests.isEmpty()) {
                    // The label follows the first chest. If that position was already tracked, the
                    // label goes to the existing cluster, and only when that cluster is
                    // unlabelled.
                    ChestPos first = c.chests.get(0);
                    Cluster mine = getClusterAt(first.x, first.z);
                    if (mine != null && (!mine.isStructure || mine.structureName == null)) {
                        mine.isStructure = true;
                        mine.structureName = c.structureName;
                    }
                }
            }
            // Saved even when no chest was added, since labels may have changed.
            save();
            BlockgamePlus.LOGGER.info("[Blockgame+] Imported {} new chests from {}", added, filename);
            return added;
        } catch (Exception e) {
            BlockgamePlus.LOGGER.warn("[Blockgame+] Failed to import booty state: {}", e.getMessage());
            return -1;
        }
    }

    // ═══════════════════════════════════════════════════════════════════════════
    // Info
    // ═══════════════════════════════════════════════════════════════════════════

    public int    getTotalChests()     { int n = 0; for (Cluster c : state.clusters) n += c.chests.size(); return n; }
    public int    getTotalStructures() { int n = 0; for (Cluster c : state.clusters) if (c.isStructure) n++; return n; }
    public BootyState getState()       { return state; }

    // Cached set of looted chest block-positions for the current Myrk cycle.
    // Rebuilt at most once per second.
    private Set<Long> lootedCache = Set.of();
    private long lootedCacheAtMs = 0;

    /**
     * Whether the chest at {@code pos} is marked looted in a cluster of the current Myrk cycle.
     */
    public boolean isLootedChestAt(class_2338 pos) {
        long now = System.currentTimeMillis();
        // Rebuilt only when more than 1000 ms old. A looted change can show up to a second late
        // unless lootedCacheAtMs was zeroed.
        if (now - lootedCacheAtMs > 1000) {
            Set<Long> set = new HashSet<>();
            long cycleStart = cody.bgplus.client.stats.LootStatsTracker.currentMyrkCycleStartMs();
            for (Cluster c : state.clusters) {
                // Uses the same cutoff as pruneOldCycle, so clusters from an earlier cycle are
                // ignored even before they are pruned.
                if (c.firstSeenMs < cycleStart) continue;   // stale from a prior cycle
                for (ChestPos p : c.chests)
                    if (p.looted) set.add(class_2338.method_10064(p.x, p.y, p.z));
            }
            lootedCache = set;
            lootedCacheAtMs = now;
        }
        return lootedCache.contains(pos.method_10063());
    }

    /**
     * Removes the whole booty cluster whose chests centre is within 2 blocks of {@code (x, z)}.
     * Returns true if something was removed.
     */
    public boolean removeClusterNear(int x, int z) {
        Iterator<Cluster> it = state.clusters.iterator();
        while (it.hasNext()) {
            Cluster c = it.next();
            if (c.chests.isEmpty()) continue;
            long sx = 0, sz = 0;
            for (ChestPos p : c.chests) { sx += p.x; sz += p.z; }
            // Integer mean, truncated toward zero: chests at x 10 and 13 give 11, and chests at
            // -10 and -13 give -11.
            int cx = (int)(sx / c.chests.size()), cz = (int)(sz / c.chests.size());
            // Square window of ±2 on each axis. Only the first matching cluster in list order is
            // removed.
            if (Math.abs(cx - x) <= 2 && Math.abs(cz - z) <= 2) {
                it.remove(); save(); MapWaypoints.refresh(); return true;
            }
        }
        return false;
    }

    public Cluster getClusterAt(int x, int z) {
        for (Cluster c : state.clusters)
            for (ChestPos pos : c.chests)
                if (pos.x == x && pos.z == z) return c;
        return null;
    }

    /**
     * Labels the cluster holding the chest at {@code (chestX, chestZ)} with {@code structureName}.
     * A name only fills an unlabelled cluster (the first label sticks), and the "Misc Myrk"
     * placeholder is refused. Returns true when a label landed.
     */
    public boolean autoLabelCluster(int chestX, int chestZ, String structureName) {
        // "Misc Myrk" is matched case-sensitively here, unlike in the community merge.
        if (structureName == null || structureName.equals("Misc Myrk")) return false;
        Cluster c = getClusterAt(chestX, chestZ);
        if (c == null) return false;
        // Don't overwrite an existing label.
        if (c.isStructure && c.structureName != null) return false;
        c.isStructure   = true;
        c.structureName = structureName;
        save();
        BlockgamePlus.LOGGER.info("[Blockgame+] Auto-labelled cluster at ({}, {}) as '{}'",
                chestX, chestZ, structureName);
        return true;
    }

    /**
     * Returns the cluster with the closest chest to (x, z) within radius, or null.
     * Unlike {@link #getClusterAt}, does NOT require a chest at the exact coordinates.
     */
    public Cluster getClusterNear(int x, int z, int radius) {
        Cluster best = null;
        // Compares squared distances in long, so no square root is taken. With <=, a later chest
        // at an equal distance replaces the earlier pick.
        long bestDist = (long) radius * radius;
        for (Cluster c : state.clusters)
            for (ChestPos pos : c.chests) {
                long dx = pos.x - x, dz = pos.z - z, d = dx * dx + dz * dz;
                if (d <= bestDist) { bestDist = d; best = c; }
            }
        return best;
    }

    /**
     * Scanner override: sets the nearby cluster's label to {@code name}, overwriting any
     * existing label. A no-op only when the name is already exactly correct.
     */
    public boolean overrideClusterLabel(int x, int z, int radius, String name) {
        if (name == null || name.isBlank()) return false;
        Cluster c = getClusterNear(x, z, radius);
        if (c == null) return false;
        // Reports true without saving when the label already matches.
        if (c.isStructure && name.equals(c.structureName)) return true; // already correct
        c.isStructure   = true;
        c.structureName = name;
        save();
        BlockgamePlus.LOGGER.info("[Blockgame+] Scanner relabelled cluster near ({}, {}) → '{}'", x, z, name);
        return true;
    }

    // ═══════════════════════════════════════════════════════════════════════════
    // Community waypoints → booty data
    // ═══════════════════════════════════════════════════════════════════════════

    /** A waypoint from the community booty map. */
    @Environment(EnvType.CLIENT)
    public static class CommunityWaypoint {
        public int x, y, z;
        public String structureName;
        public String submittedBy;
    }

    /**
     * Merges community waypoints into the local booty state, reusing the same clustering
     * rules. {@link #addChestInternal} skips already tracked positions, so re-merging is safe.
     *
     * @return number of newly added chests
     */
    public int mergeCommunityWaypoints(java.util.List<CommunityWaypoint> wps, int clusterRadius) {
        if (wps == null || wps.isEmpty()) return 0;
        int added = 0;
        // All chests are clustered first, so the labels below land on the clusters that survive
        // any merges these waypoints cause.
        for (CommunityWaypoint w : wps)
            if (addChestInternal(w.x, w.y, w.z, clusterRadius)) added++;
        // Borrow the community label only into unlabelled clusters — an existing label is kept.
        for (CommunityWaypoint w : wps) {
            // Blank names and "Misc Myrk" in any case are skipped and never fill a label.
            if (w.structureName == null || w.structureName.isBlank()
                    || w.structureName.equalsIgnoreCase("Misc Myrk")) continue;
            Cluster c = getClusterAt(w.x, w.z);
            if (c != null && (!c.isStructure || c.structureName == null)) {
                c.isStructure   = true;
                c.structureName = w.structureName;
            }
        }
        // Saved even when no chest was added.
        save();
        return added;
    }

    // ═══════════════════════════════════════════════════════════════════════════
    // Helpers
    // ═══════════════════════════════════════════════════════════════════════════

    private int nextClusterId() {
        int max = -1;
        // Starts at -1 so an empty state yields id 0.
        for (Cluster c : state.clusters) if (c.id > max) max = c.id;
        return max + 1;
    }

    private Path statePath() {
        return FabricLoader.getInstance().getGameDir().resolve(STATE_FILE);
    }

    private Path exportsFolder() {
        return FabricLoader.getInstance().getGameDir().resolve("bgplus/exports");
    }

    /**
     * Returns the filename of the most recently modified export file, or {@code null}
     * if there is none or the folder can't be listed.
     */
    public String newestExportFilename() {
        Path dir = exportsFolder();
        // A missing folder yields null without logging.
        if (!Files.exists(dir)) return null;
        try (Stream<Path> files = Files.list(dir)) {
            return files
                    .filter(p -> p.getFileName().toString().startsWith("booty_")
                            && p.getFileName().toString().endsWith(".json"))
                    .max((a, b) -> {
                        // A file whose time can't be read compares as equal to the other file.
                        try { return Files.getLastModifiedTime(a).compareTo(Files.getLastModifiedTime(b)); }
                        catch (IOException e) { return 0; }
                    })
                    .map(p -> p.getFileName().toString())
                    .orElse(null);
        } catch (IOException e) {
            BlockgamePlus.LOGGER.warn("[Blockgame+] Could not list exports: {}", e.getMessage());
            return null;
        }
    }
}
