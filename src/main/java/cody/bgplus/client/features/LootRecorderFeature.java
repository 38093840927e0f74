package cody.bgplus.client.features;

import cody.bgplus.BlockgamePlus;
import cody.bgplus.client.ServerGuard;
import cody.bgplus.client.community.CommunityClient;
import cody.bgplus.client.config.ModConfig;
import cody.bgplus.client.stats.LootRecord;
import cody.bgplus.client.stats.LootStatsTracker;
import cody.bgplus.client.stats.TrackedDimension;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.class_1707;
import net.minecraft.class_1799;
import net.minecraft.class_2338;
import net.minecraft.class_239;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3965;
import net.minecraft.class_437;
import net.minecraft.class_465;
import net.minecraft.class_7923;

/**
 * Records loot from booty chests the player opens - locally and on the
 * community server.
 *
 * <p>A chest counts as a booty chest when its container screen title
 * contains "Booty". The chest position is taken from the block the player
 * is looking at when the screen opens.
 *
 * <p>Records what was in each chest, attributed to the dimension and chest
 * coordinates. Myrk records are buffered so the structure they belong to
 * can be resolved before committing.
 */
@Environment(EnvType.CLIENT)
public class LootRecorderFeature {

    /** The last GUI screen instance we observed. */
    private class_437 lastScreen = null;
    /** True once this screen session has been handled. */
    private boolean recordedThisOpen = false;
    /** Ticks elapsed since the chest screen opened - gives the server time to sync items. */
    private int ticksWaited = 0;
    /**
     * The block position of the chest we are about to record.
     * Set when a booty-chest title screen opens.
     */
    private class_2338 pendingChestPos = null;
    /** Dimension of the pending chest. */
    private TrackedDimension pendingDim = null;

    // ── Myrk buffer ───────────────────────────────────────────────────────
    /**
     * Records from Myrk chests that are waiting for their structure to be
     * resolved before they are committed. Stores (record, addedMs) so entries
     * that time out can be flushed.
     */
    @Environment(EnvType.CLIENT)
    private static final class PendingLootRecord {
        final LootRecord record;
        final long       addedMs;
        /**
         * The timeout is measured from when the record was buffered, not from when the chest
         * opened.
         */
        PendingLootRecord(LootRecord r) { this.record = r; this.addedMs = System.currentTimeMillis(); }
    }
    private final List<PendingLootRecord> myrkPending = new ArrayList<>();
    /** Timeout before flushing a pending Myrk record. */
    private static final long PENDING_TIMEOUT_MS = 3 * 60_000L;
    /** Counter for periodic timeout checks (every ~3 seconds at 20 TPS). */
    private int pendingTimeoutTick = 0;

    /**
     * Dedup window for non-Myrk chests: a record at the same position
     * within this window counts as already recorded.
     */
    private static final long DUNGEON_DEDUP_MS = 30 * 60_000L;

    /**
     * Item-presence fallback for naming a Myrk structure when neither the
     * cluster label nor the structure scan identifies it.
     *
     * <p>Each entry maps an item to the structure name written into the
     * dataset:
     * <ul>
     *   <li>{@code magma_block} → Ruined Portal</li>
     *   <li>{@code redstone}    → Alch Hut</li>
     *   <li>{@code lapis_lazuli}→ Alch Hut (same)</li>
     * </ul></p>
     */
    private static String signatureStructure(String itemId) {
        return switch (itemId) {
            case "minecraft:magma_block"   -> "Ruined Portal";
            case "minecraft:redstone",
                 "minecraft:lapis_lazuli"  -> "Alch Hut";
            default -> null;
        };
    }

    /** Registers tick listener and disconnect cleanup. */
    public void register() {
        // Load any prior records.
        LootStatsTracker.get().load();

        // Reset per-session state on disconnect.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> resetState());

        ClientTickEvents.END_CLIENT_TICK.register(this::onTick);
    }

    // ─────────────────────────────────────────────────────────────────────────

    private void resetState() {
        lastScreen       = null;
        recordedThisOpen = false;
        ticksWaited      = 0;
        pendingChestPos  = null;
        pendingDim       = null;
        // Drop buffered records on disconnect.
        myrkPending.clear();
    }

