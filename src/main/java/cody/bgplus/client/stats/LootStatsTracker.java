package cody.bgplus.client.stats;

import cody.bgplus.BlockgamePlus;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.DayOfWeek;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;

/**
 * Stores and queries loot records.
 *
 * <p>Records are persisted locally in {@code bgplus/loot-stats.json}.
 */
@Environment(EnvType.CLIENT)
public class LootStatsTracker {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String FILE = "bgplus/loot-stats.json";

    /**
     * Created lazily on the first get() call and shared from then on; nothing resets it.
     */
    private static LootStatsTracker instance;
    public static LootStatsTracker get() {
        if (instance == null) instance = new LootStatsTracker();
        return instance;
    }

    @Environment(EnvType.CLIENT)
    private static class State {
        List<LootRecord> records = new ArrayList<>();
    }

    private State state = new State();
    /** Set when the file could not be read: it is then kept, never saved over. */
    private boolean loadFailed = false;

    /**
     * A missing file, a file that parses to null and a null records list all leave an empty,
     * usable state. On a read or parse error the state is emptied and loadFailed stops later
     * saves, so records added this session stay in memory only.
     */
    public void load() {
        Path path = FabricLoader.getInstance().getGameDir().resolve(FILE);
        if (!Files.exists(path)) { state = new State(); return; }
        try {
            State loaded = GSON.fromJson(Files.readString(path), State.class);
            state = (loaded != null) ? loaded : new State();
            if (state.records == null) state.records = new ArrayList<>();
        } catch (Exception e) {
            BlockgamePlus.LOGGER.warn("[Blockgame+] Failed to load loot stats: {}", e.getMessage());
            loadFailed = true;
            state = new State();
        }
    }

    public void save() {
        // Skipped after a failed load so the unreadable file is left as it was.
        if (loadFailed) return;
        Path path = FabricLoader.getInstance().getGameDir().resolve(FILE);
        try {
            Files.createDirectories(path.getParent());
            // The whole state is rewritten on every call, so each addRecord costs one full file
            // write.
            Files.writeString(path, GSON.toJson(state));
        } catch (IOException e) {
            BlockgamePlus.LOGGER.warn("[Blockgame+] Failed to save loot stats: {}", e.getMessage());
        }
    }

    public void addRecord(LootRecord record) {
        state.records.add(record);
        save();
    }

    /** True if any record from {@code sinceMs} onwards at these exact coords. */
    public boolean hasRecordAt(String dimensionId, int x, int y, int z, long sinceMs) {
        // dimensionId must not be null; records with a null dimension never match.
        for (LootRecord r : state.records) {
            if (r.timestamp >= sinceMs
                    && r.chestX == x && r.chestY == y && r.chestZ == z
                    && dimensionId.equals(r.dimensionId)) {
                return true;
            }
        }
        return false;
    }

    public int getTotalRecords() { return state.records.size(); }

    // =====================================================================
    // Myrk cycle awareness
    // =====================================================================

    /**
     * Server-announced myrk cycle start (epoch ms), 0 until known. Used by
     * {@link TimeWindow#THIS_WEEK} via {@link #currentMyrkCycleStartMs()}.
     */
    private static volatile long serverCycleStartMs = 0L;

    public static void setServerCycleStartMs(long ms) {
        // Non-positive values are ignored so 0 keeps meaning unknown. An older value can replace a
        // newer one here, but currentMyrkCycleStartMs still takes the larger of it and the
        // computed Friday.
        if (ms > 0) serverCycleStartMs = ms;
    }

    /**
     * Compute the most recent myrk cycle start (Friday 20:00 UK), accounting
     * for whatever the server most recently told us. If no server data is
     * cached yet, falls back to "the most recent Friday 20:00 UK".
     */
    public static long currentMyrkCycleStartMs() {
        ZoneId uk = ZoneId.of("Europe/London");
        ZonedDateTime now = ZonedDateTime.now(uk);
        // Computed in Europe/London so the start stays at 20:00 local time on both sides of the
        // GMT/BST change.
        ZonedDateTime candidate = now
                .with(TemporalAdjusters.previousOrSame(DayOfWeek.FRIDAY))
                .withHour(20).withMinute(0).withSecond(0).withNano(0);
        // On a Friday before 20:00 the candidate is still ahead, so step back a week. Friday 19:00
        // gives the Friday 20:00 seven days earlier; Friday 20:30 gives 20:00 that same day.
        if (candidate.isAfter(now)) candidate = candidate.minusWeeks(1);
        long fallback = candidate.toInstant().toEpochMilli();
        // Prefer the server-announced start when it is later.
        return Math.max(fallback, serverCycleStartMs);
    }

    // =====================================================================
    // Time-window helper
    // =====================================================================

    @Environment(EnvType.CLIENT)
    public enum TimeWindow {
        LAST_HOUR("Last Hour"),
        TODAY("Last 24h"),
        THIS_WEEK("This Myrk"),
        ALL_TIME("All Time");

