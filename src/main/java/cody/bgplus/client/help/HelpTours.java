/*
 * Builds a fixed registry of guided tours once in a static block and looks them up by id. Each
 * tour has an id, a title and an ordered list of steps; the first-setup tour also ends with an
 * action that opens the HUD layout editor. Steps carry text plus optional anchor, demo and apply
 * actions. Most apply actions change the shared config object and save it at once through set. The
 * community step instead starts registration, and its asynchronous reply is handled on the client
 * thread, where it updates and saves the config and reports to chat.
 */
package cody.bgplus.client.help;

import cody.bgplus.client.community.CommunityClient;
import cody.bgplus.client.config.ModConfig;
import cody.bgplus.client.gui.HudLayoutScreen;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import me.shedaniel.autoconfig.AutoConfig;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_310;

/**
 * Built-in guided tours. Each pairs plain-English steps with live demo previews and
 * optional one-click feature activation.
 */
@Environment(EnvType.CLIENT)
public final class HelpTours {

    private HelpTours() {}

    /**
     * A LinkedHashMap keeps the tours in registration order.
     */
    private static final Map<String, HelpTour> TOURS = new LinkedHashMap<>();
    static {
        register(new HelpTour("first-setup", "First-time setup", List.of(
                HelpStep.of("§l§bWelcome to Blockgame+!§r\n\nThis quick setup turns on the features you want - skip any you don't, and change everything later in Settings. Click §fNext ▶§r to begin."),
                HelpStep.of("§eJoin the community§r - §ldo this first!§r One click sends your request to the team server; an admin approves you once. That unlocks everything shared: the §fteam map§r, §fleaderboards§r, §fshared waypoints§r and the live §fparty link§r. Approval can take a while - fire it off now and keep going.")
                        .apply("§aConnect now", HelpTours::connectCommunity),
                HelpStep.of("§eCoin Counter§r - shows your balance and the coins you pick up on your HUD, and hides the spammy coin chat. Here's a live preview.")
                        .anchor("coin").demo("coin").apply("§aEnable Coin Counter", () -> set(c -> c.coinCounterEnabled = true)),
                HelpStep.of("§eAction Bar§r - moves the server's ❤ / 🍖 / 🧪 stats into a tidy, movable HUD widget (and can hide the vanilla one).")
                        .anchor("actionbar").demo("actionbar").apply("§aEnable Action Bar", () -> set(c -> c.actionBarEnabled = true)),
                HelpStep.of("§eMinimap§r - a live corner minimap with coordinates and biome. No Xaero required; it uses the team map you're all building.")
                        .anchor("minimap").demo("minimap").apply("§aEnable Minimap", () -> set(c -> c.minimapEnabled = true)),
                HelpStep.of("§eBooty Tracker§r §7(on by default)§r - in §fMyrkheim§r every Booty chest you open becomes a waypoint, structures are auto-identified, and once you're connected the whole team's finds appear on your map too. Myrk resets every §fFriday§r - the mod archives the old map and starts fresh on its own."),
                HelpStep.of("§eParty HUD§r §7(on by default)§r - party members' faces and live health bars appear whenever you're in a party, with death and low-health alerts. Great for healers; it also glows party members in the world.")
                        .anchor("party").demo("party"),
                HelpStep.of("§eXP Tracker§r - live profession / proficiency levels and your XP-per-hour rate, in a movable widget. (Your levels feed the community leaderboards whether this widget is on or not.)")
                        .anchor("xp").demo("xp").apply("§aEnable XP Tracker", () -> set(c -> { c.xpTrackerEnabled = true; c.xpTrackerWidgetEnabled = true; })),
                HelpStep.of("§eHydration alarm§r §7(on by default)§r - a bell rings when your thirst drops low so dehydration doesn't sneak up on you. Sound, threshold, and on/off live in §fSettings → Hydration Alert§r."),
                HelpStep.of("§a§lLast step - arrange your HUD!§r\n\nThe §fHUD Layout Editor§r lets you §fdrag§r any widget to move it and §fscroll§r over one to resize it. Click below to open it now and place everything where you like. (Open this Guide anytime; all settings live in §fMod Menu§r.)")
        ), () -> class_310.method_1551().method_1507(new HudLayoutScreen(null))));
        // Its apply action does inline what set does: it changes the config, then saves it.
        register(new HelpTour("coin-setup", "Coin Counter setup", List.of(
                HelpStep.of("This is your §eCoin Counter§r - it shows your balance and the coins you pick up, right here on your HUD. Here's a live preview.")
                        .anchor("coin").demo("coin"),
                HelpStep.of("It also hides the spammy §7\"You found N coin!\"§r and §7\"Balance: N$\"§r messages from chat, and can show a coins-per-hour rate.")
                        .anchor("coin").demo("coin"),
                HelpStep.of("You can drag it anywhere later with the HUD Layout Editor. Ready to turn it on?")
                        .anchor("coin").demo("coin").apply("§aEnable Coin Counter", () ->
                                { ModConfig c = ModConfig.get(); c.coinCounterEnabled = true; AutoConfig.getConfigHolder(ModConfig.class).save(); })
        )));
    }

    /**
     * Both a null id and an unknown id give null, so callers must handle a missing tour.
     */
    public static HelpTour get(String id) { return id == null ? null : TOURS.get(id); }
    /**
     * Registering an existing id replaces the earlier tour but keeps that id's original position
     * in the order.
     */
    private static void register(HelpTour t) { TOURS.put(t.id, t); }

    // ── Activation helpers (auto-persist) ────────────────────────────────────
    private static void set(Consumer<ModConfig> m) {
        // Mutates the instance returned by ModConfig.get, then persists it, so the change takes
        // effect at once and survives restarts.
        ModConfig c = ModConfig.get(); m.accept(c);
        AutoConfig.getConfigHolder(ModConfig.class).save();
    }
    private static void msg(class_310 mc, String s) {
        // With no player present, the message is silently dropped.
        if (mc.field_1724 != null) mc.field_1724.method_7353(class_2561.method_43470(s), false);
    }

    /** Kicks off the community self-register flow. */
    private static void connectCommunity() {
        ModConfig cfg = ModConfig.get();
        class_310 mc = class_310.method_1551();
        // Any non-blank token counts as connected, and no request is sent.
        if (!cfg.communityToken.isBlank()) { msg(mc, "§a[Blockgame+] Already connected as §f" + cfg.communityUsername); return; }
        // The username comes from the current session and is both sent and stored.
        String username = mc.method_1548().method_1676();
        msg(mc, "§7[Blockgame+] Connecting as §f" + username + "§7...");
        CommunityClient.register(cfg.communityEndpointUrl, username, result ->
                mc.execute(() -> {
                    if (result.isSuccess()) {
                        cfg.communityToken    = result.token();
                        // Stores the username that was sent, not a name from the result.
                        cfg.communityUsername = username;
                        cfg.communityRole     = result.role();
                        AutoConfig.getConfigHolder(ModConfig.class).save();
                        msg(mc, "§a[Blockgame+] Connected as §f" + username + " §7(" + result.role() + ")");
                    } else if (result.isPending()) {
                        // Only the pending flag is set and the token stays blank, so clicking
                        // again sends another request.
                        cfg.communityPendingApproval = true;
                        AutoConfig.getConfigHolder(ModConfig.class).save();
                        msg(mc, "§e[Blockgame+] Request sent! Once an admin approves you, the mod will connect automatically and let you know.");
                    } else {
                        // On failure nothing in the config changes and nothing is saved.
                        msg(mc, "§c[Blockgame+] Connect failed: " + result.error());
                    }
                }));
    }

}
