package cody.bgplus.client.stats;

import cody.bgplus.BlockgamePlus;
import cody.bgplus.client.ServerGuard;
import cody.bgplus.client.community.CommunityClient;
import cody.bgplus.client.config.ModConfig;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2561;
import net.minecraft.class_310;

/**
 * Tracks supply drop landings, deduplicates collections, and persists data.
 *
 * Deduplication logic:
 *  - recordLanding(): drops landing within 2s at same coords are ignored
 *  - recordCollection(): a report is ignored if a drop was marked collected
 *    at the same x/z within the last 5s
 *
 * Community sync:
 *  - Landings and collections are uploaded when an endpoint and token are set
 *  - fetchCommunityDrops() merges remote drops into local state, matching
 *    existing ones via findLocalDrop()
 */
@Environment(EnvType.CLIENT)
public class SupplyDropTracker {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String FILE = "bgplus/supply-drops.json";
    /**
     * 90 days in milliseconds (90 × 86,400,000). Applied only on load.
     */
    private static final long PRUNE_AGE_MS = 7776000000L;

    private static SupplyDropTracker instance;
    public static SupplyDropTracker get() {
        if (instance == null) instance = new SupplyDropTracker();
        return instance;
    }

    @Environment(EnvType.CLIENT)
    public enum Source { CLIENT, COMMUNITY }

    @Environment(EnvType.CLIENT)
    public static class SupplyDrop {
        public long landedMs;
        public int landX, landY, landZ;
        public boolean collected = false;
        public String collectedBy = null;
        public long collectedMs = 0;
        public int collectX, collectY, collectZ;
        public Source source = Source.CLIENT;
        public String submittedBy = null;
    }

    @Environment(EnvType.CLIENT)
    private static class State {
        List<SupplyDrop> drops = new ArrayList<>();
        long lastLogoutMs = 0;
    }

    private State state = new State();
    /** Set when the file could not be read: it is then kept, never saved over. */
    private boolean loadFailed = false;

    public void load() {
        Path path = FabricLoader.getInstance().getGameDir().resolve(FILE);
        if (!Files.exists(path)) { state = new State(); return; }
        try {
            State loaded = GSON.fromJson(Files.readString(path), State.class);
            state = (loaded != null) ? loaded : new State();
            if (state.drops == null) state.drops = new ArrayList<>();
            // Pruned records are not written back here; they leave the file with the next save.
            pruneOldRecords();
        } catch (Exception e) {
            BlockgamePlus.LOGGER.warn("[Blockgame+] Failed to load supply drops: {}", e.getMessage());
            loadFailed = true;
            state = new State();
        }
    }

    private void pruneOldRecords() {
        long cutoff = System.currentTimeMillis() - PRUNE_AGE_MS;
        state.drops.removeIf(d -> d.landedMs < cutoff);
    }

    /**
     * Drop records whose landing predates the current myrk cycle. Saves if
     * anything was removed and returns the number of removed records.
     */
    public int pruneOldCycle() {
        // Removes collected and uncollected drops alike once they landed before the current cycle
        // start.
        long cutoff = LootStatsTracker.currentMyrkCycleStartMs();
        int before = state.drops.size();
        state.drops.removeIf(d -> d.landedMs < cutoff);
        int removed = before - state.drops.size();
        if (removed > 0) save();
        return removed;
    }

    public void save() {
        if (loadFailed) return;
        Path path = FabricLoader.getInstance().getGameDir().resolve(FILE);
        try {
            Files.createDirectories(path.getParent());
            Files.writeString(path, GSON.toJson(state));
        } catch (IOException e) {
            BlockgamePlus.LOGGER.warn("[Blockgame+] Failed to save supply drops: {}", e.getMessage());
        }
    }

    // =====================================================================
    // Landing
    // =====================================================================

    public void recordLanding(int x, int y, int z, ModConfig config) {
        long now = System.currentTimeMillis();

        // Deduplicate: ignore if same spot already logged within 2s
        for (SupplyDrop d : state.drops) {
            // Needs exact x, y and z and under 2000 ms since the earlier landing; the same spot
            // after that counts as a new drop.
            if (d.landX == x && d.landY == y && d.landZ == z
                    && (now - d.landedMs) < 2000) {
                BlockgamePlus.LOGGER.debug("[Blockgame+] Ignoring duplicate supply drop landing at {},{},{}", x, y, z);
                return;
            }
        }

        SupplyDrop drop = new SupplyDrop();
        drop.landedMs = now;
        drop.landX = x; drop.landY = y; drop.landZ = z;
        drop.source = Source.CLIENT;
        state.drops.add(drop);
        BlockgamePlus.LOGGER.info("[Blockgame+] Supply drop landed at {}, {}, {}", x, y, z);
        // Saved locally before the upload, which is skipped without an endpoint and token.
        save();
        uploadLanding(drop);
    }

