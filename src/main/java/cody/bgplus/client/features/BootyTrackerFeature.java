package cody.bgplus.client.features;

import cody.bgplus.BlockgamePlus;
import cody.bgplus.client.ServerGuard;
import cody.bgplus.client.community.CommunityClient;
import cody.bgplus.client.config.ModConfig;
import cody.bgplus.client.map.XaeroExport;
import cody.bgplus.client.stats.LootStatsTracker;
import cody.bgplus.client.stats.SupplyDropTracker;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_3708;
import net.minecraft.class_3965;
import net.minecraft.class_437;
import net.minecraft.class_7923;

/**
 * Tracks the positions of containers opened through the Booty GUI on the
 * Resource dimension and records them in {@link BootyStateManager}.
 * Also prunes waypoints from an old Myrk cycle once a new one starts.
 */
@Environment(EnvType.CLIENT)
public class BootyTrackerFeature {

    /**
     * Compared against the full string form of the player's world key, namespace included, so the
     * match must be exact.
     */
    private static final String RESOURCE_DIM = "minecraft:resource";

    /**
     * Compared by reference on every tick, so the capture below fires only when a different screen
     * object appears.
     */
    private class_437 lastScreen = null;
    /**
     * Starting at 0 makes the first tick after start-up run the cycle check at once, since nowMs -
     * 0 is always past the interval.
     */
    private long lastCycleCheckMs = 0;
    /**
     * Baseline cycle start; it is set on each join, so only a change seen while connected counts
     * as a rollover.
     */
    private long lastSeenCycleStartMs = 0;
    private static final long CYCLE_CHECK_INTERVAL_MS = 60_000;

    public void register() {
        // Persisted state is loaded before any join or tick handler can add chests or merge
        // waypoints into it.
        BootyStateManager.get().load();

        // Load community booty spots in the background on join (cluster-merged so
        // duplicate spots vanish - including the ones you discovered yourself). Best-effort.
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> {
            // Cleared so a screen reference left from the previous session cannot hide the first
            // screen opened after joining.
            lastScreen = null;
            // Record which cycle we're in at (re)join so we can detect a rollover
            // to a fresh Myrk seed later without treating a same-cycle reconnect
            // as a reset.
            lastSeenCycleStartMs = LootStatsTracker.currentMyrkCycleStartMs();
            // Only on allowed servers.
            if (!ServerGuard.isAllowed()) return;
            // Clean up legacy Xaero waypoint markers after a short delay.
            Thread mig = new Thread(() -> {
                // An interrupt only ends the wait early; the cleanup still runs.
                try { Thread.sleep(3000); } catch (InterruptedException ignored) {}
                // The cleanup is handed to the client thread rather than run on this helper
                // thread.
                client.execute(() -> {
                    // Checked again because the player may have switched servers during the 3
                    // second wait.
                    if (!ServerGuard.isAllowed()) return;
                    XaeroExport.cleanLegacyOnce(ModConfig.get());
                });
            }, "bgplus-xaero-migration");
            // Daemon threads, so a pending delay never keeps the game process alive on exit.
            mig.setDaemon(true);
            mig.start();
            // Sync community waypoints after a longer delay.
            Thread cw = new Thread(() -> {
                // The 12 second delay normally puts the sync after the 3 second cleanup, but only
                // the delays order them; nothing waits for the cleanup to finish.
                try { Thread.sleep(12_000); } catch (InterruptedException ignored) {}
                client.execute(() -> syncCommunityWaypoints(client));
            }, "bgplus-booty-community-sync");
            cw.setDaemon(true);
            cw.start();
        });

