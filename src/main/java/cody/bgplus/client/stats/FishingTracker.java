/*
 * Keeps every catch in memory and rewrites the whole list to a JSON file in the game directory
 * after each change. recordCatch appends a catch, and the flag methods then mark the most recent
 * one, so each flag must come after the recordCatch for the same fish. A discovery flag also adds
 * the species to a "new" set, which markSpeciesSeen removes it from. catchesSince and computeStats
 * keep only catches at or after a cutoff time, and sinceMs turns a TimeWindow into that cutoff.
 */
package cody.bgplus.client.stats;

import cody.bgplus.BlockgamePlus;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;

/**
 * Every fish caught, with its size, HUGE/tiny qualifier and the personal-best
 * and discovery flags the server announces after the catch line. Species
 * announced as a discovery stay "new" until the player hovers them in the
 * Stats screen. Persisted in {@code bgplus/fishing-stats.json}.
 */
@Environment(EnvType.CLIENT)
public class FishingTracker {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String FILE = "bgplus/fishing-stats.json";

    private static FishingTracker instance;
    public static FishingTracker get() {
        // The instance is created on first use without reading the file; load must be called
        // separately to fill it from disk.
        if (instance == null) instance = new FishingTracker();
        return instance;
    }

    @Environment(EnvType.CLIENT)
    private static class Catch {
        long timestamp;
        String itemName;
        /** 0 when the catch line had no size. */
        double sizeCm;
        /** "HUGE", "tiny" or null. */
        String qualifier;
        boolean bigPb, smallPb, discovery;
    }

    @Environment(EnvType.CLIENT)
    private static class State {
        List<Catch> catches = new ArrayList<>();
        Set<String> newSpecies = new LinkedHashSet<>();
    }

    private State state = new State();
    /** Set when the file could not be read: it is then kept, never saved over. */
    private boolean loadFailed = false;

    public void load() {
        Path path = FabricLoader.getInstance().getGameDir().resolve(FILE);
        // A missing file just gives empty stats and does not set loadFailed, so the first save
        // creates the file.
        if (!Files.exists(path)) { state = new State(); return; }
        try {
            State loaded = GSON.fromJson(Files.readString(path), State.class);
            state = (loaded != null) ? loaded : new State();
            // Gson leaves a field null when the JSON omits it or holds null, so both collections
            // are replaced with empty ones to keep later add and contains calls from throwing.
            if (state.catches == null) state.catches = new ArrayList<>();
            if (state.newSpecies == null) state.newSpecies = new LinkedHashSet<>();
        } catch (Exception e) {
            BlockgamePlus.LOGGER.warn("[Blockgame+] Failed to load fishing stats: {}", e.getMessage());
            loadFailed = true;
            state = new State();
        }
    }

    private void save() {
        if (loadFailed) return;
        Path path = FabricLoader.getInstance().getGameDir().resolve(FILE);
        try {
            Files.createDirectories(path.getParent());
            // The full state is serialised on every save, so each write grows with the number of
            // stored catches.
            Files.writeString(path, GSON.toJson(state));
        } catch (IOException e) {
            BlockgamePlus.LOGGER.warn("[Blockgame+] Failed to save fishing stats: {}", e.getMessage());
        }
    }

    public void recordCatch(String itemName, double sizeCm) {
        recordCatch(itemName, sizeCm, null);
    }

    public void recordCatch(String itemName, double sizeCm, String qualifier) {
        Catch c = new Catch();
        c.timestamp = System.currentTimeMillis();
        c.itemName = itemName;
        c.sizeCm = sizeCm;
        c.qualifier = qualifier;
        state.catches.add(c);
        save();
    }

    private Catch lastCatch() {
        // Because recordCatch appends, the last element is the catch recorded most recently, which
        // is the one the server's follow-up announcement refers to.
        return state.catches.isEmpty() ? null : state.catches.get(state.catches.size() - 1);
    }

    public void flagLastCatchBigPb() {
        Catch c = lastCatch();
        if (c == null) return;
        c.bigPb = true;
        save();
    }