    // =====================================================================
    // Collection
    // =====================================================================

    /**
     * Record a collection by {@code playerName} at world coords (x, z).
     * The nearest uncollected drop within {@code supplyDropMatchRadius} of
     * (x, z) is marked collected. If none matches, a new drop entry is
     * created at these coords and marked collected.
     */
    public void recordCollection(String playerName, int x, int y, int z, ModConfig config) {
        long now = System.currentTimeMillis();

        // Reject duplicate collection reports for any drop marked collected
        // within the last 5 seconds at this exact coordinate.
        for (SupplyDrop d : state.drops) {
            // Matches x and z only, so a report at another y within 5000 ms of a collection at
            // that x/z is also dropped.
            if (d.collected
                    && d.collectX == x && d.collectZ == z
                    && (now - d.collectedMs) < 5000) {
                BlockgamePlus.LOGGER.debug(
                        "[Blockgame+] Ignoring duplicate supply collection at {},{},{}", x, y, z);
                return;
            }
        }

        double radius = config.supplyDropMatchRadius;
        SupplyDrop best = null;
        double bestDist = Double.MAX_VALUE;
        // Nearest uncollected drop by horizontal distance; y is ignored, and on equal distance the
        // earlier drop in the list wins. Drops from past cycles are candidates too.
        for (SupplyDrop d : state.drops) {
            if (d.collected) continue;
            double dx = d.landX - x;
            double dz = d.landZ - z;
            double dist = Math.sqrt(dx*dx + dz*dz);
            if (dist <= radius && dist < bestDist) {
                bestDist = dist;
                best = d;
            }
        }
        // With no match, a drop landed now at the collection spot is made so the collection is
        // still kept; being collected, it shows in history, not as active.
        if (best == null) {
            // Create a new drop entry for this collection
            best = new SupplyDrop();
            best.landedMs = now;
            best.landX = x; best.landY = y; best.landZ = z;
            best.source = Source.CLIENT;
            state.drops.add(best);
        }

        best.collected = true;
        best.collectedBy = playerName;
        best.collectedMs = now;
        best.collectX = x; best.collectY = y; best.collectZ = z;
        BlockgamePlus.LOGGER.info("[Blockgame+] Supply drop at {},{},{} collected by {}", x, y, z, playerName);
        save();
        uploadCollection(best);
    }

    // =====================================================================
    // Queries
    // =====================================================================

    public List<SupplyDrop> activeDrops() {
        long myrkStart = LootStatsTracker.currentMyrkCycleStartMs();
        // Active means uncollected and landed at or after the current cycle start, newest landing
        // first. toList() returns an unmodifiable list.
        return state.drops.stream()
            .filter(d -> !d.collected && d.landedMs >= myrkStart)
            .sorted(Comparator.comparingLong((SupplyDrop d) -> d.landedMs).reversed())
            .toList();
    }

    public List<SupplyDrop> historyDrops() {
        long myrkStart = LootStatsTracker.currentMyrkCycleStartMs();
        // Exactly the drops activeDrops leaves out. Collected drops sort by collection time,
        // others by landing time, newest first.
        return state.drops.stream()
            .filter(d -> d.collected || d.landedMs < myrkStart)
            .sorted(Comparator.comparingLong((SupplyDrop d) ->
                d.collected ? d.collectedMs : d.landedMs).reversed())
            .toList();
    }

    public List<SupplyDrop> allDrops() {
        return state.drops.stream()
            .sorted(Comparator.comparingLong((SupplyDrop d) -> d.landedMs).reversed())
            .toList();
    }

    public boolean removeAt(int x, int z) {
        // Removes every drop at this x/z whatever its y or collected state.
        boolean removed = state.drops.removeIf(d -> d.landX == x && d.landZ == z);
        if (removed) save();
        return removed;
    }

    public int clearAll() {
        int n = state.drops.size();
        state.drops.clear();
        if (n > 0) save();
        return n;
    }

    public int activeCount() {
        long myrkStart = LootStatsTracker.currentMyrkCycleStartMs();
        int n = 0;
        // Same filter as activeDrops, so the count equals that list's size.
        for (SupplyDrop d : state.drops) {
            if (!d.collected && d.landedMs >= myrkStart) n++;
        }
        return n;
    }

    // =====================================================================
    // Logout tracking
    // =====================================================================