    private void onTick(class_310 client) {
        if (client.field_1724 == null || client.field_1687 == null) return;
        if (!ServerGuard.isAllowed()) return;

        // ── Myrk pending buffer timeout flush ────────────────────────────
        // Commits any entries older than PENDING_TIMEOUT_MS so the record
        // is not silently lost.
        if (!myrkPending.isEmpty()) {
            pendingTimeoutTick++;
            // 60 ticks is about 3s at 20 TPS. This check runs before the dimension check, so
            // timed-out records flush in any dimension.
            if (pendingTimeoutTick >= 60) {   // ~3 seconds at 20 TPS
                pendingTimeoutTick = 0;
                flushTimedOutMyrkPending();
            }
        }

        String dimId = client.field_1724.method_37908().method_27983().method_29177().toString();
        TrackedDimension dim = TrackedDimension.from(dimId);
        // Returning here also skips screen tracking, so lastScreen is not updated while the player
        // is in an untracked dimension.
        if (dim == null) return;    // not a trackable dimension

        // ── Detect new GUI screen ─────────────────────────────────────────
        if (client.field_1755 != lastScreen) {
            lastScreen       = client.field_1755;
            recordedThisOpen = false;
            ticksWaited      = 0;
            pendingChestPos  = null;
            pendingDim       = null;

            if (client.field_1755 instanceof class_465<?> openedScreen
                    && openedScreen.method_17577() instanceof class_1707) {
                String title = openedScreen.method_25440().getString();
                // Only chests whose title contains "Booty" are recorded.
                if (!title.contains("Booty")) return;

                // Capture the chest position immediately - needed for dedup.
                class_239 hit = client.field_1765;
                // Without a targeted block there is no position to dedup or record by, so the
                // chest is ignored.
                if (!(hit instanceof class_3965 bhr)) return;

                pendingChestPos  = bhr.method_17777();
                pendingDim       = dim;

                // Skip if this chest has already been recorded.
                if (alreadyRecorded(dim, pendingChestPos)) {
                    // Clearing the pending position stops the recording steps below for this
                    // screen.
                    pendingChestPos = null;
                    pendingDim      = null;
                    return;
                }
            }
        }

        // ── Wait for items to sync, then record ──────────────────────────
        if (recordedThisOpen) return;
        if (pendingChestPos == null) return;

        // Only a generic container screen is recorded; anything else ends
        // the session.
        if (!(client.field_1755 instanceof class_465<?> hs)) {
            recordedThisOpen = true;
            return;
        }

        if (hs.method_17577() instanceof class_1707 containerHandler) {
            ticksWaited++;
            // ticksWaited starts at 1, so the first read happens on the third tick after the chest
            // opens.
            if (ticksWaited < 3) return;    // give server at least 3 ticks to sync items

            // Chest slots = total slots minus the 36 player inventory slots.
            int containerSlots = containerHandler.field_7761.size() - 36;

            if (containerSlots <= 0) {
                recordedThisOpen = true;
                return;
            }

            // Wait up to 20 ticks for items to arrive before accepting an
            // empty chest.
            boolean hasItems = false;
            for (int i = 0; i < containerSlots; i++) {
                if (!containerHandler.field_7761.get(i).method_7677().method_7960()) { hasItems = true; break; }
            }
            // Example: a chest still empty at tick 20 is committed as a record with no items.
            if (!hasItems && ticksWaited < 20) {
                return;
            }

            // ---- Commit the record ----------------------------------------
            recordedThisOpen = true;

            LootRecord record = new LootRecord();
            record.timestamp     = System.currentTimeMillis();
            record.dimensionId   = pendingDim.id;
            record.chestX        = pendingChestPos.method_10263();
            record.chestY        = pendingChestPos.method_10264();
            record.chestZ        = pendingChestPos.method_10260();

            for (int i = 0; i < containerSlots; i++) {
                class_1799 stack = containerHandler.field_7761.get(i).method_7677();
                if (stack.method_7960()) continue;
                class_2960 itemKey = class_7923.field_41178.method_10221(stack.method_7909());
                if (itemKey == null) continue;

                LootRecord.ItemEntry entry = new LootRecord.ItemEntry();
                entry.id          = itemKey.toString();
                entry.displayName = stack.method_7964().getString();
                entry.count       = stack.method_7947();
                record.items.add(entry);
            }

            // ---- Buffer Myrk records; commit other dimensions immediately --
            if (pendingDim.isMyrk()) {
                myrkPending.add(new PendingLootRecord(record));
                // This runs after the add, so the new record is compared against its own cluster
                // and stays buffered if that cluster has no label.
                processMyrkPending(record.chestX, record.chestZ);
            } else {
                // Records outside Myrk are labelled with the dimension's display name.
                record.structureType = pendingDim.displayName;
                commitRecord(record, false);
            }
        } else {
            // Not a generic container - mark session done without recording.
            recordedThisOpen = true;
        }
    }

    /**
     * Returns true if a record at the same position in the same dimension
     * already exists: for Myrk within the current Myrk cycle, otherwise
     * within the last DUNGEON_DEDUP_MS.
     *
     * <p>Also checks the Myrk pending buffer so a chest reopened before its
     * record has been flushed is caught.
     */
    private boolean alreadyRecorded(TrackedDimension dim, class_2338 pos) {
        // Check the Myrk pending buffer first (no disk write has happened yet).
        for (PendingLootRecord pr : myrkPending) {
            // Only coordinates are compared; every buffered record is a Myrk record, so a match
            // here blocks the chest whatever dim is passed.
            if (pr.record.chestX == pos.method_10263()
                    && pr.record.chestY == pos.method_10264()
                    && pr.record.chestZ == pos.method_10260()) return true;
        }
        // Myrk dedups back to the start of the current cycle; other dimensions dedup against the
        // last 30 minutes (now - 1800000 ms).
        long since = dim.isMyrk()
            ? LootStatsTracker.currentMyrkCycleStartMs()
            : System.currentTimeMillis() - DUNGEON_DEDUP_MS;
        return LootStatsTracker.get().hasRecordAt(dim.id, pos.method_10263(), pos.method_10264(), pos.method_10260(), since);
    }