        public final String label;
        TimeWindow(String label) { this.label = label; }
    }

    public static long sinceMs(TimeWindow w) {
        long now = System.currentTimeMillis();
        return switch (w) {
            // A rolling 24 hours ending now, not a calendar day.
            case TODAY -> now - (24L * 60L * 60L * 1000L);
            case LAST_HOUR -> now - (60L * 60L * 1000L);
            case THIS_WEEK -> currentMyrkCycleStartMs();
            // 0 includes every record with a non-negative timestamp.
            case ALL_TIME -> 0L;
        };
    }

    // =====================================================================
    // Query API
    // =====================================================================

    /** Records matching the dimension and at-or-newer than sinceMs. */
    public List<LootRecord> query(String dimensionId, long sinceMs) {
        List<LootRecord> out = new ArrayList<>();
        for (LootRecord r : state.records) {
            // A null dimensionId argument matches nothing. The result is a new list in stored
            // order.
            if (r.dimensionId == null || !r.dimensionId.equals(dimensionId)) continue;
            if (r.timestamp < sinceMs) continue;
            out.add(r);
        }
        return out;
    }

    public int chestsSince(long sinceMs) {
        int n = 0;
        // Counts across all dimensions, unlike query.
        for (LootRecord r : state.records) if (r.timestamp >= sinceMs) n++;
        return n;
    }

    public static List<String> structureTypes(List<LootRecord> records) {
        // Drops duplicates while keeping first-seen order; null types are left out.
        Set<String> seen = new LinkedHashSet<>();
        for (LootRecord r : records) if (r.structureType != null) seen.add(r.structureType);
        return new ArrayList<>(seen);
    }

    @Environment(EnvType.CLIENT)
    public static class ItemStats {
        public String itemId;
        public String displayName;
        public long total;
        public int maxInOneChest;
        public int chestsContaining;
        public double avgPerChest;     // total / total chests looted (not just chests containing)
    }

    /**
     * Aggregate per-item stats for the given records. {@code structureType}
     * may be null to aggregate across all types.
     *
     * <p>avg-per-chest is computed against the total number of chests looted
     * matching the filter (not just chests that contained the item), so it
     * doesn't spike for rare items.
     */
    public static List<ItemStats> computeItemStats(List<LootRecord> records, String structureType) {
        long totalChests = 0;
        Map<String, ItemStats> map = new LinkedHashMap<>();
        for (LootRecord r : records) {
            // A null filter keeps every record; a non-null filter never matches a record whose
            // structureType is null.
            if (structureType != null && !structureType.equals(r.structureType)) continue;
            // Counted before the null-items check, so empty chests still lower every average.
            totalChests++;
            if (r.items == null) continue;
            // Stacks of one id are summed per chest first. A chest holding 5 and 3 of an item adds
            // 8 to total, lifts maxInOneChest to at least 8, and adds 1 to chestsContaining.
            Map<String, Integer> thisChest = new HashMap<>();
            for (LootRecord.ItemEntry item : r.items) {
                if (item.id == null) continue;
                thisChest.merge(item.id, item.count, Integer::sum);
            }
            for (Map.Entry<String, Integer> e : thisChest.entrySet()) {
                ItemStats s = map.computeIfAbsent(e.getKey(), k -> {
                    ItemStats ns = new ItemStats();
                    ns.itemId = k;
                    return ns;
                });
                s.total += e.getValue();
                s.maxInOneChest = Math.max(s.maxInOneChest, e.getValue());
                s.chestsContaining++;
                // The first non-null display name seen for an id wins; ids that never get one fall
                // back to the id.
                if (s.displayName == null) {
                    for (LootRecord.ItemEntry item : r.items) {
                        if (e.getKey().equals(item.id) && item.displayName != null) {
                            s.displayName = item.displayName;
                            break;
                        }
                    }
                }
            }
        }
        // Avoids division by zero; with no matching chests the map is empty anyway. Example: 12 of
        // an item over 4 matching chests gives 3.0 even if only 2 held it.
        long denom = Math.max(1L, totalChests);
        List<ItemStats> list = new ArrayList<>(map.values());
        for (ItemStats s : list) {
            if (s.displayName == null) s.displayName = s.itemId;
            s.avgPerChest = (double) s.total / denom;
        }
        // Highest total first. The sort is stable, so ties keep first-seen order, except that ids
        // first seen in the same chest come from a HashMap in no fixed order.
        list.sort((a, b) -> Long.compare(b.total, a.total));
        return list;
    }

    /** Number of chests looted matching the structure filter. */
    public static int chestCount(List<LootRecord> records, String structureType) {
        // Same filter as computeItemStats, so this equals its denominator whenever at least one
        // chest matches.
        int n = 0;
        for (LootRecord r : records) {
            if (structureType != null && !structureType.equals(r.structureType)) continue;
            n++;
        }
        return n;
    }
}
