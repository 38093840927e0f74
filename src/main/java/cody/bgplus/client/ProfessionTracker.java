package cody.bgplus.client;

import cody.bgplus.BlockgamePlus;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1799;

/**
 * Professions, proficiencies, reputations and the class level as read from the
 * server's menus and XP boss bars, plus the all-time XP-rate totals persisted in
 * {@code bgplus/xp-rates.json} and the state of the silent menu reads
 * (container id -1 = none pending).
 */
@Environment(EnvType.CLIENT)
public final class ProfessionTracker {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String FILE = "bgplus/xp-rates.json";

    /** Written by the menu parsers (possibly off the client thread), read by the HUD. */
    public static final List<Entry> professions = new CopyOnWriteArrayList<>();

    public static long lastAutoTime = 0L;
    public static long lastReadTime = 0L;

    public static volatile boolean pendingAutoClose = false;
    public static volatile int pendingContainerId = -1;
    public static volatile boolean pendingProficiencyClose = false;
    public static volatile int pendingProficiencyContainerId = -1;
    public static volatile boolean pendingReputationClose = false;
    public static volatile int pendingReputationContainerId = -1;

    /** All-time totals of one skill, keyed by lower-case name in the file. */
    @Environment(EnvType.CLIENT)
    private static class StoredRate {
        long totalXp;
        long totalMs;
        float peakXpRatePerMs;
    }

    private static Map<String, StoredRate> rates = new HashMap<>();

    private ProfessionTracker() {}

    /** One skill row. */
    @Environment(EnvType.CLIENT)
    public static class Entry {
        public String name = "";
        public class_1799 icon = class_1799.field_8037;
        public int level;
        public int prestige;
        public long currentXP;
        public long maxXP;
        /** Progress in the level, 0..1. */
        public float percent;
        public boolean isClassLevel;

        public long lastXpGainMs;
        public int lastXpGain;

        /** -1 = no rate yet. */
        public float cachedXpRatePerMs = -1f;
        public final Deque<Long> xpRateSnapshots = new ArrayDeque<>();
        public long xpSinceLastSnapshot;
        public long lastXpRateUpdateTime;

        public long allTimeTotalXp;
        public long allTimeTotalMs;
        public float peakXpRatePerMs;

        public float allTimeAvgXpRatePerMs() {
            return allTimeTotalMs > 0 ? (float) allTimeTotalXp / allTimeTotalMs : 0f;
        }
    }

    private static Entry find(String name) {
        for (Entry e : professions) {
            if (e.name.trim().equalsIgnoreCase(name.trim())) return e;
        }
        Entry e = new Entry();
        e.name = name.trim();
        applyStoredRates(e);
        professions.add(e);
        return e;
    }

    /** An XP boss bar rose by {@code delta}; {@code pct01} is the bar's level progress. */
    public static void onXpGain(String name, int delta, int rawXp, float pct01) {
        Entry e = find(name);
        e.lastXpGain = delta;
        e.lastXpGainMs = System.currentTimeMillis();
        e.percent = pct01;
        e.xpSinceLastSnapshot += delta;
        SessionTracker.addXp(e.name, delta);
    }

    /** An XP boss bar disappeared: flash the total it showed. */
    public static void onXpFlash(String name, int finalXp, float pct01) {
        Entry e = find(name);
        e.lastXpGain = finalXp;
        e.lastXpGainMs = System.currentTimeMillis();
        e.percent = pct01;
    }

    /** Keeps the first entry of each name (case-insensitive). */
    public static void dedupeByName() {
        Set<String> seen = new HashSet<>();
        professions.removeIf(e -> !seen.add(e.name.trim().toLowerCase(Locale.ROOT)));
    }

    private static String key(String name) {
        return name.trim().toLowerCase(Locale.ROOT);
    }

    /** Copies the persisted all-time totals and peak into the entry. */
    public static void applyStoredRates(Entry e) {
        StoredRate r = rates.get(key(e.name));
        if (r == null) return;
        e.allTimeTotalXp = r.totalXp;
        e.allTimeTotalMs = r.totalMs;
        e.peakXpRatePerMs = r.peakXpRatePerMs;
    }

    /** Adds one finished rate interval to the all-time totals and peak. */
    public static void updateStoredRate(String name, long xp, long ms, float ratePerMs) {
        StoredRate r = rates.computeIfAbsent(key(name), k -> new StoredRate());
        r.totalXp += xp;
        r.totalMs += ms;
        if (ratePerMs > r.peakXpRatePerMs) r.peakXpRatePerMs = ratePerMs;
    }

    public static void loadRates() {
        Path path = FabricLoader.getInstance().getGameDir().resolve(FILE);
        if (!Files.exists(path)) return;
        try {
            Map<String, StoredRate> loaded = GSON.fromJson(Files.readString(path),
                    new TypeToken<Map<String, StoredRate>>() {}.getType());
            rates = loaded != null ? loaded : new HashMap<>();
        } catch (Exception e) {
            BlockgamePlus.LOGGER.warn("[Blockgame+] Failed to load XP rates: {}", e.getMessage());
        }
    }

    public static void saveRates() {
        Path path = FabricLoader.getInstance().getGameDir().resolve(FILE);
        try {
            Files.createDirectories(path.getParent());
            Files.writeString(path, GSON.toJson(rates));
        } catch (IOException e) {
            BlockgamePlus.LOGGER.warn("[Blockgame+] Failed to save XP rates: {}", e.getMessage());
        }
    }
}