        ClientTickEvents.END_CLIENT_TICK.register(this::onTick);
    }

    /**
     * Fetch community waypoints and merge them (cluster-deduped) into the active
     * export. No-op unless booty tracking and community sync are enabled and an
     * endpoint and token are set. The merge is applied on the client thread.
     */
    private void syncCommunityWaypoints(class_310 client) {
        if (!ServerGuard.isAllowed()) return;
        ModConfig config = ModConfig.get();
        if (!config.bootyTrackerEnabled || !config.bootyCommunitySync) return;
        if (config.communityEndpointUrl.isBlank() || config.communityToken.isBlank()) return;
        CommunityClient.fetchBootyWaypoints(
                config.communityEndpointUrl, config.communityToken,
                wps -> client.execute(() -> {
                    // Checked again because the server can change while the request is in flight.
                    if (!ServerGuard.isAllowed()) return;
                    int added = BootyStateManager.get().mergeCommunityWaypoints(
                            wps, ModConfig.get().clusterRadius);
                    // The chat notice appears only when something new was merged; field_1724 may
                    // be null by now if the player left.
                    if (added > 0 && client.field_1724 != null) {
                        client.field_1724.method_7353(class_2561.method_43470(
                                "§a[Blockgame+] §f" + added + "§a community Myrk waypoint"
                                + (added == 1 ? "" : "s") + " synced to your map."), false);
                    }
                    BlockgamePlus.LOGGER.info("[Blockgame+] Community booty sync: {} new waypoint(s) merged.", added);
                }));
    }

    private void onTick(class_310 client) {
        if (client.field_1724 == null || client.field_1687 == null) return;
        // Only on allowed servers.
        if (!ServerGuard.isAllowed()) return;

        ModConfig config = ModConfig.get();

        // Detect a Myrk cycle rollover (even with booty tracking off) and prune
        // the waypoints left over from the old cycle.
        long nowMs = System.currentTimeMillis();
        // Throttles the cycle lookup to once a minute instead of every tick.
        if (nowMs - lastCycleCheckMs >= CYCLE_CHECK_INTERVAL_MS) {
            lastCycleCheckMs = nowMs;
            long liveCycle = LootStatsTracker.currentMyrkCycleStartMs();
            // Any difference counts, in either direction; a reconnect within the same cycle
            // matches the baseline set on join and prunes nothing.
            if (liveCycle != lastSeenCycleStartMs) {
                lastSeenCycleStartMs = liveCycle;
                // Each tracker drops only waypoints whose recorded cycle is no
                // longer the live one. Summing the results runs every tracker's prune.
                int removed = BootyStateManager.get().pruneOldCycle()
                        + StructurePrintFeature.pruneOldCycle()
                        + SupplyDropTracker.get().pruneOldCycle();
                // Pruning runs even with booty tracking off; only the chat notice depends on the
                // setting.
                if (removed > 0 && config.bootyTrackerEnabled) {
                    client.field_1724.method_7353(class_2561.method_43470(
                            "§e[Blockgame+] New Myrk cycle - §f" + removed
                            + "§e waypoint(s) from the old world cleared from your map."), false);
                }
            }
        }

        // Detect opening a Booty chest on Resource
        if (!config.bootyTrackerEnabled) return;
        String dim = client.field_1724.method_37908().method_27983().method_29177().toString();
        if (!RESOURCE_DIM.equals(dim)) return;

        // When the screen object is the same, skip entirely. Fires only on transitions.
        class_437 currentScreen = client.field_1755;
        if (currentScreen == lastScreen) return;
        // Recorded before the Booty and crosshair checks, so one opened screen is tried at most
        // once even if those checks reject it.
        lastScreen = currentScreen;

        // A closed screen only records the transition.
        if (currentScreen == null) return;

        // Booty chest detection uses two signals:
        //   1. Screen title contains "Booty"
        //   2. Crosshair is on a block (coordinate capture)
        String title = currentScreen.method_25440().getString();
        // Case-sensitive substring match on the title's plain text.
        if (!title.contains("Booty")) return;
        // Coordinates come from the crosshair target at the moment the screen appears; if it is
        // not a block hit, nothing is recorded.
        if (!(client.field_1765 instanceof class_3965 bhr)) return;

        class_2338 pos = bhr.method_17777();
        int x = pos.method_10263(), y = pos.method_10264(), z = pos.method_10260();

        // The result only controls the log line below; the re-render still runs for a chest
        // already known.
        boolean added = BootyStateManager.get().addChest(x, y, z, config.clusterRadius);

        String blockId = client.field_1687 != null
            ? class_7923.field_41175.method_10221(client.field_1687.method_8320(pos).method_26204()).toString()
            : "?";

        if (added) {
            BlockgamePlus.LOGGER.info("[Blockgame+] Booty container at ({}, {}, {}) [{}]. Chests: {}, Structures: {}",
                x, y, z, blockId,
                BootyStateManager.get().getTotalChests(),
                BootyStateManager.get().getTotalStructures());
        }

        // Schedule a re-render of the block for instant visual feedback.
        // Only applied to barrel blocks.
        if (client.field_1687 != null
                && client.field_1687.method_8320(pos).method_26204() instanceof class_3708
                && config.bootyShowLootedOpen) {
            // A one-block range from (x, y, z) to (x, y, z), so only the opened block is redrawn.
            client.field_1769.method_18146(x, y, z, x, y, z);
        }
    }

    /** /bgplus booty export - returns the exported state for the command handler. */
    public static String handleExportCommand(class_310 client) {
        return BootyStateManager.get().exportState();
    }

    /** /bgplus booty import <filename> - merges and returns count added. */
    public static int handleImportCommand(class_310 client, String filename) {
        ModConfig config = ModConfig.get();
        // Imported spots are merged with the same cluster radius used for live captures.
        return BootyStateManager.get().importAndMerge(filename, config.clusterRadius);
    }
}
