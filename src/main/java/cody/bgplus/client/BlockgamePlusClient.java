/*
 * Client entry point. On startup it loads the config, applies one-time config migrations and
 * defaults, and hooks join, disconnect and end-of-tick events. It then constructs and registers
 * the feature modules, builds the single /bgplus command tree, and registers key bindings and
 * container-screen key handlers. The static binding fields are assigned in registerKeybinds and
 * read later from tick and screen callbacks. Commands that open screens only set static pending
 * flags. The end-of-tick handler opens those screens later, once client.field_1755 is null. Most
 * network and config work runs on the client thread, either directly in tick callbacks or through
 * client.execute.
 */
package cody.bgplus.client;

import cody.bgplus.client.community.CommunityClient;
import cody.bgplus.client.community.PartyRelayClient;
import cody.bgplus.client.config.ModConfig;
import cody.bgplus.client.config.ModMenuIntegration;
import cody.bgplus.client.features.CustomSoundPlayer;
import cody.bgplus.client.features.ItemTrackerFeature;
import cody.bgplus.client.features.LootPingFeature;
import cody.bgplus.client.features.MapExportFeature;
import cody.bgplus.client.features.PartyPingFeature;
import cody.bgplus.client.gui.FeedbackScreen;
import cody.bgplus.client.gui.HudLayoutScreen;
import cody.bgplus.client.gui.StatsScreen;
import cody.bgplus.client.gui.TeleportMenuScreen;
import cody.bgplus.client.help.HelpScreen;
import cody.bgplus.client.help.HelpTour;
import cody.bgplus.client.help.HelpTours;
import cody.bgplus.client.help.TourOverlay;
import cody.bgplus.client.map.MapScreen;
import cody.bgplus.client.map.WaypointManagerScreen;
import cody.bgplus.client.notify.NewsScreen;
import cody.bgplus.client.stats.LootStatsTracker;
import cody.bgplus.client.tutorial.TutorialRecorder;

import me.shedaniel.autoconfig.AutoConfig;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.minecraft.class_304;
import net.minecraft.class_3675;

import org.lwjgl.glfw.GLFW;

@Environment(EnvType.CLIENT)
public class BlockgamePlusClient implements ClientModInitializer {

    /**
     * Static handles for the bindings created in registerKeybinds. They stay null until
     * onInitializeClient reaches that call, so any callback that reads them has to run after
     * initialization has finished.
     */
    public static class_304 openSettingsKey;

    public static class_304 openLayoutEditorKey;

    public static class_304 addLootPingItemKey;

    public static class_304 trackHeldItemKey;
    public static class_304 toggleBootyTrackerKey;
    public static class_304 profileRefreshKey;
    public static class_304 copyBossBarDebugKey;
    public static class_304 copyContainerDebugKey;
    public static class_304 openStatsKey;
    public static class_304 partyPingKey;
    public static class_304 exportMapKey;
    public static class_304 togglePartyRelayKey;
    public static class_304 toggleSpellCyclerKey;
    public static class_304 openTeleportMenuKey;
    public static class_304 openMapKey;
    public static class_304 openWaypointManagerKey;
    public static class_304 openHelpKey;
    public static class_304 openNewsKey;
    /**
     * The zoom pair, openTalentsKey and pinCompareKey are registered with concrete GLFW key codes
     * as defaults. Every other binding is registered with the same class_3675.field_16237 default.
     */
    public static class_304 minimapZoomInKey;
    public static class_304 minimapZoomOutKey;

    /**
     * Of these two, pinCompareKey is read inside container screens; openTalentsKey is polled in
     * the end-of-tick handler like the rest.
     */
    public static class_304 openTalentsKey;
    public static class_304 pinCompareKey;

    /**
     * Set by /bgplus guide and /bgplus guide setup, and cleared by the end-of-tick handler when it
     * opens the screen. It stays set across ticks until client.field_1755 is null.
     */
    private static boolean openGuidePending = false;
    /** When true, openGuidePending opens the "first-setup" tour INSTEAD of the
     *  normal Help screen — paired with /bgplus guide setup. */
    private static boolean openGuideSetup = false;
    /**
     * Same deferred-open pattern as openGuidePending, used by /bgplus feedback.
     */
    private static boolean openFeedbackPending = false;
    /**
     * Set by /bgplus pending only after the admin-role check passes, then consumed by the tick
     * handler.
     */
    private static boolean openPendingPending = false;
    /**
     * Set by /bgplus news; openNewsKey opens the same screen directly without this flag.
     */
    private static boolean openNewsPending = false;

    // Tracks entering the resource world (Myrk) so the cycle start can be
    // re-fetched from the server, at most once every 15 seconds.
    private static boolean wasInResource = false;
    /**
     * Zero at startup, so the first entry into the resource world passes the 15-second check (now
     * - 0 is far above 15000).
     */
    private static long lastCutoffFetchMs = 0L;

