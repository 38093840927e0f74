package cody.bgplus.client.tooltips;

import cody.bgplus.BlockgamePlus;
import cody.bgplus.client.community.CommunityClient;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;

import org.jetbrains.annotations.Nullable;

/**
 * Per-item stat ranges. Two stores, union at read time:
 *
 * - observations: this player's own rolls, saved to disk; changed entries are
 * queued for upload
 * - community: the aggregate ranges passed to setCommunity, cached on disk
 *
 * Community data is only written into `community` and never copied into
 * `observations`, so only local observations are handed out for upload.
 */
@Environment(EnvType.CLIENT)
public final class TooltipItemDB {
    private TooltipItemDB() {
    }

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String OBS_FILE = "bgplus/tooltip-observations-v2.json";

    @Environment(EnvType.CLIENT)
    public static final class MinMax {
        public double min;
        public double max;

        public MinMax() {
        }

        public MinMax(double v) {
            this.min = v;
            this.max = v;
        }
    }

    @Environment(EnvType.CLIENT)
    public static final class Entry {
        public String id; // item id

        public Integer revisionId; // item revision id (null if unknown)

        public Map<String, MinMax> stats = new LinkedHashMap<>(); // statName -> min/max
    }

    private static String key(String id, Integer rev) {
        // A missing revision uses "x", so "id#x" never collides with a numbered revision such as
        // "id#3".
        return id + "#" + (rev == null ? "x" : rev);
    }

    // older database files - deleted on load, never read
    private static final String[] LEGACY_FILES = {
            "bgplus/tooltip-observations.json",
            "bgplus/tooltip-community.json"
    };

    private static final Map<String, Entry> observations = new HashMap<>();
    private static final Map<String, Entry> community = new HashMap<>();

    // `dirty` -> the observations file should be saved.
    // `uploadPending` -> observation keys changed since the last drainPendingRanges.
    private static boolean dirty = false;
    private static final Set<String> uploadPending = new HashSet<>();

    // on-disk cache of the community ranges
    private static final String COMMUNITY_CACHE_FILE = "bgplus/tooltip-community-v2.json";

    public static void load() {
        // Both stores are cleared first, so calling load again replaces their contents instead of
        // mixing with them.
        observations.clear();
        community.clear();
        // delete the legacy database files
        for (String legacy : LEGACY_FILES) {
            try {
                // Failing to delete a legacy file is ignored and does not block loading.
                Files.deleteIfExists(FabricLoader.getInstance().getGameDir().resolve(legacy));
            } catch (Exception ignored) {
            }
        }
        loadInto(OBS_FILE, observations);
        loadInto(COMMUNITY_CACHE_FILE, community); // community ranges cached by the last setCommunity
        if (!observations.isEmpty() || !community.isEmpty()) {
            BlockgamePlus.LOGGER.info("[Blockgame+] Tooltip ranges: {} local, {} community items", observations.size(),
                    community.size());
        }
    }

    private static void loadInto(String file, Map<String, Entry> target) {
        Path path = FabricLoader.getInstance().getGameDir().resolve(file);
        if (!Files.exists(path))
            return;
        try {
            List<Entry> list = GSON.fromJson(Files.readString(path), new TypeToken<List<Entry>>() {
            }.getType());
            for (Entry e : list) {
                // Entries without an id are dropped, and a missing stats map is replaced by an
                // empty one. When two entries share a key, the later one wins.
                if (e == null || e.id == null)
                    continue;
                if (e.stats == null)
                    e.stats = new LinkedHashMap<>();
                target.put(key(e.id, e.revisionId), e);
            }
        } catch (Exception e) {
            BlockgamePlus.LOGGER.warn("[Blockgame+] Failed to load {}: {}", file, e.getMessage());
        }
    }

    /**
     * The merged view for an item+revision - union of local observations and the
     * community ranges.
     */
    @Nullable
    public static Entry get(String id, Integer revisionId) {
        String k = key(id, revisionId);
        Entry local = observations.get(k);
        Entry comm = community.get(k);
        // When only one store has the item, the stored Entry itself is returned, so callers must
        // not modify it.
        if (local == null)
            return comm;
        if (comm == null)
            return local;
        // With both present, a fresh Entry holds copies of the ranges, and the stores stay
        // untouched. For example, local 2..4 and community 3..6 give 2..6.
        Entry union = new Entry();
        union.id = id;
        union.revisionId = revisionId;
        for (var s : local.stats.entrySet()) {
            MinMax n = new MinMax();
            n.min = s.getValue().min;
            n.max = s.getValue().max;
            union.stats.put(s.getKey(), n);
        }
        for (var s : comm.stats.entrySet()) {
            MinMax cur = union.stats.get(s.getKey());
            if (cur == null) {
                MinMax n = new MinMax();
                n.min = s.getValue().min;
                n.max = s.getValue().max;
                union.stats.put(s.getKey(), n);
            } else {
                cur.min = Math.min(cur.min, s.getValue().min);
                cur.max = Math.max(cur.max, s.getValue().max);
            }
        }
        return union;
    }