    public void recordLogout() {
        state.lastLogoutMs = System.currentTimeMillis();
        save();
    }

    public long getLastLogoutMs() { return state.lastLogoutMs; }

    // =====================================================================
    // Community sync
    // =====================================================================

    private void uploadLanding(SupplyDrop drop) {
        ModConfig config = ModConfig.get();
        // Upload needs both endpoint and token; a blank username is passed on as it is.
        if (config.communityEndpointUrl.isBlank() || config.communityToken.isBlank()) return;
        CommunityClient.submitSupplyDrop(config.communityEndpointUrl, config.communityToken,
            config.communityUsername, drop);
    }

    private void uploadCollection(SupplyDrop drop) {
        ModConfig config = ModConfig.get();
        if (config.communityEndpointUrl.isBlank() || config.communityToken.isBlank()) return;
        CommunityClient.submitSupplyCollection(config.communityEndpointUrl, config.communityToken,
            config.communityUsername, drop);
    }

    /**
     * Fetches drops that landed since {@code sinceMs} from the community
     * endpoint and merges them into local state. New drops are added;
     * local drops the community reports as collected are marked collected.
     * Chat messages report the number of newly added active drops and the
     * number of reconciled ones.
     */
    public void fetchCommunityDrops(long sinceMs, ModConfig config) {
        // Fetching needs only the endpoint; the token may be blank.
        if (config.communityEndpointUrl.isBlank()) return;
        CommunityClient.fetchCommunityDrops(config.communityEndpointUrl, config.communityToken,
            sinceMs, drops -> {
                // Must hop back to the MC thread before mutating state or
                // touching the player object.
                class_310 mc = class_310.method_1551();
                mc.execute(() -> {
                    // Checked when the task runs, not when the fetch began, so results arriving
                    // after ServerGuard.isAllowed() turns false are discarded unsaved.
                    if (!ServerGuard.isAllowed()) return;
                    int added = 0;
                    int reconciled = 0;
                    for (SupplyDrop d : drops) {
                        // findLocalDrop also sees drops added earlier in this batch, so repeats
                        // within one response collapse onto the first.
                        SupplyDrop local = findLocalDrop(d);
                        if (local == null) {
                            state.drops.add(d); // genuinely new - no local counterpart
                            // Only count newly-ADDED if active.
                            if (!d.collected) added++;
                            continue;
                        }
                        // Reconcile: server says collected, local says active.
                        if (d.collected && !local.collected) {
                            local.collected = true;
                            local.collectedBy = d.collectedBy;
                            // A non-positive remote collection time is replaced with now.
                            local.collectedMs = d.collectedMs > 0 ? d.collectedMs
                                    : System.currentTimeMillis();
                            // The remote landing coordinates stand in for the collection
                            // coordinates.
                            local.collectX = d.landX;
                            local.collectY = d.landY;
                            local.collectZ = d.landZ;
                            reconciled++;
                        }
                    }
                    // Saves and reports only when something changed.
                    if (added > 0 || reconciled > 0) {
                        save();
                        if (mc.field_1724 != null && added > 0) {
                            mc.field_1724.method_7353(
                                    class_2561.method_43470(
                                            "§a[Blockgame+] §f" + added
                                                    + "§a community supply drop waypoint"
                                                    + (added == 1 ? "" : "s") + " synced from community."),
                                    false);
                        }
                        if (mc.field_1724 != null && reconciled > 0) {
                            mc.field_1724.method_7353(
                                    class_2561.method_43470(
                                            "§7[Blockgame+] §f" + reconciled
                                                    + "§7 supply drop" + (reconciled == 1 ? "" : "s")
                                                    + " claimed by others - waypoint"
                                                    + (reconciled == 1 ? "" : "s") + " cleared."),
                                    false);
                        }
                        BlockgamePlus.LOGGER.info("[Blockgame+] Community sync: {} added, {} reconciled.",
                                added, reconciled);
                    }
                });
            });
    }

    /**
     * Find a local drop that corresponds to a server drop: same landing
     * x/z, and either landing times within 10 seconds of each other or
     * either drop already collected.
     */
    private SupplyDrop findLocalDrop(SupplyDrop d) {
        for (SupplyDrop existing : state.drops) {
            if (existing.landX != d.landX || existing.landZ != d.landZ) continue;
            // Only x and z must match. Landings under 10,000 ms apart match (8 s does, 12 s does
            // not) unless either drop is collected, in which case any time matches. The first such
            // drop in list order is returned.
            if (Math.abs(existing.landedMs - d.landedMs) < 10_000 || existing.collected || d.collected) {
                return existing;
            }
        }
        return null;
    }
}