    @Override
    public void onInitializeClient() {
        // Must come first: every block below reads or saves through ModConfig.get() and
        // AutoConfig's holder for ModConfig.
        ModConfig.register();
        // Move legacy folders before any feature registers.
        CustomSoundPlayer.migrateLegacyFolders();
        // One-time cleanup: clear a saved serverFilter of mc.blockgame.info.
        {
            // Compares the trimmed value exactly, so a filter with any other text is kept. The
            // save runs only when the value was actually cleared.
            ModConfig cfg = ModConfig.get();
            if ("mc.blockgame.info".equals(cfg.serverFilter.trim())) {
                cfg.serverFilter = "";
                AutoConfig.getConfigHolder(ModConfig.class).save();
            }
        }
        // Blur-mod compatibility, re-checked on every join.
        BlurCompat.ensureExcluded();
        // The startup call handles the first launch. This listener repeats the check on every
        // join, so the exclusion is re-applied if it was lost while the game ran.
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> BlurCompat.ensureExcluded());
        // Reset the per-session counters on each join; load the fishing and
        // supply-drop totals once at startup.
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> SessionTracker.reset());
        // These totals load once per game launch, while SessionTracker is reset on every join.
        // Session figures therefore restart per server join, and the fishing and supply-drop
        // history persists.
        cody.bgplus.client.stats.FishingTracker.get().load();
        cody.bgplus.client.stats.SupplyDropTracker.get().load();

        // Default server URLs, written when unset.
        {
            ModConfig cfg = ModConfig.get();
            // A single dirty flag gathers the three checks, so the config is written at most once
            // even when several URLs are filled in.
            boolean dirty = false;
            if (cfg.communityEndpointUrl.isBlank()) {
                cfg.communityEndpointUrl = "https://api.community-host.example/community";
                dirty = true;
            }
            // Here null is treated like blank; the endpoint check above handles only blank.
            if (cfg.partyRelayUrl == null || cfg.partyRelayUrl.isBlank()) {
                cfg.partyRelayUrl = "wss://relay.community-host.example/party";
                dirty = true;
            }
            if (cfg.mapServerUrl == null || cfg.mapServerUrl.isBlank()) {
                cfg.mapServerUrl = "https://api.community-host.example";
                dirty = true;
            }
            if (dirty) AutoConfig.getConfigHolder(ModConfig.class).save();
        }

        // Migrate saved configs away from retired server URLs. Each rule matches
        // the old value exactly so deliberate user edits are left alone.
        {
            ModConfig cfg = ModConfig.get();
            boolean dirty = false;
            // Null is normalised to "" so the exact-match equals calls below simply fail instead
            // of throwing. Values are trimmed, so stray spaces around a retired URL still match.
            String map = cfg.mapServerUrl == null ? "" : cfg.mapServerUrl.trim();
            String relay = cfg.partyRelayUrl == null ? "" : cfg.partyRelayUrl.trim();
            if ("http://legacy-tunnel.example:1076".equals(map)) {
                cfg.mapServerUrl = "https://api.community-host.example";
                dirty = true;
            }
            if ("ws://legacy-tunnel.example:1076/party".equals(relay)) {
                cfg.partyRelayUrl = "wss://relay.community-host.example/party";
                dirty = true;
            }
            // Old Apps Script exec URL default.
            String community = cfg.communityEndpointUrl == null ? "" : cfg.communityEndpointUrl.trim();
            if ("https://script.google.com/macros/s/YOUR_SCRIPT_ID/exec".equals(community)) {
                cfg.communityEndpointUrl = "https://api.community-host.example/community";
                dirty = true;
            }
            if (dirty) AutoConfig.getConfigHolder(ModConfig.class).save();
        }

        // Profile-account safety: the community token is per-ACCOUNT, but it lives
        // in the shared modpack config. A player could inherit the previous
        // holder's still-valid login and upload under the wrong name. If the
        // token's account doesn't match who's in-game, clear it.
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> {
            // Runs only on the server ServerGuard allows, and only when a token is stored. Without
            // a token there is no login to inherit.
            if (!ServerGuard.isAllowed()) return;
            ModConfig cfg = ModConfig.get();
            if (cfg.communityToken == null || cfg.communityToken.isBlank()) return;
            // The comparison is trimmed and ignores case. For example, a stored owner "PlayerOne"
            // and an in-game name "playerone" keep the login, while a different name or a blank
            // owner clears it.
            String me = client.method_1548().method_1676().trim();
            String owner = cfg.communityUsername == null ? "" : cfg.communityUsername.trim();
            if (owner.isEmpty() || !owner.equalsIgnoreCase(me)) {
                // The label uses colour codes so the owner's name stands out in chat. A blank
                // owner shows as the generic phrase.
                String label = owner.isEmpty() ? "another player" : "§f" + owner + "§e";
                // Token, username, role and the pending-approval flag are cleared together and
                // saved before the relay disconnect. This keeps the stored role from outliving the
                // cleared token.
                cfg.communityToken = "";
                cfg.communityUsername = "";
                cfg.communityRole = "";
                cfg.communityPendingApproval = false;
                AutoConfig.getConfigHolder(ModConfig.class).save();
                PartyRelayClient.disconnect();
                // The two chat lines are skipped when client.field_1724 is null, but the clear and
                // the log entry still happen.
                if (client.field_1724 != null) {
                    client.field_1724.method_7353(net.minecraft.class_2561.method_43470(
                            "§e[Blockgame+] This modpack's community login belonged to " + label
                                    + " - cleared it so you don't upload data as them."), false);
                    client.field_1724.method_7353(net.minecraft.class_2561.method_43470(
                            "§7Connect as yourself via §fSettings → Community → Connect§7."), false);
                }
                cody.bgplus.BlockgamePlus.LOGGER.info(
                        "[Blockgame+] Cleared inherited community login (config owner '{}' != account '{}')",
                        owner, me);
            }
        });

        // One-shot join recording armed by /bgplus record auto: the flag is
        // turned off as soon as the recording starts.
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> {
            if (!ServerGuard.isAllowed()) return;
            ModConfig cfg = ModConfig.get();
            // The flag is cleared and saved before TutorialRecorder.start runs, so the armed state
            // applies to exactly one join.
            if (cfg.tutorialRecordOnJoin) {
                cfg.tutorialRecordOnJoin = false;
                AutoConfig.getConfigHolder(ModConfig.class).save();
                TutorialRecorder.start("join");
                if (client.field_1724 != null)
                    client.field_1724.method_7353(net.minecraft.class_2561.method_43470(
                            "§a[Blockgame+] ● Recording this session → " + TutorialRecorder.fileName()), false);
            }
        });
        // Stopping is not gated by ServerGuard, so a recording started anywhere ends at the next
        // disconnect.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> TutorialRecorder.stop());
        // Pump the recorder once per client tick while it is active on an
        // allowed server.
        net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // Both conditions are checked every tick. Leaving the allowed server pauses ticking
            // without stopping the recorder.
            if (TutorialRecorder.active() && ServerGuard.isAllowed()) TutorialRecorder.tick(client);
        });

        // Detect entering the Myrk world and refresh the cycle-start timestamp
        // from the server so booty + structure entries scanned in the
        // PREVIOUS Myrk get pruned.
        net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // Nothing happens until both client.field_1724 and client.field_1687 are present.
            // While either is null, wasInResource also keeps its previous value.
            if (client.field_1724 == null || client.field_1687 == null) return;
            if (!ServerGuard.isAllowed()) return; // Do not fire requests on the wrong server
            // The dimension's ID path. "resource" = Myrk; anything else = not Myrk.
            String dim = client.field_1687.method_27983().method_29177().method_12832();
            // An exact match on the path "resource"; every other world path counts as outside
            // Myrk.
            boolean inResource = "resource".equals(dim);
            long now = System.currentTimeMillis();
            // Fetch every time the player enters Myrk, debounced to once per
            // 15 seconds.
            if (inResource && !wasInResource && now - lastCutoffFetchMs > 15000) {
                // The timestamp is stamped before the request goes out, so the debounce counts
                // from the attempt, whatever its result.
                lastCutoffFetchMs = now;
                cody.bgplus.client.config.ModConfig cfg = cody.bgplus.client.config.ModConfig.get();
                // The request needs both the endpoint and a login token. Without them the entry
                // only updates the debounce state.
                if (!cfg.communityEndpointUrl.isBlank() && !cfg.communityToken.isBlank()) {
                    CommunityClient.fetchCycleStart(
                            cfg.communityEndpointUrl, cfg.communityToken,
                            ms -> client.execute(() -> {
                                LootStatsTracker.setServerCycleStartMs(ms);
                                // The pruned total adds booty chests and structure scans. For
                                // example, 3 chests plus 2 structures prints "cleared 5".
                                int pruned = cody.bgplus.client.features.BootyStateManager.get().pruneOldCycle()
                                           + cody.bgplus.client.features.StructurePrintFeature.pruneOldCycle();
                                // Only chat a warning when something was actually removed.
                                if (pruned > 0 && client.field_1724 != null) {
                                    client.field_1724.method_7353(net.minecraft.class_2561.method_43470(
                                            "§e[Blockgame+] Myrk reset - cleared §f" + pruned + "§e old waypoint(s)."),
                                            false);
                                }
                            }));
                }
            }
            // Updated on every tick that passes the guards, so the next tick sees the current
            // inside/outside state for edge detection.
            wasInResource = inResource;
        });

        // One-time defaults: the mini-map ships ON, and the world maps use
        // texture colours. Each default is applied exactly once (tracked by a
        // sticky flag) so the player's choice afterwards is respected.
        {
            ModConfig cfg = ModConfig.get();
            boolean dirty = false;
            // Each default is paired with a sticky flag that is set at the same moment. If the
            // player later turns the minimap off, the flag stays true and this block leaves the
            // choice alone.
            if (!cfg.minimapDefaultedOn) {
                cfg.minimapEnabled = true;
                cfg.minimapDefaultedOn = true;
                dirty = true;
            }
            if (!cfg.mapTextureColorsForced) {
                cfg.mapTextureColors = true;
                cfg.mapTextureColorsForced = true;
                dirty = true;
            }
            if (dirty) AutoConfig.getConfigHolder(ModConfig.class).save();
        }

        // Clear a stale Xaero folder default so the Xaero-folder auto-detect
        // is used instead.
        {
            ModConfig cfg = ModConfig.get();
            // Only a value exactly equal to this default, after trimming, is cleared. A blank
            // folder makes the export code pick the folder itself, as printXaeroDiagnostic
            // reports.
            String stale = "Multiplayer_mc.blockgame.info";
            String cur = cfg.bootyXaeroFolder == null ? "" : cfg.bootyXaeroFolder;
            if (stale.equals(cur.trim())) {
                cfg.bootyXaeroFolder = "";
                AutoConfig.getConfigHolder(ModConfig.class).save();
            }
        }

        // Move the old default HUD widget X positions to 0.42, once (sticky
        // flag). Only an UNMOVED default is migrated — a player who dragged
        // the widget keeps their custom X.
        if (!ModConfig.get().widgetXMigrated) {
            ModConfig cfg = ModConfig.get();
            // The flag is set even when neither widget matches, so this block runs once per
            // config, whatever the positions were.
            cfg.widgetXMigrated = true;
            // The tolerance of 0.0005 absorbs float rounding. A stored 0.5 becomes 0.42, while a
            // dragged 0.501 differs by 0.001 and is kept.
            if (java.lang.Math.abs(cfg.actionBarWidgetX - 0.5f) < 0.0005f) {
                cfg.actionBarWidgetX = 0.42f;
            }
            if (java.lang.Math.abs(cfg.xpTrackerWidgetX - 0.75f) < 0.0005f) {
                cfg.xpTrackerWidgetX = 0.42f;
            }
            // Saving happens unconditionally because widgetXMigrated itself changed.
            AutoConfig.getConfigHolder(ModConfig.class).save(); // the flag itself changed
        }

        // Features are constructed and registered in this order. Each register call hooks its own
        // events, so the order sets the order in which their listeners were added.
        SilentReadCloser.register();
        new cody.bgplus.client.features.HungerAlertFeature().register();
        new cody.bgplus.client.features.CoinHudFeature().register();
        new cody.bgplus.client.features.LootPingFeature().register();
        new cody.bgplus.client.features.BootyTrackerFeature().register();
        new cody.bgplus.client.features.DeathWaypointFeature().register();
        new cody.bgplus.client.features.ItemTrackerFeature().register();
        new cody.bgplus.client.features.PickupWidgetFeature().register();
        new cody.bgplus.client.features.ChatEmotesFeature().register();
        // ChatChannelManager is initialised statically rather than instantiated; /bgplus channel
        // reads it later.
        cody.bgplus.client.features.ChatChannelManager.init();
        new cody.bgplus.client.features.BootyHudFeature().register();
        new cody.bgplus.client.features.ProfileFeature().register();
        // Registered before SpellCyclerFeature.
        new cody.bgplus.client.features.CooldownFeature().register();
        new cody.bgplus.client.features.SpellCyclerFeature().register();
        new cody.bgplus.client.features.ProfessionFeature().register();
        new cody.bgplus.client.features.LootRecorderFeature().register();
        new cody.bgplus.client.features.FishingUtilsFeature().register();
        new cody.bgplus.client.features.ActionBarFeature().register();
        new cody.bgplus.client.features.PartyFeature().register();
        new cody.bgplus.client.features.PartyPingFeature().register();
        new cody.bgplus.client.features.MapExportFeature().register();
        new cody.bgplus.client.features.AirWidgetFeature().register();

        // Community boards.
        new cody.bgplus.client.features.LeaderboardFeature().register();
        new cody.bgplus.client.features.PendingApprovalFeature().register();

        new cody.bgplus.client.features.BulletinFeature().register();
        new cody.bgplus.client.features.ChatBridgeFeature().register();
        new cody.bgplus.client.features.StructurePrintFeature().register();

        // Map, route beacon and tutorial overlay register after the gameplay features.
        new cody.bgplus.client.map.MinimapFeature().register();
        new cody.bgplus.client.map.RouteBeacon().register();
        new cody.bgplus.client.tutorial.TutorialOverlay().register();

        // TalentsFeature registers through a static call, while the talent widget is an instance
        // like the other features.
        cody.bgplus.client.talents.TalentsFeature.register();
        new cody.bgplus.client.talents.TalentWidgetFeature().register();

        // ItemTooltips has to be registered for /bgplus bgi to find an item to dump.
        cody.bgplus.client.tooltips.ItemTooltips.register();

        cody.bgplus.client.help.HelpSync.register();
        cody.bgplus.client.help.FirstRunPrompt.register();
        cody.bgplus.client.notify.NotificationFeed.register();

        // Tabbed-out right-click fishing — only installed when the player
        // opts in via ModConfig.fishingTabbedOutRightClick.
        if (ModConfig.get().fishingTabbedOutRightClick) {
            cody.bgplus.client.features.TabbedOutClickFeature.get().install();
        }

        // The remaining setup runs in this order. registerKeybinds assigns the static binding
        // fields that the screen key handlers and tick handler read.
        registerCommunityHooks();

        registerGuiScaleForcer();

        // All commands live under the single `/bgplus` root.
        registerCommands();

        // registerScreenKeybinds uses copyContainerDebugKey only inside a key-press callback,
        // which fires after these assignments.
        registerKeybinds();

        registerScreenKeybinds();
    }

    /**
     * Wires the community services: recording the logout time on disconnect, per-tick relay
     * upkeep, and a delayed pull of shared data after each allowed join.
     */
    private void registerCommunityHooks() {
        // Record the logout time so supply drops posted while offline can be
        // fetched on the next login.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            // Skipped on other servers, so their disconnects do not move the logout time used by
            // fetchCommunityDrops.
            if (!ServerGuard.isAllowed()) return;
            cody.bgplus.client.stats.SupplyDropTracker.get().recordLogout();
        });

        // Keep the presence, mod chat and chat bridge relays connected.
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // Config is read fresh every tick, so a newly connected or cleared token reaches the
            // three relay clients on the next tick without a restart.
            ModConfig c = ModConfig.get();
            cody.bgplus.client.community.PresenceClient.update(c.communityToken, c.communityUsername);
            cody.bgplus.client.community.AdminChatClient.update();
            cody.bgplus.client.community.BridgeRelayClient.update(c.communityToken, c.communityUsername);
        });

        // Five seconds after joining, pull community supply drops since the
        // last logout, the current Myrk cycle start and the shared custom
        // waypoints.
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> {
            if (!ServerGuard.isAllowed()) return;
            // A background thread only sleeps, then hands the real work to the client thread. The
            // join callback returns immediately.
            Thread t = new Thread(() -> {
                // An interrupt only cuts the wait short; the work is still queued.
                try { Thread.sleep(5000); } catch (InterruptedException ignored) {}
                client.execute(() -> {
                    ModConfig config = ModConfig.get();
                    // A blank endpoint skips everything below, including the cycle fetch and
                    // waypoint download.
                    if (config.communityEndpointUrl.isBlank()) return;
                    // The logout time recorded by the DISCONNECT hook above is the lower bound for
                    // community drops. Drops posted while the player was offline are pulled in.
                    long sinceMs = cody.bgplus.client.stats.SupplyDropTracker.get().getLastLogoutMs();
                    cody.bgplus.client.stats.SupplyDropTracker.get().fetchCommunityDrops(sinceMs, config);
                    // Myrk cutoff: prune local entries scanned before the
                    // current resource-world cycle started, and chat-warn when
                    // anything was actually cleared.
                    if (!config.communityToken.isBlank()) {
                        CommunityClient.fetchCycleStart(
                                config.communityEndpointUrl, config.communityToken,
                                ms -> client.execute(() -> {
                                    LootStatsTracker.setServerCycleStartMs(ms);
                                    // On join, supply drops are pruned as well, which the
                                    // Myrk-entry tick handler does not do. The message total
                                    // therefore adds three counts.
                                    int pruned = cody.bgplus.client.features.BootyStateManager.get().pruneOldCycle()
                                            + cody.bgplus.client.features.StructurePrintFeature.pruneOldCycle()
                                            + cody.bgplus.client.stats.SupplyDropTracker.get().pruneOldCycle();
                                    if (pruned > 0 && client.field_1724 != null) {
                                        client.field_1724.method_7353(net.minecraft.class_2561.method_43470(
                                                "§e[Blockgame+] Myrk reset - cleared §f" + pruned + "§e waypoint(s) from the old world."),
                                                false);
                                    }
                                }));
                    }
                    // Shared custom waypoints (signed-in only).
                    if (!config.communityToken.isBlank()) {
                        CommunityClient.fetchCustomWaypoints(
                                config.communityEndpointUrl, config.communityToken,
                                wps -> client.execute(() -> {
                                    // Each received waypoint is copied field by field into a new
                                    // SharedWP. setShared receives a fresh list built on the
                                    // client thread.
                                    java.util.List<cody.bgplus.client.map.CustomWaypoints.SharedWP> out = new java.util.ArrayList<>();
                                    for (CommunityClient.SharedWaypoint s : wps) {
                                        cody.bgplus.client.map.CustomWaypoints.SharedWP sw = new cody.bgplus.client.map.CustomWaypoints.SharedWP();
                                        sw.name = s.name();
                                        sw.dim = s.dim();
                                        sw.by = s.by();
                                        sw.x = s.x();
                                        sw.y = s.y();
                                        sw.z = s.z();
                                        out.add(sw);
                                    }
                                    // The whole shared list is handed over in one call per join.
                                    cody.bgplus.client.map.CustomWaypoints.setShared(out);
                                }));
                    }
                });
            }, "bgplus-community-join");
            // As a daemon thread it does not keep the JVM alive during shutdown.
            t.setDaemon(true);
            t.start();
        });
    }

    /**
     * Applies the forceGuiScale option after each join, through the same sleep-then-execute thread
     * pattern.
     */
    private void registerGuiScaleForcer() {
        // When the config forces a fixed GUI scale (> 0), re-apply it 2 s
        // after each server join.
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> {
            int scale = ModConfig.get().forceGuiScale;
            // Zero or negative means the option is off. No thread is started for it.
            if (scale <= 0) return;
            Thread t = new Thread(() -> {
                try { Thread.sleep(2000); } catch (InterruptedException ignored) {}
                client.execute(() -> {
                    // The scale is written and then method_15993 is called on the client thread,
                    // so both steps run together in one task.
                    client.field_1690.field_1868.method_41748(scale);
                    client.method_15993(); // re-apply so the UI actually resizes
                });
            }, "bgplus-gui-scale");
            t.setDaemon(true);
            t.start();
        });
    }

    /**
     * For every container screen, attaches a key-press listener that dumps the open container's
     * contents to the clipboard when copyContainerDebugKey matches.
     */
    private void registerScreenKeybinds() {
        // Container debug copy: dumps the open container's slots and lore
        // lines to the clipboard.
        net.fabricmc.fabric.api.client.screen.v1.ScreenEvents.AFTER_INIT.register((mc, screen, sw, sh) -> {
            // The pattern variable cs is captured by the listener, so the dump reads the container
            // the listener was attached to.
            if (!(screen instanceof net.minecraft.class_465<?> cs)) return;
            net.fabricmc.fabric.api.client.screen.v1.ScreenKeyboardEvents.afterKeyPress(screen).register((scr, key, scancode, modifiers) -> {
                // Other keys leave the listener immediately, so normal typing in containers is
                // unaffected.
                if (!copyContainerDebugKey.method_1417(key, scancode)) return;
                net.minecraft.class_1703 menu = cs.method_17577();
                StringBuilder sb = new StringBuilder();
                sb.append("Title: ").append(cs.method_25440().getString()).append("\n");
                sb.append("Total slots: ").append(menu.field_7761.size()).append("\n");
                // Empty stacks are skipped, but i is the real slot index. The numbering has gaps,
                // such as [0], [4], [9].
                for (int i = 0; i < menu.field_7761.size(); i++) {
                    net.minecraft.class_1799 stack = menu.field_7761.get(i).method_7677();
                    if (!stack.method_7960()) {
                        // Each filled slot gives a line like "[4] Name x16", followed by one "  >>
                        // " line per lore entry when lore is present.
                        sb.append("[").append(i).append("] ").append(stack.method_7964().getString())
                                .append(" x").append(stack.method_7947()).append("\n");
                        net.minecraft.class_9290 lore = stack.method_57824(net.minecraft.class_9334.field_49632);
                        if (lore != null) {
                            for (net.minecraft.class_2561 line : lore.comp_2400()) {
                                sb.append("  >> ").append(line.getString()).append("\n");
                            }
                        }
                    }
                }
                // trim() drops the final newline before the text is placed on the clipboard.
                mc.field_1774.method_1455(sb.toString().trim());
                if (mc.field_1724 != null)
                    mc.field_1724.method_7353(net.minecraft.class_2561.method_43470("§a[Blockgame+] Container info copied to clipboard."), true);
            });
        });
    }

    /**
     * Registers the whole /bgplus tree in one dispatcher.register call. Each .then adds a sibling
     * subcommand under the literal root. Every executes returns 1, Brigadier's single-success
     * result, even when it only reported an error in chat.
     */
    private void registerCommands() {
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) -> {
            dispatcher.register(ClientCommandManager.literal("bgplus")
                    // ── /bgplus bgi ────────────────────────────────────────
                    // Copies a breakdown of the item held in the main hand to
                    // the clipboard.
                    .then(ClientCommandManager.literal("bgi").executes(ctx -> {
                        // A null dump means the held item could not be broken down. Only the hint
                        // is shown and the clipboard is untouched.
                        String dump = cody.bgplus.client.tooltips.ItemTooltips.debugDump();
                        if (dump == null) {
                            ctx.getSource().sendFeedback(net.minecraft.class_2561.method_43470(
                                    "§e[Blockgame+] Hold a Blockgame item in your main hand first."));
                        } else {
                            net.minecraft.class_310.method_1551().field_1774.method_1455(dump);
                            ctx.getSource().sendFeedback(net.minecraft.class_2561.method_43470(
                                    "§a[Blockgame+] BGI breakdown copied to clipboard ("
                                            + dump.lines().count() + " lines) - paste it to Claude."));
                        }
                        return 1;
                    }))
                    // ── /bgplus tutorial ───────────────────────────────────
                    // Start, stop, reload or preview the tutorial script.
                    .then(ClientCommandManager.literal("tutorial")
                            .then(ClientCommandManager.literal("start").executes(ctx -> {
                                cody.bgplus.client.tutorial.TutorialEngine.start();
                                return 1;
                            }))
                            .then(ClientCommandManager.literal("stop").executes(ctx -> {
                                cody.bgplus.client.tutorial.TutorialEngine.stop(true);
                                return 1;
                            }))
                            .then(ClientCommandManager.literal("reload").executes(ctx -> {
                                cody.bgplus.client.tutorial.TutorialEngine.reload();
                                ctx.getSource().sendFeedback(net.minecraft.class_2561.method_43470(
                                        "§a[Blockgame+] Tutorial script reloaded."));
                                return 1;
                            }))
                            // Preview a single step by index.
                            .then(ClientCommandManager.literal("step")
                                    .then(ClientCommandManager.argument("index", com.mojang.brigadier.arguments.IntegerArgumentType.integer(0))
                                            .executes(ctx -> {
                                                cody.bgplus.client.tutorial.TutorialEngine.previewStep(
                                                        com.mojang.brigadier.arguments.IntegerArgumentType.getInteger(ctx, "index"));
                                                return 1;
                                            }))))
                    .then(ClientCommandManager.literal("record")
                            .then(ClientCommandManager.literal("start").executes(ctx -> {
                                // The bare form passes null for the name, and the word-argument
                                // form below passes the typed name. Both then echo the file name
                                // the recorder reports.
                                cody.bgplus.client.tutorial.TutorialRecorder.start(null);
                                ctx.getSource().sendFeedback(net.minecraft.class_2561.method_43470(
                                        "§a[Blockgame+] Recording → " + cody.bgplus.client.tutorial.TutorialRecorder.fileName()));
                                return 1;
                            }).then(ClientCommandManager.argument("name", com.mojang.brigadier.arguments.StringArgumentType.word())
                                    .executes(ctx -> {
                                        cody.bgplus.client.tutorial.TutorialRecorder.start(
                                                com.mojang.brigadier.arguments.StringArgumentType.getString(ctx, "name"));
                                        ctx.getSource().sendFeedback(net.minecraft.class_2561.method_43470(
                                                "§a[Blockgame+] Recording → " + cody.bgplus.client.tutorial.TutorialRecorder.fileName()));
                                        return 1;
                                    })))
                            .then(ClientCommandManager.literal("stop").executes(ctx -> {
                                // The file name is read before stop, so the message names the file
                                // just closed.
                                String f = cody.bgplus.client.tutorial.TutorialRecorder.fileName();
                                cody.bgplus.client.tutorial.TutorialRecorder.stop();
                                ctx.getSource().sendFeedback(net.minecraft.class_2561.method_43470(
                                        "§a[Blockgame+] Recording saved: bgplus/recordings/" + f));
                                return 1;
                            }))
                            // Drop a label in the recorded event stream.
                            .then(ClientCommandManager.literal("mark")
                                    .then(ClientCommandManager.argument("note", com.mojang.brigadier.arguments.StringArgumentType.greedyString())
                                            .executes(ctx -> {
                                                cody.bgplus.client.tutorial.TutorialRecorder.mark(
                                                        com.mojang.brigadier.arguments.StringArgumentType.getString(ctx, "note"));
                                                ctx.getSource().sendFeedback(net.minecraft.class_2561.method_43470(
                                                        "§7[Blockgame+] mark: " + com.mojang.brigadier.arguments.StringArgumentType.getString(ctx, "note")));
                                                return 1;
                                            })))
                            // Toggle one-shot join-recording: the next JOIN
                            // starts a recording and clears the flag.
                            .then(ClientCommandManager.literal("auto").executes(ctx -> {
                                ModConfig cfg = ModConfig.get();
                                // Toggled and saved right away. The JOIN handler in
                                // onInitializeClient reads and clears this flag.
                                cfg.tutorialRecordOnJoin = !cfg.tutorialRecordOnJoin;
                                AutoConfig.getConfigHolder(ModConfig.class).save();
                                ctx.getSource().sendFeedback(net.minecraft.class_2561.method_43470(cfg.tutorialRecordOnJoin
                                        ? "§a[Blockgame+] Armed - recording starts at the NEXT join (any account, this instance). One-shot."
                                        : "§7[Blockgame+] Join-recording disarmed."));
                                return 1;
                            })))
                    // Copy the last captured action-bar text to the clipboard.
                    .then(ClientCommandManager.literal("copy").executes(ctx -> {
                        // Whatever ActionBarTracker last stored is copied as-is and echoed in the
                        // feedback line.
                        String text = ActionBarTracker.lastText;
                        net.minecraft.class_310.method_1551().field_1774.method_1455(text);
                        ctx.getSource().sendFeedback(net.minecraft.class_2561.method_43470(
                                "[Blockgame+] Copied to clipboard: " + text));
                        return 1;
                    }))
                    .then(ClientCommandManager.literal("booty")
                            .then(ClientCommandManager.literal("export").executes(ctx -> {
                                net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
                                // The export helper returns the file name, which is echoed along
                                // with a ready-made import command for the same file.
                                String filename = cody.bgplus.client.features.BootyTrackerFeature.handleExportCommand(mc);
                                ctx.getSource().sendFeedback(net.minecraft.class_2561.method_43470(
                                        "§a[Blockgame+] State exported: §fbgplus/exports/" + filename
                                                + "\n§7Share this file or use §f/bgplus booty import " + filename + " §7to load it on another instance."));
                                return 1;
                            }))
                            .then(ClientCommandManager.literal("import")
                                    .then(ClientCommandManager.argument("filename", com.mojang.brigadier.arguments.StringArgumentType.greedyString())
                                            .executes(ctx -> {
                                                net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
                                                String filename = com.mojang.brigadier.arguments.StringArgumentType.getString(ctx, "filename");
                                                int count = cody.bgplus.client.features.BootyTrackerFeature.handleImportCommand(mc, filename);
                                                // A negative count signals failure. Zero is a
                                                // success that added no new chests.
                                                if (count >= 0) {
                                                    ctx.getSource().sendFeedback(net.minecraft.class_2561.method_43470(
                                                            "§a[Blockgame+] Imported §f" + count + "§a new chests from §f" + filename + "§a."));
                                                } else {
                                                    ctx.getSource().sendFeedback(net.minecraft.class_2561.method_43470(
                                                            "§c[Blockgame+] Import failed - make sure §f" + filename + "§c is in the §fbgplus/exports/§c folder."));
                                                }
                                                return 1;
                                            }))))
                    // ── /bgplus xaero ─────────────────────────────────────
                    // Manual export to, removal from, and diagnostics for
                    // Xaero's waypoint file.
                    .then(ClientCommandManager.literal("xaero")
                            .then(ClientCommandManager.literal("export").executes(ctx -> {
                                // Negative signals a write failure, as with the booty import. Zero
                                // or more is the number of waypoints written.
                                int count = cody.bgplus.client.map.XaeroExport.export(cody.bgplus.client.config.ModConfig.get());
                                ctx.getSource().sendFeedback(net.minecraft.class_2561.method_43470(
                                        count >= 0
                                                ? "§a[Blockgame+] Exported §f" + count + "§a waypoint(s) to Xaero. §7Rejoin the server to see them (Xaero reloads on world load)."
                                                : "§c[Blockgame+] Export failed - couldn't write Xaero's waypoint file. Run §f/bgplus xaero info§c to check the folder."));
                                return 1;
                            }))
                            .then(ClientCommandManager.literal("clear").executes(ctx -> {
                                // A false result is reported as there being nothing to remove.
                                boolean ok = cody.bgplus.client.map.XaeroExport.clear(cody.bgplus.client.config.ModConfig.get());
                                ctx.getSource().sendFeedback(net.minecraft.class_2561.method_43470(
                                        ok
                                                ? "§a[Blockgame+] Removed Blockgame+ waypoints from Xaero. §7Rejoin the server for Xaero to pick it up."
                                                : "§7[Blockgame+] Nothing to remove - no Xaero waypoint file found."));
                                return 1;
                            }))
                            .then(ClientCommandManager.literal("info").executes(ctx -> {
                                printXaeroDiagnostic(ctx.getSource());
                                return 1;
                            })))
                    .then(ClientCommandManager.literal("profile")
                            .then(ClientCommandManager.literal("refresh").executes(ctx -> {
                                net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
                                // The flag is raised before the command string is sent, so
                                // ProfileTracker already sees it when anything reacts to the
                                // /profile reply.
                                ProfileTracker.pendingAutoClose = true;
                                if (mc.field_1724 != null) {
                                    // When client.field_1724 is null nothing is sent, yet the
                                    // feedback still says it was sent and the flag stays raised.
                                    mc.field_1724.field_3944.method_45730("profile");
                                }
                                ctx.getSource().sendFeedback(net.minecraft.class_2561.method_43470(
                                        "§7[Blockgame+] Sent §f/profile§7 - will auto-close after reading buff slots."));
                                return 1;
                            })))
                    // ── /bgplus session ───────────────────────────────────
                    // Stats for the current login session: play time, coins
                    // earned, fish caught, chests opened, and XP gained.
                    .then(ClientCommandManager.literal("session").executes(ctx -> {
                        printSessionSummary(ctx.getSource());
                        return 1;
                    }))
                    .then(ClientCommandManager.literal("map")
                            // /bgplus map reset — wipe the local map tiles for
                            // this dimension. Local-only; the server's
                            // maptiles/ folder is not touched.
                            .then(ClientCommandManager.literal("reset").executes(ctx -> {
                                // A negative result from resetLocalTiles is reported as failure;
                                // otherwise n is the number of tiles removed.
                                int n = MapExportFeature.resetLocalTiles();
                                if (n >= 0) {
                                    ctx.getSource().sendFeedback(net.minecraft.class_2561.method_43470(
                                            "§a[Blockgame+] Cleared §f" + n + "§a local map tile(s) for this dimension. Re-explore to regenerate.\n§7(For a full team wipe, also delete the server's §fmaptiles/§7 folder.)"));
                                } else {
                                    ctx.getSource().sendFeedback(net.minecraft.class_2561.method_43470(
                                            "§c[Blockgame+] Map reset failed - are you in a world with the map feature on?"));
                                }
                                return 1;
                            }))
                            // Custom WP marker icons - drop a PNG named after a
                            // category into bgplus/marker-icons/, then run this.
                            .then(ClientCommandManager.literal("reloadicons").executes(ctx -> {
                                // The icons are reloaded first, then the map waypoints are
                                // refreshed so the new icons show. The count reported is the
                                // number of PNGs loaded.
                                int n = cody.bgplus.client.map.MarkerIcons.reload();
                                cody.bgplus.client.map.MapWaypoints.refresh();
                                ctx.getSource().sendFeedback(net.minecraft.class_2561.method_43470(
                                        "§a[Blockgame+] Loaded §f" + n + "§a custom marker icon(s) from §fbgplus/marker-icons/§a.\n§7Name a PNG after a category (e.g. §fTower.png§7, §fSupply Drops.png§7) and it replaces that dot."));
                                return 1;
                            }))
                            // Manual wipe of chests, structures, supply drops and
                            // custom waypoints in the resource dimension.
                            .then(ClientCommandManager.literal("clearwaypoints").executes(ctx -> {
                                // Chests and structure scans are cleared without a count, so only
                                // supply drops and custom waypoints are numbered in the reply.
                                cody.bgplus.client.features.BootyStateManager.get().clearChests();
                                cody.bgplus.client.features.StructurePrintFeature.clearScans();
                                int supply = cody.bgplus.client.stats.SupplyDropTracker.get().clearAll();
                                // Only custom waypoints in "resource" are removed;
                                // those in other dimensions are kept.
                                int customs = cody.bgplus.client.map.CustomWaypoints.removeByDim("resource");
                                ctx.getSource().sendFeedback(net.minecraft.class_2561.method_43470(
                                        "§a[Blockgame+] Cleared booty, structures, §f" + supply + "§a supply drop(s) and §f" + customs + "§a Myrk waypoint(s). Your home/town waypoints are kept.\n§7(Separate from §fmap reset§7, which clears terrain tiles.)"));
                                return 1;
                            })))
                    // ── /bgplus death ────────────────────────────────────
                    // Show (or clear) the last waypoint where the player died.
                    .then(ClientCommandManager.literal("death")
                            .then(ClientCommandManager.literal("clear").executes(ctx -> {
                                // Checking current() first lets the reply tell "nothing to clear"
                                // apart from a real clear.
                                cody.bgplus.client.features.DeathWaypointFeature.DeathPoint dp =
                                        cody.bgplus.client.features.DeathWaypointFeature.current();
                                if (dp == null) {
                                    ctx.getSource().sendFeedback(net.minecraft.class_2561.method_43470(
                                            "§7[Blockgame+] No death waypoint set."));
                                } else {
                                    cody.bgplus.client.features.DeathWaypointFeature.clear();
                                    ctx.getSource().sendFeedback(net.minecraft.class_2561.method_43470(
                                            "§a[Blockgame+] Death waypoint cleared."));
                                }
                                return 1;
                            }))
                            // `/bgplus death` with no subcommand → print the
                            // current waypoint (if any) to chat.
                            .executes(ctx -> {
                                cody.bgplus.client.features.DeathWaypointFeature.DeathPoint dp =
                                        cody.bgplus.client.features.DeathWaypointFeature.current();
                                if (dp == null) {
                                    ctx.getSource().sendFeedback(net.minecraft.class_2561.method_43470(
                                            "§7[Blockgame+] No death waypoint set. One drops automatically when you die."));
                                } else {
                                    ctx.getSource().sendFeedback(net.minecraft.class_2561.method_43470(
                                            "§c☠ §f[Blockgame+] Last death: §c" + dp.x + ", " + dp.y + ", " + dp.z
                                                    + "§f in §c" + dp.dim + "§f. §7(/bgplus death clear to remove)"));
                                }
                                return 1;
                            }))
                    // ── /bgplus track ──────────────────────────────────────
                    // No-arg: toggle tracking the held item. `track list`:
                    // show the list. `track clear`: wipe the list.
                    .then(ClientCommandManager.literal("track")
                        .then(ClientCommandManager.literal("clear").executes(ctx -> {
                            // clear returns how many items were removed, reported even when it is
                            // zero.
                            int n = cody.bgplus.client.features.ItemTrackerFeature.clear();
                            ctx.getSource().sendFeedback(net.minecraft.class_2561.method_43470(
                                    "§a[Blockgame+] Cleared §f" + n + "§a tracked item(s)."));
                            return 1;
                        }))
                        .then(ClientCommandManager.literal("list").executes(ctx -> {
                            java.util.List<String> names = cody.bgplus.client.features.ItemTrackerFeature.trackedNames();
                            if (names.isEmpty()) {
                                ctx.getSource().sendFeedback(net.minecraft.class_2561.method_43470(
                                        "§7[Blockgame+] Not tracking any items. Hold one and run §f/bgplus track§7."));
                            } else {
                                ctx.getSource().sendFeedback(net.minecraft.class_2561.method_43470(
                                        "§e[Blockgame+] Tracking: §f" + String.join("§7, §f", names)));
                            }
                            return 1;
                        }))
                        .executes(ctx -> {
                            // The bare command behaves like trackHeldItemKey: both call toggleHeld
                            // with the client.
                            cody.bgplus.client.features.ItemTrackerFeature.toggleHeld(net.minecraft.class_310.method_1551());
                            return 1;
                        }))
                    // ── /bgplus feedback ───────────────────────────────────
                    // Opens the feedback screen on the next tick.
                    .then(ClientCommandManager.literal("feedback").executes(ctx -> {
                        // Only the flag is set here; the screen opens from the tick handler.
                        openFeedbackPending = true;
                        return 1;
                    }))
                    // ── /bgplus emotes: list the chat-emote registry ──────
                    .then(ClientCommandManager.literal("emotes").executes(ctx -> {
                        StringBuilder sb = new StringBuilder("§e[Blockgame+] Chat emotes: §f");
                        boolean first = true;
                        for (String n : cody.bgplus.client.features.ChatEmotesFeature.names()) {
                            // The first flag keeps a separator off the front. Three names a, b, c
                            // come out as ":a:, :b:, :c:".
                            if (!first) sb.append("§7, §f");
                            sb.append(":").append(n).append(":");
                            first = false;
                        }
                        sb.append("\n§7Type one in chat and it expands when you send.");
                        ctx.getSource().sendFeedback(net.minecraft.class_2561.method_43470(sb.toString()));
                        return 1;
                    }))
                    // ── /bgplus online : who has Blockgame+ running ───────
                    // Reads the live set the PresenceClient maintains.
                    .then(ClientCommandManager.literal("online").executes(ctx -> {
                        var src = ctx.getSource();
                        // The checks run in order: presence disabled, then not yet connected, then
                        // an empty list. Each case gets its own message and returns before the
                        // list is read.
                        if (!ModConfig.get().presenceEnabled) {
                            src.sendFeedback(net.minecraft.class_2561.method_43470(
                                    "§e[Blockgame+] Presence is off. Enable §fShow who's online§e in Settings -> Community."));
                            return 1;
                        }
                        if (!cody.bgplus.client.community.PresenceClient.isConnected()) {
                            src.sendFeedback(net.minecraft.class_2561.method_43470(
                                    "§e[Blockgame+] Presence is connecting... try again in a moment."));
                            return 1;
                        }
                        java.util.List<String> names = cody.bgplus.client.community.PresenceClient.onlineNames();
                        if (names.isEmpty()) {
                            src.sendFeedback(net.minecraft.class_2561.method_43470(
                                    "§7[Blockgame+] No Blockgame+ players online right now."));
                        } else {
                            src.sendFeedback(net.minecraft.class_2561.method_43470(
                                    "§e[Blockgame+] Online (§f" + names.size() + "§e): §f" + String.join("§7, §f", names)));
                        }
                        return 1;
                    }))
                    // ── /bgplus board : open the bulletin board ────────
                    .then(ClientCommandManager.literal("board").executes(ctx -> {
                        // showBoard is queued with execute instead of being called inline, so it
                        // runs as a later task on the client thread.
                        net.minecraft.class_310.method_1551().execute(() ->
                                cody.bgplus.client.features.BulletinFeature.showBoard(
                                        net.minecraft.class_310.method_1551()));
                        return 1;
                    }))
                    // ── /bgplus broadcast <text> : post a bulletin ──────
                    // Admin-gated; the result is reported in chat from the
                    // CommunityClient callback.
                    .then(ClientCommandManager.literal("broadcast")
                            // ── /bgplus broadcast delete <id> ── remove a
                            // bulletin by id. Registered before the catch-all
                            // <message> arg so the literal "delete" isn't
                            // swallowed as the start of a broadcast.
                            .then(ClientCommandManager.literal("delete")
                                    .then(ClientCommandManager.argument("id", com.mojang.brigadier.arguments.IntegerArgumentType.integer(1))
                                            .executes(ctx -> {
                                                var src = ctx.getSource();
                                                ModConfig cfg = ModConfig.get();
                                                // The role check compares the stored communityRole
                                                // string, ignoring case. Any other role gets the
                                                // refusal and no request is sent.
                                                if (!"admin".equalsIgnoreCase(cfg.communityRole)) {
                                                    src.sendFeedback(net.minecraft.class_2561.method_43470(
                                                            "§c[Blockgame+] Admins only."));
                                                    return 1;
                                                }
                                                int id = com.mojang.brigadier.arguments.IntegerArgumentType.getInteger(ctx, "id");
                                                CommunityClient.deleteBulletin(
                                                        cfg.communityEndpointUrl, cfg.communityToken, id,
                                                        ok -> net.minecraft.class_310.method_1551().execute(() -> {
                                                            var p = net.minecraft.class_310.method_1551().field_1724;
                                                            if (p != null) p.method_7353(net.minecraft.class_2561.method_43470(
                                                                    ok
                                                                            ? "§a[Blockgame+] Removed bulletin §f#" + id + "§a."
                                                                            : "§c[Blockgame+] Couldn't remove that bulletin."), false);
                                                        }));
                                                return 1;
                                            })))
                            .then(ClientCommandManager.argument("message", com.mojang.brigadier.arguments.StringArgumentType.greedyString())
                                    .executes(ctx -> {
                                        var src = ctx.getSource();
                                        ModConfig cfg = ModConfig.get();
                                        if (!"admin".equalsIgnoreCase(cfg.communityRole)) {
                                            src.sendFeedback(net.minecraft.class_2561.method_43470(
                                                    "§c[Blockgame+] Only admins can post bulletins."));
                                            return 1;
                                        }
                                        String message = com.mojang.brigadier.arguments.StringArgumentType.getString(ctx, "message");
                                        // Posts with the stored endpoint, token and username.
                                        // Success or failure is reported later from the callback,
                                        // not in this handler's return value.
                                        CommunityClient.submitBulletin(
                                                cfg.communityEndpointUrl, cfg.communityToken,
                                                cfg.communityUsername, message,
                                                ok -> net.minecraft.class_310.method_1551().execute(() -> {
                                                    var p = net.minecraft.class_310.method_1551().field_1724;
                                                    if (p != null) p.method_7353(net.minecraft.class_2561.method_43470(
                                                            ok
                                                                    ? "§a[Blockgame+] Bulletin posted to the board."
                                                                    : "§c[Blockgame+] Failed to post (are you still an admin?)."), false);
                                                }));
                                        return 1;
                                    })))
                    // ── /bgplus pending : open the approvals screen (admin-only) ──
                    .then(ClientCommandManager.literal("pending").executes(ctx -> {
                        // The same admin-role gate as broadcast. A non-admin never sets the
                        // pending flag.
                        if (!"admin".equalsIgnoreCase(ModConfig.get().communityRole)) {
                            ctx.getSource().sendFeedback(net.minecraft.class_2561.method_43470(
                                    "§c[Blockgame+] That's an admin-only command."));
                            return 1;
                        }
                        openPendingPending = true;
                        return 1;
                    }))
                    // ── /bgplus channel [name] ─────
                    // Show the active chat channel (no arg) or switch to a
                    // named one.
                    .then(ClientCommandManager.literal("channel")
                            .executes(ctx -> {
                                cody.bgplus.client.features.ChatChannelManager.Channel ch =
                                        cody.bgplus.client.features.ChatChannelManager.active();
                                if (ch != null) {
                                    ctx.getSource().sendFeedback(net.minecraft.class_2561.method_43470(
                                            "§7[Blockgame+] You're in " + ch.label
                                                    + "§7. §f/bgplus channel off§7 to leave."));
                                } else {
                                    ctx.getSource().sendFeedback(net.minecraft.class_2561.method_43470(
                                            "§7[Blockgame+] Normal chat. Switch with §f/bgplus channel <name>§7. Channels: §f"
                                                    + String.join("§7, §f", cody.bgplus.client.features.ChatChannelManager.ids())));
                                }
                                return 1;
                            })
                            .then(ClientCommandManager.argument("name", com.mojang.brigadier.arguments.StringArgumentType.word())
                                    .executes(ctx -> {
                                        // setActive returns the reply text itself, so every
                                        // outcome, known or unknown name, is worded by
                                        // ChatChannelManager.
                                        ctx.getSource().sendFeedback(net.minecraft.class_2561.method_43470(
                                                cody.bgplus.client.features.ChatChannelManager.setActive(
                                                        com.mojang.brigadier.arguments.StringArgumentType.getString(ctx, "name"))));
                                        return 1;
                                    })))
                    // ── /bgplus modchat <msg> : private admin-only chat ──
                    // Bare command shows usage.
                    .then(ClientCommandManager.literal("modchat")
                            .executes(ctx -> {
                                ctx.getSource().sendFeedback(net.minecraft.class_2561.method_43470(
                                        "§c[Mod Chat] §7Usage: §f/bgplus modchat <message>"));
                                return 1;
                            })
                            .then(ClientCommandManager.argument("message", com.mojang.brigadier.arguments.StringArgumentType.greedyString())
                                    .executes(ctx -> {
                                        var src = ctx.getSource();
                                        ModConfig cfg = ModConfig.get();
                                        // The admin role is checked before the enabled setting, so
                                        // a non-admin always gets the admin message even when mod
                                        // chat is off.
                                        if (!"admin".equalsIgnoreCase(cfg.communityRole)) {
                                            src.sendFeedback(net.minecraft.class_2561.method_43470(
                                                    "§c[Blockgame+] Mod chat is for admins only."));
                                            return 1;
                                        }
                                        if (!cfg.adminChatEnabled) {
                                            src.sendFeedback(net.minecraft.class_2561.method_43470(
                                                    "§e[Blockgame+] Mod chat is disabled - enable it in Settings -> Community."));
                                            return 1;
                                        }
                                        String message = com.mojang.brigadier.arguments.StringArgumentType.getString(ctx, "message");
                                        // A false return from sendChat is taken as "still
                                        // connecting"; a successful send prints nothing here.
                                        if (!cody.bgplus.client.community.AdminChatClient.sendChat(message)) {
                                            src.sendFeedback(net.minecraft.class_2561.method_43470(
                                                    "§e[Blockgame+] Mod chat is connecting... try again in a moment."));
                                        }
                                        return 1;
                                    })))
                    // ── /bgplus audio : pool-exhaustion diagnostic ───────
                    // Reports the free OpenAL source count + AL error code.
                    .then(ClientCommandManager.literal("audio").executes(ctx -> {
                        var src = ctx.getSource();
                        // Probe on the game thread.
                        net.minecraft.class_310.method_1551().execute(() -> probeAudioPool(src));
                        return 1;
                    }))
                    // ── /bgplus guide : open the Help screen ─
                    // `guide setup` opens the first-setup tour instead.
                    .then(ClientCommandManager.literal("guide").executes(ctx -> {
                        // Bare guide clears openGuideSetup, so an earlier "guide setup" that has
                        // not opened yet turns into the normal Help screen.
                        openGuidePending = true;
                        openGuideSetup = false;
                        return 1;
                    })
                    .then(ClientCommandManager.literal("setup").executes(ctx -> {
                        // Both flags are set. The tick handler checks openGuideSetup when it
                        // consumes openGuidePending.
                        openGuidePending = true;
                        openGuideSetup = true;
                        return 1;
                    })))
                    // ── /bgplus news : open the news screen ──
                    .then(ClientCommandManager.literal("news").executes(ctx -> {
                        // Deferred like feedback and guide; the news key opens the same screen
                        // directly.
                        openNewsPending = true;
                        return 1;
                    }))
            );
        });
    }

    /**
     * Builds the /bgplus session panel from SessionTracker's start time. Fish and chest counts are
     * filtered by that same start, so every figure covers the period since the last join reset.
     */
    private static void printSessionSummary(
            FabricClientCommandSource src) {
        long start = SessionTracker.startMs();
        // Elapsed time is measured at the moment the command runs.
        long durMs = System.currentTimeMillis() - start;
        long coins = SessionTracker.coins();
        long fish = cody.bgplus.client.stats.FishingTracker.get().catchesSince(start);
        int chests = LootStatsTracker.get().chestsSince(start);
        java.util.Map<String, Long> xp = SessionTracker.xpDescending();

        src.sendFeedback(net.minecraft.class_2561.method_43470("§6§l=== Blockgame+ Session ==="));
        src.sendFeedback(net.minecraft.class_2561.method_43470("§7Time played: §f" + fmtDuration(durMs)));
        // %,d adds grouping separators, so 12345 coins print as +12,345 in an English locale.
        src.sendFeedback(net.minecraft.class_2561.method_43470("§7Coins earned: §e+" + String.format("%,d", coins)));
        src.sendFeedback(net.minecraft.class_2561.method_43470("§7Fish caught: §b" + fish));
        src.sendFeedback(net.minecraft.class_2561.method_43470("§7Chests opened: §a" + chests));
        if (xp.isEmpty()) {
            src.sendFeedback(net.minecraft.class_2561.method_43470("§7XP gained: §8none yet"));
        } else {
            src.sendFeedback(net.minecraft.class_2561.method_43470("§7XP gained:"));
            int shown = 0;
            for (var entry : xp.entrySet()) {
                // The post-increment check lets entries 0 through 7 print and stops at the ninth,
                // so at most eight lines appear in the map's iteration order.
                if (shown++ >= 8) break; // keep chat tidy: at most 8 entries
                src.sendFeedback(net.minecraft.class_2561.method_43470(
                        "  §7• §f" + entry.getKey() + " §a+" + String.format("%,d", entry.getValue())));
            }
        }
    }

    /** Prints which Xaero folder is used, whether its waypoint file exists,
     *  and which Xaero server folders are on disk. */
    private static void printXaeroDiagnostic(
            FabricClientCommandSource src) {
        cody.bgplus.client.config.ModConfig cfg = cody.bgplus.client.config.ModConfig.get();
        java.nio.file.Path root = net.fabricmc.loader.api.FabricLoader.getInstance()
                .getGameDir().resolve("xaero/minimap");
        String resolved = cody.bgplus.client.map.XaeroExport.resolveXaeroFolder(cfg);
        // The checked file is a fixed name inside a fixed subfolder of the resolved folder, under
        // the game directory's minimap folder.
        java.nio.file.Path wpFile = root.resolve(resolved)
                .resolve("dim%minecraft$resource")
                .resolve("cm$new_1.txt");
        // Only existence is tested here. A file that exists but cannot be read still shows as
        // existing, with 0 lines from countLines.
        boolean exists = java.nio.file.Files.exists(wpFile);

        // Null when not connected to a server, shown as "(none)" below.
        net.minecraft.class_642 server = net.minecraft.class_310.method_1551().method_1558();

        src.sendFeedback(net.minecraft.class_2561.method_43470("§6=== Blockgame+ Xaero diagnostic ==="));
        src.sendFeedback(net.minecraft.class_2561.method_43470("§7Config folder: §f"
                + (cfg.bootyXaeroFolder == null || cfg.bootyXaeroFolder.isBlank() ? "(blank → auto-detect)" : cfg.bootyXaeroFolder)));
        src.sendFeedback(net.minecraft.class_2561.method_43470("§7Connected IP: §f"
                + (server != null && server.field_3761 != null ? server.field_3761 : "(none)")));
        src.sendFeedback(net.minecraft.class_2561.method_43470("§7→ Using folder: §e" + resolved));
        src.sendFeedback(net.minecraft.class_2561.method_43470("§7Waypoint file: "
                + (exists ? "§aexists §7(" + countLines(wpFile) + " lines)" : "§cMISSING")));

        // List the server folders Xaero wrote on this machine, so the user can
        // tell whether the resolved folder matches a real one.
        src.sendFeedback(net.minecraft.class_2561.method_43470("§7Xaero server folders on disk:"));
        // Files.list throws when the root folder is missing. The catch below prints the exception
        // message in place of the folder list.
        try (java.util.stream.Stream<java.nio.file.Path> dirs = java.nio.file.Files.list(root)) {
            // A one-element array, because a lambda can only capture effectively final locals and
            // this flag must be set inside forEach.
            boolean[] any = { false };
            dirs.filter(java.nio.file.Files::isDirectory)
                .filter(p -> p.getFileName().toString().startsWith("Multiplayer_"))
                .forEach(p -> {
                    any[0] = true;
                    boolean hasDim = java.nio.file.Files.isDirectory(
                            p.resolve("dim%minecraft$resource"));
                    src.sendFeedback(net.minecraft.class_2561.method_43470("  §8• §f"
                            + p.getFileName() + (hasDim ? " §a[resource dim ✓]" : " §8[no resource dim]")));
                });
            if (!any[0]) {
                src.sendFeedback(net.minecraft.class_2561.method_43470("  §c(none - is Xaero installed, and have you opened the minimap here?)"));
            }
        } catch (Exception e) {
            src.sendFeedback(net.minecraft.class_2561.method_43470("  §c" + e.getMessage()));
        }
        src.sendFeedback(net.minecraft.class_2561.method_43470("§7If the §efolder in use§7 has §a[resource dim ✓]§7 and shows your waypoint count, make sure that set is the active one in Xaero's waypoint menu."));
    }

    /**
     * Returns the number of lines, or 0 on any read error, so a diagnostic line never fails
     * because of it.
     */
    private static long countLines(java.nio.file.Path p) {
        try (java.util.stream.Stream<String> lines = java.nio.file.Files.lines(p)) {
            return lines.count();
        } catch (Exception e) {
            return 0;
        }
    }

    /** Compact "1h 12m" / "8m 23s" / "23s" formatter used by the session panel. */
    private static String fmtDuration(long ms) {
        // Math.max clamps a negative duration to 0, which prints "0s".
        long s = Math.max(0, ms / 1000);
        // For 4,343,000 ms: s = 4343, h = 1, m = 12, sec = 23, giving "1h 12m"; seconds are
        // dropped once hours show.
        long h = s / 3600, m = (s % 3600) / 60, sec = s % 60;
        if (h > 0) return h + "h " + m + "m";
        // Seconds are zero-padded only with minutes, so 503,000 ms prints "8m 23s" and 65,000 ms
        // prints "1m 05s".
        if (m > 0) return m + "m " + String.format("%02d", sec) + "s";
        return sec + "s";
    }

    /**
     * Count free OpenAL sources by allocating them (up to 1024) until that
     * fails, then deleting them. A result of 0 means the pool is exhausted
     * and no new sounds can play.
     */
    private static void probeAudioPool(
            FabricClientCommandSource src) {
        // Drain any pending AL error so we start clean.
        org.lwjgl.openal.AL10.alGetError();
        // Source ids are generated one by one until alGenSources sets an error. At most 1024
        // attempts are made, so "free" tops out at 1024.
        java.util.List<Integer> probed = new java.util.ArrayList<>();
        for (int i = 0; i < 1024; i++) {
            int s = org.lwjgl.openal.AL10.alGenSources();
            // alGetError is read right after each generate. The first failure stops the loop, and
            // that failed id is not kept.
            if (org.lwjgl.openal.AL10.alGetError() != org.lwjgl.openal.AL10.AL_NO_ERROR) break;
            probed.add(s);
        }
        int free = probed.size();
        // Every source obtained by the probe is deleted again, so the probe itself leaves the pool
        // as it found it.
        for (int s : probed) org.lwjgl.openal.AL10.alDeleteSources(s);

        // Number of mono sources the current context allows.
        long ctx = org.lwjgl.openal.ALC10.alcGetCurrentContext();
        long dev = org.lwjgl.openal.ALC10.alcGetContextsDevice(ctx);
        // ALC_MONO_SOURCES is read from the device of the current context. A non-positive value is
        // treated as unknown below.
        int allocated = org.lwjgl.openal.ALC11.alcGetInteger(dev, org.lwjgl.openal.ALC11.ALC_MONO_SOURCES);

        // Read after the cleanup and device queries, so it reflects any error those calls raised
        // rather than the one that ended the probe loop.
        int alErr = org.lwjgl.openal.AL10.alGetError();
        // Case 0 is AL_NO_ERROR. Codes outside the named list are printed in hex.
        String errStr = switch (alErr) {
            case 0                          -> "§aNONE";
            case org.lwjgl.openal.AL10.AL_INVALID_NAME      -> "§cINVALID_NAME";
            case org.lwjgl.openal.AL10.AL_INVALID_ENUM      -> "§cINVALID_ENUM";
            case org.lwjgl.openal.AL10.AL_INVALID_VALUE     -> "§cINVALID_VALUE";
            case org.lwjgl.openal.AL10.AL_INVALID_OPERATION -> "§cINVALID_OPERATION";
            case org.lwjgl.openal.AL10.AL_OUT_OF_MEMORY     -> "§cOUT_OF_MEMORY";
            default                         -> "§c0x" + Integer.toHexString(alErr);
        };

        // Occupied is derived only when the total is known. For example, 255 allowed and 20 free
        // gives 235 occupied; an unknown total prints "?".
        int occupied = allocated > 0 ? allocated - free : -1;
        String occupiedStr = occupied >= 0 ? String.valueOf(occupied) : "?";
        String totalStr    = allocated > 0 ? String.valueOf(allocated) : "?";
        // Zero free is reported first. Otherwise "Nearly full" means free is under 10% of the
        // total: with 255 allowed, 20 free (below 25.5) warns and 30 free is healthy.
        String status = free == 0
                ? "§c⚠ POOL EXHAUSTED"
                : (allocated > 0 && free < allocated * 0.1)
                ? "§e⚠ Nearly full"
                : "§aHealthy";

        src.sendFeedback(net.minecraft.class_2561.method_43470(
                "§a[Blockgame+] §7Audio pool: " + status
                + "§7  ·  §afree§7: §f" + free
                + "§7  ·  §coccupied§7: §f" + occupiedStr
                + "§7  ·  §7total§7: §f" + totalStr
                + "§7  ·  §7AL error§7: " + errStr));

        // Log to console so it shows up in launcher logs too.
        cody.bgplus.BlockgamePlus.LOGGER.info(
                "[Blockgame+] Audio probe - free: {}, occupied: {}, allocated: {}, AL error: 0x{}",
                free, occupiedStr, totalStr, Integer.toHexString(alErr));
    }

    /**
     * Registers every binding through KeyBindingHelper, then hooks the pin-compare key inside
     * container screens. It also adds the one end-of-tick handler that polls all bindings and
     * consumes the pending-screen flags.
     */
    private void registerKeybinds() {
        // All bindings share the "key.categories.bgplus" category string, which groups them
        // together in the controls list.
        openSettingsKey = KeyBindingHelper.registerKeyBinding(new class_304(
                "key.bgplus.open_settings",
                class_3675.class_307.field_1668,
                class_3675.field_16237.method_1444(),
                "key.categories.bgplus"
        ));

        openLayoutEditorKey = KeyBindingHelper.registerKeyBinding(new class_304(
                "key.bgplus.open_layout_editor",
                class_3675.class_307.field_1668,
                class_3675.field_16237.method_1444(),
                "key.categories.bgplus"
        ));

        addLootPingItemKey = KeyBindingHelper.registerKeyBinding(new class_304(
                "key.bgplus.add_loot_ping_item",
                class_3675.class_307.field_1668,
                class_3675.field_16237.method_1444(),
                "key.categories.bgplus"
        ));

        trackHeldItemKey = KeyBindingHelper.registerKeyBinding(new class_304(
                "key.bgplus.track_held_item",
                class_3675.class_307.field_1668,
                class_3675.field_16237.method_1444(),
                "key.categories.bgplus"
        ));

        toggleBootyTrackerKey = KeyBindingHelper.registerKeyBinding(new class_304(
                "key.bgplus.toggle_booty_tracker",
                class_3675.class_307.field_1668,
                class_3675.field_16237.method_1444(),
                "key.categories.bgplus"
        ));

        profileRefreshKey = KeyBindingHelper.registerKeyBinding(new class_304(
                "key.bgplus.profile_refresh",
                class_3675.class_307.field_1668,
                class_3675.field_16237.method_1444(),
                "key.categories.bgplus"
        ));

        copyBossBarDebugKey = KeyBindingHelper.registerKeyBinding(new class_304(
                "key.bgplus.copy_bossbar_debug",
                class_3675.class_307.field_1668,
                class_3675.field_16237.method_1444(),
                "key.categories.bgplus"
        ));

        copyContainerDebugKey = KeyBindingHelper.registerKeyBinding(new class_304(
                "key.bgplus.copy_container_debug",
                class_3675.class_307.field_1668,
                class_3675.field_16237.method_1444(),
                "key.categories.bgplus"
        ));

        openStatsKey = KeyBindingHelper.registerKeyBinding(new class_304(
                "key.bgplus.open_stats",
                class_3675.class_307.field_1668,
                class_3675.field_16237.method_1444(),
                "key.categories.bgplus"
        ));

        partyPingKey = KeyBindingHelper.registerKeyBinding(new class_304(
                "key.bgplus.party_ping",
                class_3675.class_307.field_1668,
                class_3675.field_16237.method_1444(),
                "key.categories.bgplus"
        ));

        exportMapKey = KeyBindingHelper.registerKeyBinding(new class_304(
                "key.bgplus.export_map",
                class_3675.class_307.field_1668,
                class_3675.field_16237.method_1444(),
                "key.categories.bgplus"
        ));

        togglePartyRelayKey = KeyBindingHelper.registerKeyBinding(new class_304(
                "key.bgplus.toggle_party_relay",
                class_3675.class_307.field_1668,
                class_3675.field_16237.method_1444(),
                "key.categories.bgplus"
        ));

        toggleSpellCyclerKey = KeyBindingHelper.registerKeyBinding(new class_304(
                "key.bgplus.toggle_spell_cycler",
                class_3675.class_307.field_1668,
                class_3675.field_16237.method_1444(),
                "key.categories.bgplus"
        ));

        openTeleportMenuKey = KeyBindingHelper.registerKeyBinding(new class_304(
                "key.bgplus.open_teleport_menu",
                class_3675.class_307.field_1668,
                class_3675.field_16237.method_1444(),
                "key.categories.bgplus"
        ));

        openMapKey = KeyBindingHelper.registerKeyBinding(new class_304(
                "key.bgplus.open_map",
                class_3675.class_307.field_1668,
                class_3675.field_16237.method_1444(),
                "key.categories.bgplus"
        ));

        openWaypointManagerKey = KeyBindingHelper.registerKeyBinding(new class_304(
                "key.bgplus.open_waypoint_manager",
                class_3675.class_307.field_1668,
                class_3675.field_16237.method_1444(),
                "key.categories.bgplus"
        ));

        openHelpKey = KeyBindingHelper.registerKeyBinding(new class_304(
                "key.bgplus.open_help",
                class_3675.class_307.field_1668,
                class_3675.field_16237.method_1444(),
                "key.categories.bgplus"
        ));

        openNewsKey = KeyBindingHelper.registerKeyBinding(new class_304(
                "key.bgplus.open_news",
                class_3675.class_307.field_1668,
                class_3675.field_16237.method_1444(),
                "key.categories.bgplus"
        ));

        // The zoom pair is registered with default keys, unlike most bindings above.
        minimapZoomInKey = KeyBindingHelper.registerKeyBinding(new class_304(
                "key.bgplus.minimap_zoom_in",
                class_3675.class_307.field_1668,
                GLFW.GLFW_KEY_EQUAL, // '=' / '+'
                "key.categories.bgplus"
        ));
        minimapZoomOutKey = KeyBindingHelper.registerKeyBinding(new class_304(
                "key.bgplus.minimap_zoom_out",
                class_3675.class_307.field_1668,
                GLFW.GLFW_KEY_MINUS, // '-'
                "key.categories.bgplus"
        ));

        openTalentsKey = KeyBindingHelper.registerKeyBinding(new class_304(
                "key.bgplus.open_talents",
                class_3675.class_307.field_1668,
                GLFW.GLFW_KEY_V,
                "key.categories.bgplus"
        ));

        // Assigned before the AFTER_INIT listener below is registered, though that listener also
        // checks for null.
        pinCompareKey = KeyBindingHelper.registerKeyBinding(new class_304(
                "key.bgplus.pin_compare",
                class_3675.class_307.field_1668,
                GLFW.GLFW_KEY_B,
                "key.categories.bgplus"
        ));
        // While a container screen is open, hovering an item slot and pressing
        // the pin key pins (unpins) that item for tooltip comparison.
        ScreenEvents.AFTER_INIT.register((client, screen, sw, sh) -> {
            // Only container screens get the listener; every other screen is ignored.
            if (!(screen instanceof net.minecraft.class_465<?>)) return;
            net.fabricmc.fabric.api.client.screen.v1.ScreenKeyboardEvents
                    .afterKeyPress(screen).register((scr, key, scancode, modifiers) -> {
                        // Exits early when pinCompareKey is unassigned or its method_1415 check is
                        // true, then again when the pressed key does not match it.
                        if (pinCompareKey == null || pinCompareKey.method_1415()) return;
                        if (!pinCompareKey.method_1417(key, scancode)) return;
                        // Only on the allowed server.
                        if (!ServerGuard.isAllowed()) return;
                        // The cast relies on the AbstractContainerScreenAccessor mixin being
                        // applied to this screen type to read the hovered slot.
                        cody.bgplus.client.mixin.AbstractContainerScreenAccessor acc =
                                (cody.bgplus.client.mixin.AbstractContainerScreenAccessor) scr;
                        net.minecraft.class_1735 slot = acc.bgplus$hoveredSlot();
                        // Needs a hovered slot whose method_7681 check passes. With no hovered
                        // slot the key press does nothing.
                        if (slot != null && slot.method_7681()) {
                            cody.bgplus.client.tooltips.TooltipCompare.togglePin(slot.method_7677());
                        }
                    });
        });

        // A single handler polls every binding each tick. Each while loop repeats its body as long
        // as the binding's poll keeps returning true, so several presses queued within one tick
        // are each handled.
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            while (openSettingsKey.method_1436()) {
                // Screen-opening bindings act only while client.field_1755 is null; presses that
                // arrive otherwise are consumed and dropped.
                if (client.field_1755 == null) {
                    client.method_1507(ModMenuIntegration.buildScreen(null));
                }
            }
            while (openLayoutEditorKey.method_1436()) {
                if (client.field_1755 == null) {
                    client.method_1507(new HudLayoutScreen(null));
                }
            }
            while (addLootPingItemKey.method_1436()) {
                LootPingFeature.addItemInHand(client);
            }
            while (trackHeldItemKey.method_1436()) {
                ItemTrackerFeature.toggleHeld(client);
            }
            while (toggleBootyTrackerKey.method_1436()) {
                ModConfig config = ModConfig.get();
                // Toggled, saved, then announced. The save happens once per press, not once per
                // tick.
                config.bootyTrackerEnabled = !config.bootyTrackerEnabled;
                AutoConfig.getConfigHolder(ModConfig.class).save();
                if (client.field_1724 != null) {
                    client.field_1724.method_7353(
                            net.minecraft.class_2561.method_43470("§e[Blockgame+] Booty Tracker " +
                                    (config.bootyTrackerEnabled ? "§aenabled" : "§cdisabled")), true);
                }
            }
            while (profileRefreshKey.method_1436()) {
                // Send /profile and let ProfileTracker close it again.
                ProfileTracker.pendingAutoClose = true;
                // As with /bgplus profile refresh, the flag is raised even when client.field_1724
                // is null and nothing is sent.
                if (client.field_1724 != null) {
                    client.field_1724.field_3944.method_45730("profile");
                }
            }
            while (openStatsKey.method_1436()) {
                if (client.field_1755 == null) {
                    client.method_1507(new StatsScreen());
                }
            }
            while (partyPingKey.method_1436()) {
                PartyPingFeature.tryPing(client);
            }
            while (exportMapKey.method_1436()) {
                MapExportFeature.status(client);
            }
            while (togglePartyRelayKey.method_1436()) {
                ModConfig cfg = ModConfig.get();
                // Turning the link off also disconnects PartyRelayClient at once. Turning it on
                // only saves the flag and leaves reconnecting to other code.
                cfg.partyRelayEnabled = !cfg.partyRelayEnabled;
                AutoConfig.getConfigHolder(ModConfig.class).save();
                if (!cfg.partyRelayEnabled) {
                    cody.bgplus.client.community.PartyRelayClient.disconnect();
                }
                if (client.field_1724 != null) {
                    client.field_1724.method_7353(
                            net.minecraft.class_2561.method_43470("§e[Blockgame+] Party link "
                                    + (cfg.partyRelayEnabled
                                            ? "§aON"
                                            : "§cOFF §7(disconnected - no health/pings to or from others)")),
                            true);
                }
            }
            while (openTeleportMenuKey.method_1436()) {
                if (client.field_1755 == null) {
                    client.method_1507(new TeleportMenuScreen(null));
                }
            }
            while (openMapKey.method_1436()) {
                if (client.field_1755 == null) {
                    client.method_1507(new MapScreen());
                }
            }
            // Mini-map zoom: step the config scale by 1.25x per press, clamped
            // to 0.5-8, then persist once so repeated presses don't hammer the
            // disk. No-op if the minimap is off.
            boolean minimapZoomed = false;
            while (minimapZoomInKey.method_1436()) {
                // Zoom requires client.field_1755 to be null and the minimap to be enabled;
                // otherwise the press is consumed with no change.
                if (client.field_1755 == null && ModConfig.get().minimapEnabled) {
                    ModConfig cfg = ModConfig.get();
                    // Each press multiplies by 1.25 and caps at 8: 1.0 becomes 1.25, and 6.5 would
                    // become 8.125, so it stops at 8.0.
                    cfg.minimapScale = (float) Math.min(8.0, cfg.minimapScale * 1.25);
                    minimapZoomed = true;
                }
            }
            while (minimapZoomOutKey.method_1436()) {
                if (client.field_1755 == null && ModConfig.get().minimapEnabled) {
                    ModConfig cfg = ModConfig.get();
                    // Each press divides by 1.25 and floors at 0.5: 0.6 would become 0.48, so it
                    // stops at 0.5.
                    cfg.minimapScale = (float) Math.max(0.5, cfg.minimapScale / 1.25);
                    minimapZoomed = true;
                }
            }
            // One save per tick covers any number of zoom presses made in it.
            if (minimapZoomed) AutoConfig.getConfigHolder(ModConfig.class).save();

            // Talents key: sends /talents to the server.
            while (openTalentsKey.method_1436()) {
                // The talents command is sent only when client.field_1755 is null,
                // client.field_1724 exists and ServerGuard allows the current server.
                if (client.field_1755 == null && client.field_1724 != null) {
                    if (cody.bgplus.client.ServerGuard.isAllowed()) {
                        client.field_1724.field_3944.method_45730("talents");
                    }
                }
            }
            while (openWaypointManagerKey.method_1436()) {
                if (client.field_1755 == null) {
                    client.method_1507(new WaypointManagerScreen(null));
                }
            }
            while (openHelpKey.method_1436()) {
                if (client.field_1755 == null) {
                    client.method_1507(new HelpScreen());
                }
            }
            // Deferred open from /bgplus guide (and guide setup).
            if (openGuidePending && client.field_1755 == null) {
                // Each flag is cleared just before its screen opens. While client.field_1755 is
                // not null the flag stays set, and the open is retried on a later tick.
                openGuidePending = false;
                if (openGuideSetup) {
                    openGuideSetup = false;
                    // A missing "first-setup" tour opens nothing, but both flags are already
                    // cleared, so the request is dropped.
                    HelpTour t = HelpTours.get("first-setup");
                    if (t != null) client.method_1507(new TourOverlay(null, t));
                } else {
                    client.method_1507(new HelpScreen());
                }
            }
            // The deferred opens run in a fixed order: guide, news, feedback, then pending
            // approvals.
            if (openNewsPending && client.field_1755 == null) {
                openNewsPending = false;
                client.method_1507(new NewsScreen());
            }
            // /bgplus feedback opens the feedback screen.
            if (openFeedbackPending && client.field_1755 == null) {
                openFeedbackPending = false;
                client.method_1507(new FeedbackScreen(null));
            }
            // /bgplus pending opens the approvals queue (admin-only).
            if (openPendingPending && client.field_1755 == null) {
                openPendingPending = false;
                client.method_1507(new cody.bgplus.client.gui.AdminPlayersScreen(null));
            }
            while (openNewsKey.method_1436()) {
                if (client.field_1755 == null) {
                    client.method_1507(new NewsScreen());
                }
            }
            while (toggleSpellCyclerKey.method_1436()) {
                ModConfig cfg = ModConfig.get();
                cfg.spellCyclerEnabled = !cfg.spellCyclerEnabled;
                AutoConfig.getConfigHolder(ModConfig.class).save();
                if (client.field_1724 != null) {
                    // The mode label is chosen from spellCycleRespectCooldown and shown only when
                    // the cycler is turned on.
                    String mode = cfg.spellCycleRespectCooldown ? "§7(respect cooldown)" : "§7(machine gun)";
                    client.field_1724.method_7353(
                            net.minecraft.class_2561.method_43470("§e[Blockgame+] Spell Cycler " +
                                    (cfg.spellCyclerEnabled ? "§aON " + mode : "§cOFF")), true);
                }
            }
            while (copyBossBarDebugKey.method_1436()) {
                // The boss-bar map is read through the BossHealthOverlayAccessor mixin on the
                // overlay returned by client.field_1705.method_1740().
                java.util.Map<java.util.UUID, net.minecraft.class_345> events =
                        ((cody.bgplus.client.mixin.BossHealthOverlayAccessor) client.field_1705.method_1740()).bgplus_getEvents();

                if (events.isEmpty()) {
                    if (client.field_1724 != null) {
                        client.field_1724.method_7353(
                                net.minecraft.class_2561.method_43470("§e[Blockgame+] No active boss bars."), true);
                    }
                    // continue moves on to the next queued press, so an empty map is announced
                    // once per press.
                    continue;
                }

                StringBuilder sb = new StringBuilder();
                int i = 1;
                for (net.minecraft.class_345 bar : events.values()) {
                    // Bars are joined with " | " in the map's value order. Each entry prints its
                    // text in quotes and its method_5412 value with four decimals, such as 1.
                    // "Name" 0.5000.
                    if (sb.length() > 0) sb.append(" | ");
                    sb.append(i++).append(". \"").append(bar.method_5414().getString())
                      .append("\" ").append(String.format("%.4f", bar.method_5412()));
                }
                // i started at 1 and was bumped once per bar, so i - 1 in the message equals the
                // number of bars copied.
                client.field_1774.method_1455(sb.toString());
                if (client.field_1724 != null) {
                    client.field_1724.method_7353(
                            net.minecraft.class_2561.method_43470("§a[Blockgame+] Copied " + (i - 1) + " boss bar(s) to clipboard."), true);
                }
            }
        });
    }
}