    /**
     * Record a stat value to this player's local observations. A new stat or a value
     * outside the known min/max widens the range and marks the entry for saving and upload.
     */
    public static void observe(String id, Integer revisionId, String statName, double value) {
        String k = key(id, revisionId);
        Entry obs = observations.computeIfAbsent(k, kk -> {
            Entry e = new Entry();
            e.id = id;
            e.revisionId = revisionId;
            return e;
        });
        MinMax o = obs.stats.get(statName);
        // The first value seen gives a zero-width range, with min = max = value.
        if (o == null) {
            obs.stats.put(statName, new MinMax(value));
            dirty = true;
            uploadPending.add(k);
        } else if (value < o.min || value > o.max) {
            o.min = Math.min(o.min, value);
            o.max = Math.max(o.max, value);
            dirty = true;
            uploadPending.add(k);
        }
    }

    /**
     * Replaces the community stat-ranges, both in memory and in the disk cache. Null or
     * empty input is ignored. Local observations are never merged in here.
     */
    public static void setCommunity(List<CommunityClient.ItemStatRange> ranges) {
        // Null or empty input is skipped before clearing, so a failed or empty fetch keeps the
        // previous ranges and the cache file.
        if (ranges == null || ranges.isEmpty())
            return;
        community.clear();
        for (CommunityClient.ItemStatRange r : ranges) {
            // A negative revision means "unknown" and maps back to null, mirroring the -1 used in
            // toRanges.
            Integer rev = r.revisionId() < 0 ? null : r.revisionId();
            Entry e = community.computeIfAbsent(key(r.itemId(), rev), kk -> {
                Entry n = new Entry();
                n.id = r.itemId();
                n.revisionId = rev;
                return n;
            });
            MinMax mm = new MinMax();
            mm.min = r.min();
            mm.max = r.max();
            // A repeated item+stat in the input keeps the last range; ranges are not widened here.
            e.stats.put(r.stat(), mm);
        }
        // cache to disk so the ranges are available on the next load
        try {
            Path path = FabricLoader.getInstance().getGameDir().resolve(COMMUNITY_CACHE_FILE);
            Files.createDirectories(path.getParent());
            Files.writeString(path, GSON.toJson(new ArrayList<>(community.values())));
        } catch (Exception e) {
            BlockgamePlus.LOGGER.warn("[Blockgame+] Failed to cache community tooltip ranges: {}", e.getMessage());
        }
        BlockgamePlus.LOGGER.info("[Blockgame+] Community tooltip ranges: {} items", community.size());
    }

    /** Every locally-tracked item+stat as upload ranges. */
    public static List<CommunityClient.ItemStatRange> allLocalRanges() {
        return toRanges(observations.values());
    }

    /**
     * Local entries whose ranges changed since the last drain, converted to upload
     * ranges; the pending set is cleared. Empty when nothing changed.
     */
    public static List<CommunityClient.ItemStatRange> drainPendingRanges() {
        if (uploadPending.isEmpty())
            return List.of();
        List<Entry> changed = new ArrayList<>();
        for (String k : uploadPending) {
            Entry e = observations.get(k);
            // Keys with no observation entry are skipped.
            if (e != null)
                changed.add(e);
        }
        // Drained keys are not queued again here; they return only after a later observe widens
        // them.
        uploadPending.clear();
        return toRanges(changed);
    }

    private static List<CommunityClient.ItemStatRange> toRanges(Collection<Entry> entries) {
        List<CommunityClient.ItemStatRange> out = new ArrayList<>();
        for (Entry e : entries) {
            // A null revision is sent as -1, and setCommunity reads any negative revision back as
            // null.
            int rev = e.revisionId == null ? -1 : e.revisionId;
            for (var s : e.stats.entrySet()) {
                out.add(new CommunityClient.ItemStatRange(e.id, rev, s.getKey(),
                        s.getValue().min, s.getValue().max));
            }
        }
        return out;
    }

    public static void saveIfDirty() {
        if (!dirty)
            return;
        // The flag is cleared before writing, so a failed write is not retried until another
        // observation sets it again.
        dirty = false;
        try {
            Path path = FabricLoader.getInstance().getGameDir().resolve(OBS_FILE);
            Files.createDirectories(path.getParent());
            Files.writeString(path, GSON.toJson(new ArrayList<>(observations.values())));
        } catch (Exception e) {
            BlockgamePlus.LOGGER.warn("[Blockgame+] Failed to save tooltip observations: {}", e.getMessage());
        }
    }
}