    /**
     * Called after each new Myrk chest is buffered. Compares the new chest
     * against all pending records by cluster:
     *
     * <ul>
     *   <li><b>No cluster</b>: record committed with the resolved default.</li>
     *   <li><b>Labelled cluster</b>: record committed with the cluster's
     *       structure name.</li>
     *   <li><b>Same unlabelled cluster as the new chest</b>: record stays
     *       buffered.</li>
     *   <li><b>Otherwise</b>: record committed with the resolved structure
     *       type.</li>
     * </ul>
     */
    private void processMyrkPending(int newChestX, int newChestZ) {
        if (myrkPending.isEmpty()) return;
        BootyStateManager bsm = BootyStateManager.get();
        // A null cluster for the new chest means no record can match the "keep buffered" branch.
        BootyStateManager.Cluster newCluster = bsm.getClusterAt(newChestX, newChestZ);
        List<PendingLootRecord> toFlush = new ArrayList<>();

        for (PendingLootRecord pr : myrkPending) {
            BootyStateManager.Cluster prCluster = bsm.getClusterAt(pr.record.chestX, pr.record.chestZ);
            if (prCluster == null) {
                // No cluster: commit with the resolved default.
                pr.record.structureType = resolveMyrkStructureType(pr.record);
                toFlush.add(pr);
            } else if (prCluster.structureName != null) {
                // Cluster is labelled: commit with its name.
                pr.record.structureType = prCluster.structureName;
                toFlush.add(pr);
            } else if (newCluster != null && prCluster.id == newCluster.id) {
                // Same unlabelled cluster as the new chest: keep buffered.
            } else {
                pr.record.structureType = resolveMyrkStructureType(pr.record);
                toFlush.add(pr);
            }
        }

        // Records are gathered first and removed after the loop, because removing from myrkPending
        // while iterating it would throw ConcurrentModificationException.
        for (PendingLootRecord pr : toFlush) commitRecord(pr.record, /* isMyrk */ true);
        myrkPending.removeAll(toFlush);
    }

    /**
     * Flushes any Myrk pending records whose timeout has elapsed.
     * Called every ~3 seconds from the tick handler. Uses the structure
     * name from the cluster if one has been labelled, otherwise falls
     * back to {@link #resolveMyrkStructureType(LootRecord)}.
     */
    private void flushTimedOutMyrkPending() {
        long now = System.currentTimeMillis();
        List<PendingLootRecord> toFlush = new ArrayList<>();
        for (PendingLootRecord pr : myrkPending) {
            if (now - pr.addedMs >= PENDING_TIMEOUT_MS) {
                // Honour the cluster's label if it has one.
                BootyStateManager.Cluster cluster =
                    BootyStateManager.get().getClusterAt(pr.record.chestX, pr.record.chestZ);
                // On timeout the record is committed whatever the cluster state, so an unlabelled
                // cluster falls back to the resolver.
                pr.record.structureType = (cluster != null && cluster.structureName != null)
                    ? cluster.structureName
                    : resolveMyrkStructureType(pr.record);
                toFlush.add(pr);
            }
        }
        for (PendingLootRecord pr : toFlush) commitRecord(pr.record, /* isMyrk */ true);
        myrkPending.removeAll(toFlush);
    }

    /**
     * Determines the structure label for a Myrk record. Checks the nearby
     * structure scan first, then signature items, then falls back to
     * "Misc Myrk".
     */
    private String resolveMyrkStructureType(LootRecord record) {
        String scanned = StructurePrintFeature.detectedNameNear(
                record.chestX, record.chestZ, 32);
        if (scanned != null) return scanned;
        // The first item in slot order that has a signature sets the name.
        for (LootRecord.ItemEntry item : record.items) {
            String mapped = signatureStructure(item.id);
            if (mapped != null) return mapped;
        }
        return "Misc Myrk";
    }

    /**
     * Commits a completed {@link LootRecord} to the local tracker and, when
     * a community endpoint and token are configured, submits it to the
     * community server. For Myrk records the chest's cluster is
     * auto-labelled with the record's structure type.
     */
    private void commitRecord(LootRecord record, boolean isMyrk) {
        LootStatsTracker.get().addRecord(record);
        BlockgamePlus.LOGGER.info("[Blockgame+] Loot recorded - {} {} items at ({},{},{})",
            record.structureType, record.items.size(),
            record.chestX, record.chestY, record.chestZ);
        if (isMyrk) {
            // Labelling the cluster after the commit lets later buffered records in the same
            // cluster take this name on their next pass.
            BootyStateManager.get().autoLabelCluster(
                    record.chestX, record.chestZ, record.structureType);
        }

        ModConfig cfg = ModConfig.get();
        // The local record is always kept; it is uploaded only when both endpoint and token are
        // set.
        if (cfg.communityEndpointUrl.isBlank() || cfg.communityToken.isBlank()) return;
        CommunityClient.submitLootRecord(
                cfg.communityEndpointUrl, cfg.communityToken,
                cfg.communityUsername,
                record);
    }

}