    public void flagLastCatchSmallPb() {
        Catch c = lastCatch();
        if (c == null) return;
        c.smallPb = true;
        save();
    }

    public void flagLastCatchDiscovery() {
        Catch c = lastCatch();
        if (c == null) return;
        c.discovery = true;
        // newSpecies is a set, so a species flagged as a discovery twice is stored once, and
        // insertion order is kept for the JSON file.
        state.newSpecies.add(c.itemName);
        save();
    }

    public boolean isSpeciesNew(String itemName) {
        return state.newSpecies.contains(itemName);
    }

    public void markSpeciesSeen(String itemName) {
        // The file is written only when the name was actually in the set, so hovering a species
        // that is already seen causes no save.
        if (state.newSpecies.remove(itemName)) save();
    }

    public long catchesSince(long sinceMs) {
        long n = 0;
        // The cutoff is inclusive: a catch whose timestamp equals sinceMs is counted.
        for (Catch c : state.catches) if (c.timestamp >= sinceMs) n++;
        return n;
    }

    public int uniqueSpeciesAllTime() {
        Set<String> names = new HashSet<>();
        for (Catch c : state.catches) names.add(c.itemName);
        return names.size();
    }

    // =====================================================================
    // Stats
    // =====================================================================

    @Environment(EnvType.CLIENT)
    public enum TimeWindow {
        LAST_HOUR("Last Hour"),
        TODAY("Last 24h"),
        WEEK("Last 7 Days"),
        ALL_TIME("All Time");

        public final String label;
        TimeWindow(String label) { this.label = label; }
    }

    /**
     * For example, LAST_HOUR subtracts 3,600,000 ms and WEEK subtracts 604,800,000 ms from now,
     * while ALL_TIME returns 0 so every stored timestamp passes the cutoff.
     */
    public static long sinceMs(TimeWindow w) {
        long now = System.currentTimeMillis();
        return switch (w) {
            case LAST_HOUR -> now - 60L * 60L * 1000L;
            case TODAY -> now - 24L * 60L * 60L * 1000L;
            case WEEK -> now - 7L * 24L * 60L * 60L * 1000L;
            case ALL_TIME -> 0L;
        };
    }

    /** Per-species totals for one window. Sizes are 0 when no sized catch was seen. */
    @Environment(EnvType.CLIENT)
    public static class FishStats {
        public String itemName;
        public int count;
        public int hugeCount;
        public double smallestCm;
        public double biggestCm;
        public int bigPbCount;
        public int smallPbCount;
    }

    /** Species caught since {@code sinceMs}, most caught first. */
    public List<FishStats> computeStats(long sinceMs) {
        // The LinkedHashMap keeps species in order of their first catch in the window, and because
        // List.sort is stable, species with equal counts stay in that order after sorting.
        Map<String, FishStats> map = new LinkedHashMap<>();
        for (Catch c : state.catches) {
            if (c.timestamp < sinceMs) continue;
            FishStats s = map.computeIfAbsent(c.itemName, k -> {
                FishStats ns = new FishStats();
                ns.itemName = k;
                return ns;
            });
            s.count++;
            if ("HUGE".equals(c.qualifier)) s.hugeCount++;
            // Catches without a size (0) are left out of the size range. Since smallestCm starts
            // at 0, the first sized catch always replaces it. For sizes 0, 42.5 and 30 the result
            // is smallest 30 and biggest 42.5.
            if (c.sizeCm > 0) {
                if (s.smallestCm <= 0 || c.sizeCm < s.smallestCm) s.smallestCm = c.sizeCm;
                if (c.sizeCm > s.biggestCm) s.biggestCm = c.sizeCm;
            }
            if (c.bigPb) s.bigPbCount++;
            if (c.smallPb) s.smallPbCount++;
        }
        List<FishStats> list = new ArrayList<>(map.values());
        // Arguments are compared as b then a, which sorts by count in descending order.
        list.sort((a, b) -> Integer.compare(b.count, a.count));
        return list;
    }
}
