package cody.bgplus.client.config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.shedaniel.autoconfig.AutoConfig;
import me.shedaniel.autoconfig.ConfigData;
import me.shedaniel.autoconfig.annotation.Config;
import me.shedaniel.autoconfig.annotation.ConfigEntry;
import me.shedaniel.autoconfig.serializer.GsonConfigSerializer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Single config class driving every setting. AutoConfig generates the settings GUI,
 * including categories.
 */
@Config(name = "bgplus")
@Environment(EnvType.CLIENT)
public class ModConfig implements ConfigData {

    // ---- General (server detection) ----
    @ConfigEntry.Category("general")
    @ConfigEntry.Gui.Tooltip
    public String serverFilter = "";

    /**
     * Hidden from the settings screen but still saved, so entries are added and removed by code
     * only. An empty list is the starting state and must be handled.
     */
    @ConfigEntry.Category("general")
    @ConfigEntry.Gui.Excluded
    public List<TeleportEntry> teleportSpots = new ArrayList<>();

    @ConfigEntry.Category("general")
    @ConfigEntry.Gui.Tooltip
    public boolean deathAutoRespawn = true;

    /** Annotate the map with death markers. */
    @ConfigEntry.Category("general")
    @ConfigEntry.Gui.Tooltip
    public boolean deathWaypointEnabled = true;

    /** GUI scale re-applied after each server join. 0 = off (leave it alone), 1-4 = that scale. */
    @ConfigEntry.Category("general")
    @ConfigEntry.BoundedDiscrete(min = 0, max = 4)
    @ConfigEntry.Gui.Tooltip
    public int forceGuiScale = 0;

    /** Size % for the stats screen (50-200, 100 = default). */
    @ConfigEntry.Category("general")
    @ConfigEntry.BoundedDiscrete(min = 50, max = 200)
    @ConfigEntry.Gui.Tooltip
    public int statsScreenScalePercent = 100;

    /** Plays without servers: no relays, no external calls.
     *  Preserves your data; set false to reconnect. */
    @ConfigEntry.Category("general")
    @ConfigEntry.Gui.Tooltip
    public boolean offlineMode = false;

    /** Reconstruct a world map from rendered chunks. */
    @ConfigEntry.Category("general")
    @ConfigEntry.Gui.Tooltip
    public boolean mapCaptureEnabled = true;

    /** Master switch for ALL map uploads; off = fully local maps. */
    @ConfigEntry.Category("general")
    @ConfigEntry.Gui.Tooltip
    public boolean mapUploadEnabled = true;

    /**
     * Static, so Gson never saves it; it only seeds mapServerUrl. A saved URL is read back over
     * the default, so changing this affects only players whose file has no mapServerUrl key yet.
     */
    public static final String DEFAULT_MAP_SERVER_URL = "https://api.mapsync.example";

    /** Configurable endpoint for the map sync/tile server. */
    @ConfigEntry.Category("general")
    @ConfigEntry.Gui.Tooltip
    public String mapServerUrl = DEFAULT_MAP_SERVER_URL;

    /** Color map tiles from the block textures; off = flat vanilla map colors. */
    @ConfigEntry.Category("general")
    @ConfigEntry.Gui.Tooltip
    public boolean mapTextureColors = true;

    /** Render the shared server map tiles. */
    @ConfigEntry.Category("general")
    @ConfigEntry.Gui.Tooltip
    public boolean mapWebTilesEnabled = true;

    /** One-time guard: texture colors were switched on once; after that your toggle is kept. */
    @ConfigEntry.Category("general")
    @ConfigEntry.Gui.Excluded
    public boolean mapTextureColorsForced = false;

    /** How often (ms) the capture loop scans the loaded world for terrain changes. */
    @ConfigEntry.Category("general")
    @ConfigEntry.Gui.Tooltip
    @ConfigEntry.BoundedDiscrete(min = 100, max = 2000)
    public int mapCaptureIntervalMs = 500;

    /** Minimap/map marker categories the user has hidden. */
    @ConfigEntry.Category("general")
    @ConfigEntry.Gui.Excluded
    public List<String> mapHiddenCategories = new ArrayList<>();

    /** Per-category marker color overrides, keyed by category. */
    @ConfigEntry.Category("general")
    @ConfigEntry.Gui.Excluded
    public Map<String, Integer> mapMarkerColors = new HashMap<>();

    /** Overall map-marker size multiplier (>1 = larger map pins, icons and labels). */
    @ConfigEntry.Category("general")
    public float mapMarkerScale = 1.0f;

    /** Map player-arrow fill color (0xAARRGGBB). */
    @ConfigEntry.Category("general")
    @ConfigEntry.Gui.Excluded
    public int mapPlayerArrowColor = 0xFFFF3030;

    /** Map player-arrow size multiplier (1 = default size). */
    @ConfigEntry.Category("general")
    public float mapPlayerArrowScale = 1.0f;

    /** Map: faint chunk gridlines on the map and minimap (hidden when zoomed far out). */
    @ConfigEntry.Category("general")
    public boolean mapChunkGrid = false;

    /** Map: render marker category icons (off = tiny colored dots). */
    @ConfigEntry.Category("general")
    public boolean mapMarkerIcons = true;

    /** Map: let tiles see through water to the floor. */
    @ConfigEntry.Category("general")
    public boolean mapSeeThroughWater = true;

    /** Hide all potion effect icons from screen corners (effects stay active either way). */
    @ConfigEntry.Category("general")
    public boolean hideEffectIcons = false;

    /** Show a damaged item's durability as a number in place of the bar. */
    @ConfigEntry.Category("general")
    public boolean durabilityNumberEnabled = false;

    /** When enabled, the durability number sits at the top of the slot instead of the bottom. */
    @ConfigEntry.Category("general")
    public boolean durabilityNumberAbove = false;

    /** When enabled, durability is displayed as a percentage instead of current/max. */
    @ConfigEntry.Category("general")
    public boolean durabilityNumberPercent = false;

    /** Expand :emote: shortcuts (e.g. :shrug:) into text emoticons in chat you send;
     *  toggle off to send them as typed. */
    @ConfigEntry.Category("general")
    public boolean chatEmotesEnabled = true;

    /** Lifetime coin tally. Client-local. */
    @ConfigEntry.Category("general")
    @ConfigEntry.Gui.Excluded
    public long lifetimeCoinsCollected = 0L;

    /** Transient "picked up" overlay that pops up when an item enters your inventory. */
    @ConfigEntry.Category("general")
    public boolean pickupWidgetEnabled = false;

    /** How long the pickup overlay stays on screen (ms). */
    @ConfigEntry.Category("general")
    public int pickupWidgetDurationMs = 4000;

    // Pickup overlay position/scale (draggable). Defaults: lower-center.
    @ConfigEntry.Category("general")
    @ConfigEntry.Gui.Excluded
    public float pickupWidgetX = 0.50f;
    /**
     * A 0-1 fraction of screen height, like the coin counter position. The defaults 0.50 and 0.62
     * put the overlay at the horizontal center, a little below mid-height.
     */
    @ConfigEntry.Category("general")
    @ConfigEntry.Gui.Excluded
    public float pickupWidgetY = 0.62f;
    /**
     * Multiplier on the overlay's size; 1.0 means unscaled.
     */
    @ConfigEntry.Category("general")
    @ConfigEntry.Gui.Excluded
    public float pickupWidgetScale = 1.0f;

    /** HUD that tracks how much of each configured item you're carrying, live. */
    @ConfigEntry.Category("general")
    public boolean itemTrackerEnabled = false;

    /** Namespaced item ids to track (e.g. "minecraft:raw_iron"). */
    @ConfigEntry.Category("general")
    @ConfigEntry.Gui.Excluded
    public List<String> itemTrackerIds = new ArrayList<>();

    /** Show tracked items you don't currently have (greyed). */
    @ConfigEntry.Category("general")
    public boolean itemTrackerShowZero = true;

    // Item-tracker HUD position/scale (draggable).
    @ConfigEntry.Category("general")
    @ConfigEntry.Gui.Excluded
    public float itemTrackerX = 0.45f;
    /**
     * Fraction of screen height. 0.70 places the tracker in the lower third.
     */
    @ConfigEntry.Category("general")
    @ConfigEntry.Gui.Excluded
    public float itemTrackerY = 0.70f;
    /**
     * Size multiplier for the tracker HUD; 1.0 means unscaled.
     */
    @ConfigEntry.Category("general")
    @ConfigEntry.Gui.Excluded
    public float itemTrackerScale = 1.0f;

    /** Show waypoint markers (structures, booty, supply, custom) on the map and minimap. */
    @ConfigEntry.Category("general")
    public boolean mapShowWaypoints = true;

    /** Hide markers you're done with: explored structures, looted booty, opened supply drops. */
    @ConfigEntry.Category("general")
    public boolean mapHideVisited = false;

    /** Draw a route through your unvisited waypoints on the map and minimap. */
    @ConfigEntry.Category("general")
    public boolean mapShowRoute = false;

    /** Saved route focus category. */
    @ConfigEntry.Category("general")
    @ConfigEntry.Gui.Excluded
    public String routeFocusCategory = "";

    /** Enable talent profiles. */
    @ConfigEntry.Category("general")
    public boolean talentProfilesEnabled = true;

    /** Current-build widget — small HUD label showing which talent build you're running. */
    @ConfigEntry.Category("general")
    public boolean talentWidgetEnabled = true;

    /** Extended item tooltips. */
    @ConfigEntry.Category("general")
    public boolean itemTooltipsEnabled = true;

    /** Hint line on tooltips. */
    @ConfigEntry.Category("general")
    public boolean itemTooltipsHint = true;

    /** Toggle the extended tooltips with Ctrl. */
    @ConfigEntry.Category("general")
    @ConfigEntry.Gui.Tooltip
    public boolean itemTooltipsToggleCtrl = false;

    /** Pool item stat ranges with your community (upload your rolls, get the merged ranges). */
    @ConfigEntry.Category("general")
    public boolean tooltipCommunitySync = true;

    /** Compare panel while holding Alt: per-stat gain/loss against the equipped (or pinned) item. */
    @ConfigEntry.Category("general")
    @ConfigEntry.Gui.Tooltip
    public boolean tooltipCompareEnabled = true;

    /** One-shot: record the next join session (armed by /bgplus record auto). */
    @ConfigEntry.Category("general")
    @ConfigEntry.Gui.Excluded
    public boolean tutorialRecordOnJoin = false;

    /** Master switch for the tutorial system (first-run prompt + delivering tutorials). */
    @ConfigEntry.Category("general")
    @ConfigEntry.Gui.Tooltip
    public boolean tutorialEnabled = true;

    /** A tutorial has been finished or dismissed (never auto-show again). */
    @ConfigEntry.Category("general")
    @ConfigEntry.Gui.Excluded
    public boolean tutorialCompleted = false;

    // Current-build widget position/scale (draggable).
    @ConfigEntry.Category("general")
    @ConfigEntry.Gui.Excluded
    public float talentWidgetX = 0.020f;
    /**
     * Fraction of screen height. With X at 0.020, the widget sits near the top-left edge.
     */
    @ConfigEntry.Category("general")
    @ConfigEntry.Gui.Excluded
    public float talentWidgetY = 0.160f;
    /**
     * Size multiplier for the current-build widget.
     */
    @ConfigEntry.Category("general")
    @ConfigEntry.Gui.Excluded
    public float talentWidgetScale = 1.0f;

    /** Chosen route destination; minimap draws a line to it. */
    @ConfigEntry.Category("general")
    @ConfigEntry.Gui.Excluded
    public boolean routeDestSet = false;

    /**
     * Meaningful only while routeDestSet is true. 0,0 is a valid block position, so the flag, not
     * a zero value, marks an unset destination.
     */
    @ConfigEntry.Category("general")
    @ConfigEntry.Gui.Excluded
    public int routeDestX = 0;

    /**
     * Pairs with routeDestX and routeDestSet; clear or set all three together.
     */
    @ConfigEntry.Category("general")
    @ConfigEntry.Gui.Excluded
    public int routeDestZ = 0;

    // ---- Minimap ----
    @ConfigEntry.Category("general")
    public boolean minimapEnabled = true;

    /** One-time guard: the minimap defaults ON on a server's FIRST launch, then
     *  respects whatever you set. */
    @ConfigEntry.Category("general")
    @ConfigEntry.Gui.Excluded
    public boolean minimapDefaultedOn = false;

    @ConfigEntry.Category("general")
    public int minimapSize = 120;

    @ConfigEntry.Category("general")
    public float minimapScale = 2.0f;

    /**
     * An int with default 98, so this is not a 0-1 screen fraction like the float widget
     * positions.
     */
    @ConfigEntry.Category("general")
    public int minimapPosX = 98;

    /**
     * Same unit as minimapPosX, not a screen fraction.
     */
    @ConfigEntry.Category("general")
    public int minimapPosY = 2;

    @ConfigEntry.Category("general")
    public boolean minimapShowCoords = true;

    @ConfigEntry.Category("general")
    public boolean minimapShowBiome = true;

    // ---- Location HUD ----
    @ConfigEntry.Category("general")
    @ConfigEntry.Gui.Tooltip
    public boolean showChunkCoords = false; // append chunk + region coordinates

    @ConfigEntry.Category("general")
    @ConfigEntry.Gui.Tooltip
    public boolean helpServerEnabled = true;

    @ConfigEntry.Category("general")
    @ConfigEntry.Gui.Tooltip
    public boolean notificationsEnabled = true; // in-game mod/server notices

    /** Last update-notice version you dismissed (prevents repeat banners). */
    @ConfigEntry.Category("general")
    @ConfigEntry.Gui.Excluded
    public String lastSeenNotificationVersion = "";

    /** One-time first-run setup prompt. */
    @ConfigEntry.Category("general")
    @ConfigEntry.Gui.Excluded
    public boolean setupPromptShown = false;

    // ---- Hunger / hydration alert ----
    @ConfigEntry.Category("hunger_alert")
    @ConfigEntry.Gui.Tooltip
    public boolean hungerAlertEnabled = true;

    /**
     * BoundedDiscrete bounds only the GUI slider, here 0-20. This class does not override
     * validatePostLoad, so a hand-edited file can carry an out-of-range value for any bounded
     * field.
     */
    @ConfigEntry.Category("hunger_alert")
    @ConfigEntry.BoundedDiscrete(min = 0, max = 20)
    @ConfigEntry.Gui.Tooltip
    public int thirstThreshold = 10;

    /**
     * Slider range 5-120 seconds.
     */
    @ConfigEntry.Category("hunger_alert")
    @ConfigEntry.BoundedDiscrete(min = 5, max = 120)
    @ConfigEntry.Gui.Tooltip
    public int checkIntervalSeconds = 30;

    @ConfigEntry.Category("hunger_alert")
    @ConfigEntry.Gui.Tooltip
    @ConfigEntry.Gui.EnumHandler(option = ConfigEntry.Gui.EnumHandler.EnumDisplayOption.BUTTON)
    public AlertMode alertMode = AlertMode.REPEAT;

    @ConfigEntry.Category("hunger_alert")
    @ConfigEntry.Gui.Tooltip
    @ConfigEntry.Gui.EnumHandler(option = ConfigEntry.Gui.EnumHandler.EnumDisplayOption.BUTTON)
    public SoundSource soundSource = SoundSource.VANILLA;

    @ConfigEntry.Category("hunger_alert")
    @ConfigEntry.Gui.Tooltip
    public String vanillaSoundId = "minecraft:block.note_block.bell";

    @ConfigEntry.Category("hunger_alert")
    @ConfigEntry.Gui.Tooltip
    public String customSoundFile = "alert.ogg";

    /**
     * Group 1 captures the current value before the slash; the total after it is matched but not
     * captured. For example, the marker followed by "7/20" yields 7. The leading marker is written
     * as a surrogate pair of escapes, and both halves must stay together or nothing matches.
     */
    @ConfigEntry.Category("hunger_alert")
    @ConfigEntry.Gui.Tooltip
    public String hydrationRegex = "\uD83E\uDDEA (\\d+)/\\d+"; // 🧪 x/y

    /**
     * Slider range 0-100; 0 is allowed.
     */
    @ConfigEntry.Category("hunger_alert")
    @ConfigEntry.BoundedDiscrete(min = 0, max = 100)
    @ConfigEntry.Gui.Tooltip
    public int volume = 75;

    // ---- Coin counter ----
    @ConfigEntry.Category("coin_counter")
    @ConfigEntry.Gui.Tooltip
    public boolean coinCounterEnabled = true;

    // Coin counter HUD position as 0..1 fractions of the screen, so it scales with the window.
    @ConfigEntry.Category("coin_counter")
    @ConfigEntry.Gui.Excluded
    public float balanceWidgetX = 0.02f;

    /**
     * Fraction of screen height. With X at 0.02, the counter starts near the top-left corner.
     */
    @ConfigEntry.Category("coin_counter")
    @ConfigEntry.Gui.Excluded
    public float balanceWidgetY = 0.04f;

    /**
     * Despite the generic name, this belongs to the coin_counter category only. Keep the name as
     * is, since it is the saved key.
     */
    @ConfigEntry.Category("coin_counter")
    @ConfigEntry.Gui.Tooltip
    public float widgetScale = 1.0f;

    @ConfigEntry.Category("coin_counter")
    @ConfigEntry.Gui.Tooltip
    public boolean alwaysVisible = true;

    /**
     * Slider range 10-120 seconds.
     */
    @ConfigEntry.Category("coin_counter")
    @ConfigEntry.BoundedDiscrete(min = 10, max = 120)
    @ConfigEntry.Gui.Tooltip
    public int fadeOutSeconds = 15;

    /**
     * Four placements. TOP is used when the file holds no value.
     */
    @ConfigEntry.Category("coin_counter")
    @ConfigEntry.Gui.Tooltip
    @ConfigEntry.Gui.EnumHandler(option = ConfigEntry.Gui.EnumHandler.EnumDisplayOption.BUTTON)
    public CoinCounterSide coinCounterSide = CoinCounterSide.TOP;

    /**
     * Slider range 3-15 seconds.
     */
    @ConfigEntry.Category("coin_counter")
    @ConfigEntry.BoundedDiscrete(min = 3, max = 15)
    @ConfigEntry.Gui.Tooltip
    public int coinDebounceSeconds = 5;

    /**
     * Slider range 30-300 seconds.
     */
    @ConfigEntry.Category("coin_counter")
    @ConfigEntry.BoundedDiscrete(min = 30, max = 300)
    @ConfigEntry.Gui.Tooltip
    public int balanceRefreshSeconds = 60;

    @ConfigEntry.Category("coin_counter")
    @ConfigEntry.Gui.Tooltip
    public boolean showCoinRate = true;

    @ConfigEntry.Category("coin_counter")
    @ConfigEntry.Gui.Tooltip
    @ConfigEntry.Gui.EnumHandler(option = ConfigEntry.Gui.EnumHandler.EnumDisplayOption.BUTTON)
    public CoinRateUnit coinRateUnit = CoinRateUnit.PER_MINUTE;

    @ConfigEntry.Category("coin_counter")
    @ConfigEntry.Gui.Tooltip
    public boolean coinRateAbove = false;

    /**
     * Same 1-30 bounds as xpRateBacklog.
     */
    @ConfigEntry.Category("coin_counter")
    @ConfigEntry.BoundedDiscrete(min = 1, max = 30)
    @ConfigEntry.Gui.Tooltip
    public int coinRateBacklog = 5;

    /**
     * Same 1-10 bounds as xpRateUpdateMinutes.
     */
    @ConfigEntry.Category("coin_counter")
    @ConfigEntry.BoundedDiscrete(min = 1, max = 10)
    @ConfigEntry.Gui.Tooltip
    public int coinRateUpdateMinutes = 1;

    // ---- Loot chest ping ----
    @ConfigEntry.Category("loot_ping")
    @ConfigEntry.Gui.Tooltip
    public boolean lootPingEnabled = true;

    @ConfigEntry.Category("loot_ping")
    @ConfigEntry.Gui.Tooltip
    @ConfigEntry.Gui.EnumHandler(option = ConfigEntry.Gui.EnumHandler.EnumDisplayOption.BUTTON)
    public SoundSource lootPingSoundSource = SoundSource.VANILLA;

    @ConfigEntry.Category("loot_ping")
    @ConfigEntry.Gui.Tooltip
    public String lootPingVanillaSoundId = "minecraft:entity.experience_orb.pickup";

    @ConfigEntry.Category("loot_ping")
    @ConfigEntry.Gui.Tooltip
    public String lootPingCustomSoundFile = "ping.ogg";

    @ConfigEntry.Category("loot_ping")
    @ConfigEntry.BoundedDiscrete(min = 0, max = 100)
    @ConfigEntry.Gui.Tooltip
    public int lootPingVolume = 75;

    @ConfigEntry.Category("loot_ping")
    @ConfigEntry.Gui.Tooltip
    public String lootChestName = "Booty";

    /** Items ("id|name") that ping when they turn up in a loot chest. */
    @ConfigEntry.Category("loot_ping")
    @ConfigEntry.Gui.Excluded
    public List<String> watchedItems = new ArrayList<>();

    // ---- Booty tracker (Xaero's map waypoints for unlooted Booty Chests) ----
    @ConfigEntry.Category("booty_tracker")
    @ConfigEntry.Gui.Tooltip
    public boolean bootyTrackerEnabled = true;

    /** Render booty chests and barrels you've already looted with their lid open. */
    @ConfigEntry.Category("booty_tracker")
    @ConfigEntry.Gui.Tooltip
    public boolean bootyShowLootedOpen = true;

    @ConfigEntry.Category("booty_tracker")
    @ConfigEntry.Gui.Tooltip
    public boolean bootyWidgetEnabled = true;

    @ConfigEntry.Category("booty_tracker")
    @ConfigEntry.Gui.Tooltip
    public boolean showChestCounter = true;

    @ConfigEntry.Category("booty_tracker")
    @ConfigEntry.Gui.Tooltip
    public boolean showStructureCounter = true;

    /**
     * 0-1 fraction of screen width, draggable, so it is hidden from the GUI.
     */
    @ConfigEntry.Category("booty_tracker")
    @ConfigEntry.Gui.Excluded
    public float bootyWidgetX = 0.02f;

    /**
     * Fraction of screen height. 0.10 sits just below the coin counter's default 0.04.
     */
    @ConfigEntry.Category("booty_tracker")
    @ConfigEntry.Gui.Excluded
    public float bootyWidgetY = 0.10f;

    @ConfigEntry.Category("booty_tracker")
    @ConfigEntry.Gui.Tooltip
    public float bootyWidgetScale = 1.0f;

    /**
     * Slider range 4-64, the same bounds as supplyDropMatchRadius.
     */
    @ConfigEntry.Category("booty_tracker")
    @ConfigEntry.BoundedDiscrete(min = 4, max = 64)
    @ConfigEntry.Gui.Tooltip
    public int clusterRadius = 16;

    /** Folder of the Xaero waypoint file; empty until detected. */
    @ConfigEntry.Category("booty_tracker")
    @ConfigEntry.Gui.Tooltip
    public String bootyXaeroFolder = "";

    /** One-time guard: legacy Booty markers removed from Xaero's world. */
    @ConfigEntry.Category("booty_tracker")
    @ConfigEntry.Gui.Excluded
    public boolean xaeroLegacyCleaned = false;

    /** Share discoveries with the community layer (if you're a member of that server). */
    @ConfigEntry.Category("booty_tracker")
    @ConfigEntry.Gui.Tooltip
    public boolean bootyCommunitySync = true;

    // ---- Cooldown HUD + spell cycler ----
    @ConfigEntry.Category("cooldown")
    @ConfigEntry.Gui.Tooltip
    public boolean cooldownWidgetEnabled = true;

    /** Hide the vague vanilla "that item is locked" chat message (other locks keep theirs). */
    @ConfigEntry.Category("cooldown")
    @ConfigEntry.Gui.Tooltip
    public boolean cooldownSuppressChat = true;

    /** Stack idle timers upward so they're all readable at once (off = just above the widget).
     * Requires widget toggle to be on. */
    @ConfigEntry.Category("cooldown")
    @ConfigEntry.Gui.Tooltip
    public boolean cooldownStackUp = false;

    // Cooldown widget position/scale (draggable).
    @ConfigEntry.Category("cooldown")
    @ConfigEntry.Gui.Excluded
    public float cooldownWidgetX = 0.38f;

    /**
     * Fraction of screen height for the draggable cooldown widget.
     */
    @ConfigEntry.Category("cooldown")
    @ConfigEntry.Gui.Excluded
    public float cooldownWidgetY = 0.30f;

    /**
     * Size multiplier for the cooldown widget; 1.0 means unscaled.
     */
    @ConfigEntry.Category("cooldown")
    @ConfigEntry.Gui.Tooltip
    public float cooldownWidgetScale = 1.0f;

    @ConfigEntry.Category("cooldown")
    @ConfigEntry.Gui.Tooltip
    public boolean spellCyclerEnabled = false;

    @ConfigEntry.Category("cooldown")
    @ConfigEntry.Gui.Tooltip
    @ConfigEntry.Gui.EnumHandler(option = ConfigEntry.Gui.EnumHandler.EnumDisplayOption.BUTTON)
    public SpellCycleTrigger spellCycleTrigger = SpellCycleTrigger.INDIVIDUAL;

    @ConfigEntry.Category("cooldown")
    @ConfigEntry.Gui.Tooltip
    @ConfigEntry.Gui.EnumHandler(option = ConfigEntry.Gui.EnumHandler.EnumDisplayOption.BUTTON)
    public SpellCycleDirection spellCycleDirection = SpellCycleDirection.RIGHT;

    @ConfigEntry.Category("cooldown")
    @ConfigEntry.Gui.Tooltip
    public boolean spellCycleRespectCooldown = true;

    // ---- Quick party HUD (player faces + stats) ----
    @ConfigEntry.Category("party")
    @ConfigEntry.Gui.Tooltip
    public boolean partyHudEnabled = true;

    /** Party HUD elements (all independently toggleable). */
    @ConfigEntry.Category("party")
    @ConfigEntry.Gui.Tooltip
    public boolean partyShowFace = true;

    @ConfigEntry.Category("party")
    @ConfigEntry.Gui.Tooltip
    public boolean partyShowHealth = true;

    @ConfigEntry.Category("party")
    @ConfigEntry.Gui.Tooltip
    public boolean partyShowHeader = true;

    @ConfigEntry.Category("party")
    @ConfigEntry.Gui.Tooltip
    public boolean partyShowCount = true;

    /** Show small icons of each member's active buffs at the end of their row. */
    @ConfigEntry.Category("party")
    @ConfigEntry.Gui.Tooltip
    public boolean partyShowBuffs = true;

    // Party HUD position/scale (draggable; default top-left).
    @ConfigEntry.Category("party")
    @ConfigEntry.Gui.Excluded
    public float partyWidgetX = 0.02f;

    /**
     * Fraction of screen height. 0.30 matches the cooldown widget's default Y, but the two
     * defaults differ in X.
     */
    @ConfigEntry.Category("party")
    @ConfigEntry.Gui.Excluded
    public float partyWidgetY = 0.30f;

    /**
     * Size multiplier for the party HUD.
     */
    @ConfigEntry.Category("party")
    @ConfigEntry.Gui.Tooltip
    public float partyWidgetScale = 1.0f;

    /** See-through-walls glow on party members. */
    @ConfigEntry.Category("party")
    @ConfigEntry.Gui.Tooltip
    public boolean partyGlowEnabled = true;

    /** Glow color (hex RRGGBB) applied to party members. */
    @ConfigEntry.Category("party")
    @ConfigEntry.Gui.Tooltip
    public String partyGlowColor = "55AAFF";

    /** Sound cue when a party member dies. */
    @ConfigEntry.Category("party")
    @ConfigEntry.Gui.Tooltip
    public boolean partyDeathNotify = true;

    @ConfigEntry.Category("party")
    @ConfigEntry.Gui.Tooltip
    public SoundSource partyDeathSoundSource = SoundSource.VANILLA;

    @ConfigEntry.Category("party")
    @ConfigEntry.Gui.Tooltip
    public String partyDeathVanillaSound = "minecraft:entity.wither.spawn";

    @ConfigEntry.Category("party")
    @ConfigEntry.Gui.Tooltip
    public String partyDeathSoundFile = "death.ogg";

    /**
     * Has no BoundedDiscrete, so unlike the bounded volume fields the GUI shows no slider limits.
     */
    @ConfigEntry.Category("party")
    @ConfigEntry.Gui.Tooltip
    public int partyDeathVolume = 70;

    /** Plays a sound when a party member's health goes below the threshold. */
    @ConfigEntry.Category("party")
    @ConfigEntry.Gui.Tooltip
    public boolean partyLowHealthNotify = true;

    /**
     * The slider keeps the threshold between 5 and 95, never at either extreme.
     */
    @ConfigEntry.Category("party")
    @ConfigEntry.Gui.Tooltip
    @ConfigEntry.BoundedDiscrete(min = 5, max = 95)
    public int partyLowHealthThreshold = 40;

    @ConfigEntry.Category("party")
    @ConfigEntry.Gui.Tooltip
    public SoundSource partyLowHealthSoundSource = SoundSource.VANILLA;

    @ConfigEntry.Category("party")
    @ConfigEntry.Gui.Tooltip
    public String partyLowHealthVanillaSound = "minecraft:block.note_block.pling";

    @ConfigEntry.Category("party")
    @ConfigEntry.Gui.Tooltip
    public String partyLowHealthSoundFile = "lowhealth.ogg";

    /**
     * Like partyDeathVolume, this has no slider bounds.
     */
    @ConfigEntry.Category("party")
    @ConfigEntry.Gui.Tooltip
    public int partyLowHealthVolume = 80;

    /** Plays a sound and/or alert when YOUR health goes below a configured threshold. */
    @ConfigEntry.Category("action_bar")
    @ConfigEntry.Gui.Tooltip
    public boolean selfLowHealthNotify = false;

    /**
     * Same 5-95 slider range as partyLowHealthThreshold, with its own default of 30.
     */
    @ConfigEntry.Category("action_bar")
    @ConfigEntry.Gui.Tooltip
    @ConfigEntry.BoundedDiscrete(min = 5, max = 95)
    public int selfLowHealthThreshold = 30;

    @ConfigEntry.Category("action_bar")
    @ConfigEntry.Gui.Tooltip
    public SoundSource selfLowHealthSoundSource = SoundSource.VANILLA;

    @ConfigEntry.Category("action_bar")
    @ConfigEntry.Gui.Tooltip
    public String selfLowHealthVanillaSound = "minecraft:block.note_block.pling";

    @ConfigEntry.Category("action_bar")
    @ConfigEntry.Gui.Tooltip
    public String selfLowHealthSoundFile = "lowhealth.ogg";

    /**
     * Like the party volumes, this has no slider bounds.
     */
    @ConfigEntry.Category("action_bar")
    @ConfigEntry.Gui.Tooltip
    public int selfLowHealthVolume = 90;

    /** Party pings: a key marks the block you're looking at for your party (over the relay),
     *  shown as an on-screen dot for a limited time. */
    @ConfigEntry.Category("party")
    @ConfigEntry.Gui.Tooltip
    public boolean partyPingEnabled = true;

    @ConfigEntry.Category("party")
    @ConfigEntry.Gui.Tooltip
    public int partyPingDurationSeconds = 30;

    /** Play a sound when a partner pings a spot. */
    @ConfigEntry.Category("party")
    @ConfigEntry.Gui.Tooltip
    public boolean partyPingSound = true;

    @ConfigEntry.Category("party")
    @ConfigEntry.Gui.Tooltip
    public SoundSource partyPingSoundSource = SoundSource.VANILLA;

    /**
     * Shares the default "ping.ogg" with lootPingCustomSoundFile, but the two are separate saved
     * values.
     */
    @ConfigEntry.Category("party")
    @ConfigEntry.Gui.Tooltip
    public String partyPingSoundFile = "ping.ogg";

    // ---- Discovery / spawn cues (unified structure signals) ----
    /** Play a sound when a structure is found (or on entering Myrk near a mapped one). */
    @ConfigEntry.Category("structures")
    public boolean structureCueSound = true;

    @ConfigEntry.Category("structures")
    public SoundSource structureCueSoundSource = SoundSource.VANILLA;

    @ConfigEntry.Category("structures")
    public String structureCueVanillaSound = "minecraft:block.note_block.bell";

    @ConfigEntry.Category("structures")
    public String structureCueSoundFile = "found.ogg";

    @ConfigEntry.Category("structures")
    public int structureCueVolume = 80;

    /** On a find (or entering Myrk near a mapped one), mark the structure with an in-world beam for a while. */
    @ConfigEntry.Category("structures")
    public boolean structureCueBeacon = true;

    @ConfigEntry.Category("structures")
    public int structureCueBeaconSeconds = 30;

    /** Show the "[structure] found to the [direction]!" toast pop-up. */
    @ConfigEntry.Category("structures")
    public boolean structureCueToast = true;

    /** Detect which structure you are in. */
    @ConfigEntry.Category("structures")
    public boolean structureScanEnabled = true;

    @ConfigEntry.Category("structures")
    public boolean structurePortalDetect = true;

    /** Confidence (0-100) needed before a scan detection is treated as the structure. */
    @ConfigEntry.Category("structures")
    public int structureScanThreshold = 75;

    /** Hide a structure's map marker once you're within this many blocks (0 = off). */
    @ConfigEntry.Category("structures")
    public int structureMapHideNear = 0;

    @ConfigEntry.Category("structures")
    public int structureMapHideFar = 0;

    /** Relay feeding the party sync (wss:// WebSocket URL). */
    public static final String DEFAULT_PARTY_RELAY_URL = "wss://relay.mapsync.example/party";

    @ConfigEntry.Category("party")
    @ConfigEntry.Gui.Tooltip
    public boolean partyRelayEnabled = true;

    /**
     * Seeded from DEFAULT_PARTY_RELAY_URL, which is static and never saved. Once the file holds a
     * value, changing that constant no longer reaches this player.
     */
    @ConfigEntry.Category("party")
    @ConfigEntry.Gui.Tooltip
    public String partyRelayUrl = DEFAULT_PARTY_RELAY_URL;

    // ---- Profile potion/buff-effect HUD (polls the server's character screen) ----
    /** Master switch for the profile buff HUD. */
    @ConfigEntry.Category("profile_buffs")
    @ConfigEntry.Gui.Tooltip
    public boolean profileBuffEnabled = false;

    /** The server's character-screen title, matched exactly. */
    @ConfigEntry.Category("profile_buffs")
    @ConfigEntry.Gui.Tooltip
    public String profileScreenTitle = "Character Stats";

    @ConfigEntry.Category("profile_buffs")
    @ConfigEntry.Gui.Tooltip
    public boolean profileWidgetEnabled = true;

    // Buff HUD position/scale (draggable).
    @ConfigEntry.Category("profile_buffs")
    @ConfigEntry.Gui.Excluded
    public float profileWidgetX = 0.02f;

    /**
     * Fraction of screen height for the buff HUD.
     */
    @ConfigEntry.Category("profile_buffs")
    @ConfigEntry.Gui.Excluded
    public float profileWidgetY = 0.18f;

    /**
     * Size multiplier for the buff HUD.
     */
    @ConfigEntry.Category("profile_buffs")
    @ConfigEntry.Gui.Tooltip
    public float profileWidgetScale = 1.0f;

    /** Show effect details. */
    @ConfigEntry.Category("profile_buffs")
    @ConfigEntry.Gui.Tooltip
    public boolean profileShowEffectDetails = true;

    /** Abbreviate effect details. */
    @ConfigEntry.Category("profile_buffs")
    @ConfigEntry.Gui.Tooltip
    public boolean profileAbbreviateEffects = false;

    @ConfigEntry.Category("profile_buffs")
    @ConfigEntry.Gui.Tooltip
    @ConfigEntry.Gui.EnumHandler(option = ConfigEntry.Gui.EnumHandler.EnumDisplayOption.BUTTON)
    public ProfileTextAlign profileTextAlign = ProfileTextAlign.LEFT;

    /** Auto-refresh period for the buff HUD (seconds). */
    @ConfigEntry.Category("profile_buffs")
    @ConfigEntry.BoundedDiscrete(min = 60, max = 3600)
    @ConfigEntry.Gui.Tooltip
    public int profileRefreshSeconds = 300;

    // ---- Fishing utilities (bite sound, notice suppression) ----
    @ConfigEntry.Category("fishing_utils")
    @ConfigEntry.Gui.Tooltip
    public boolean fishingUtilsEnabled = false;

    @ConfigEntry.Category("fishing_utils")
    @ConfigEntry.Gui.Tooltip
    public boolean fishingBiteSoundEnabled = true;

    @ConfigEntry.Category("fishing_utils")
    @ConfigEntry.Gui.Tooltip
    @ConfigEntry.Gui.EnumHandler(option = ConfigEntry.Gui.EnumHandler.EnumDisplayOption.BUTTON)
    public SoundSource fishingBiteSoundSource = SoundSource.VANILLA;

    @ConfigEntry.Category("fishing_utils")
    @ConfigEntry.Gui.Tooltip
    public String fishingBiteVanillaSoundId = "minecraft:entity.experience_orb.pickup";

    @ConfigEntry.Category("fishing_utils")
    @ConfigEntry.Gui.Tooltip
    public String fishingBiteCustomSoundFile = "bite.ogg";

    /**
     * Defaults to the slider maximum of 100.
     */
    @ConfigEntry.Category("fishing_utils")
    @ConfigEntry.BoundedDiscrete(min = 0, max = 100)
    @ConfigEntry.Gui.Tooltip
    public int fishingBiteVolume = 100;

    // Master switch for fishing chat notice suppression (off by default).
    @ConfigEntry.Category("fishing_utils")
    @ConfigEntry.Gui.Tooltip
    public boolean fishingChatSuppressEnabled = false;

    // Per-notice suppression toggles (on = suppress).
    @ConfigEntry.Category("fishing_utils")
    @ConfigEntry.Gui.Tooltip
    public boolean fishingChatSuppressBigPb = false;

    @ConfigEntry.Category("fishing_utils")
    @ConfigEntry.Gui.Tooltip
    public boolean fishingChatSuppressSmallPb = false;

    @ConfigEntry.Category("fishing_utils")
    @ConfigEntry.Gui.Tooltip
    public boolean fishingChatSuppressDiscovery = false;

    // Right-click with a key while tabbed out.
    @ConfigEntry.Category("fishing_utils")
    @ConfigEntry.Gui.Tooltip
    public boolean fishingTabbedOutRightClick = false;

    // The key name to press (hidden option)
    @ConfigEntry.Category("fishing_utils")
    @ConfigEntry.Gui.Tooltip
    @ConfigEntry.Gui.Excluded
    public String tabbedOutClickKey = "RIGHT_ALT";

    // ---- Supply-drop tracker ----
    @ConfigEntry.Category("supply_drop")
    @ConfigEntry.Gui.Tooltip
    public boolean supplyDropTrackerEnabled = true;

    @ConfigEntry.Category("supply_drop")
    @ConfigEntry.Gui.Tooltip
    public boolean supplyDropAbsoluteTimestamp = false;

    @ConfigEntry.Category("supply_drop")
    @ConfigEntry.BoundedDiscrete(min = 4, max = 64)
    public int supplyDropMatchRadius = 16;

    // ---- Action bar mirror (display action bar elements on screen, in their own movable widgets;
    // optional hurt/heal flash tinting via the health segment) ----
    /** Mirror the action bar into movable widgets. */
    @ConfigEntry.Category("action_bar")
    @ConfigEntry.Gui.Tooltip
    public boolean actionBarEnabled = false;

    /**
     * SPLIT is the mode that actionBarSplitRegex, actionBarExcludeRegex and the per-stat position
     * lists apply to. WHOLE uses the single actionBarWidgetX/Y position.
     */
    @Environment(EnvType.CLIENT)
    public enum ActionBarMode {
        /** Whole bar in a single widget. */
        WHOLE,
        /** Split into separately draggable stats. */
        SPLIT
    }

    @ConfigEntry.Category("action_bar")
    @ConfigEntry.Gui.Tooltip
    @ConfigEntry.Gui.EnumHandler(option = ConfigEntry.Gui.EnumHandler.EnumDisplayOption.BUTTON)
    public ActionBarMode actionBarMode = ActionBarMode.WHOLE;

    /** Cancel vanilla's action-bar rendering while BG+ is active. */
    @ConfigEntry.Category("action_bar")
    @ConfigEntry.Gui.Tooltip
    public boolean actionBarHideVanilla = true;

    /** Hide the item-name popup and selected-slot outline over the hotbar — those
     *  sit right on top of our bar widgets. */
    @ConfigEntry.Category("action_bar")
    @ConfigEntry.Gui.Tooltip
    public boolean actionBarHideHotbarOverlays = false;

    /** Show a stand-alone air-supply counter when you go underwater. */
    @ConfigEntry.Category("action_bar")
    @ConfigEntry.Gui.Tooltip
    public boolean airWidgetEnabled = true;

    /** Air-counter position (0-1 fractions) and scale. */
    @ConfigEntry.Category("action_bar")
    @ConfigEntry.Gui.Excluded
    public float airWidgetX = 0.52f;

    /**
     * Fraction of screen height for the air counter.
     */
    @ConfigEntry.Category("action_bar")
    @ConfigEntry.Gui.Excluded
    public float airWidgetY = 0.84f;

    /**
     * Size multiplier for the air counter.
     */
    @ConfigEntry.Category("action_bar")
    @ConfigEntry.Gui.Tooltip
    public float airWidgetScale = 1.0f;

    /**
     * Size multiplier for the action-bar widgets.
     */
    @ConfigEntry.Category("action_bar")
    @ConfigEntry.Gui.Tooltip
    public float actionBarScale = 1.0f;

    /** Regex to split the action-bar text into stat segments (SPLIT mode).
     *  Default splits on {@code |} with surrounding whitespace. */
    @ConfigEntry.Category("action_bar")
    @ConfigEntry.Gui.Tooltip
    public String actionBarSplitRegex = "\\s*\\|\\s*";

    /** Regex to EXCLUDE segments entirely (SPLIT mode) — matching stats are
     *  filtered out, so they never appear on screen. */
    @ConfigEntry.Category("action_bar")
    @ConfigEntry.Gui.Tooltip
    public String actionBarExcludeRegex = "\u2709";

    /** Draw a backdrop behind the whole-bar text. */
    @ConfigEntry.Category("action_bar")
    @ConfigEntry.Gui.Tooltip
    public boolean actionBarBackground = false;

    /** Draw each stat as its own row instead of one left-to-right line. */
    @ConfigEntry.Category("action_bar")
    @ConfigEntry.Gui.Tooltip
    public boolean actionBarVertical = false;

    /** Flash the health segment when your health changes, then settle to the base color. */
    @ConfigEntry.Category("action_bar")
    @ConfigEntry.Gui.Tooltip
    public boolean actionBarFlashEnabled = true;

    /** Text that picks the stat to flash (substring, either mode; default ❤ = health). */
    @ConfigEntry.Category("action_bar")
    @ConfigEntry.Gui.Tooltip
    public String actionBarFlashMatch = "\u2764";

    /** Health-flash color on loss. */
    @ConfigEntry.Category("action_bar")
    @ConfigEntry.Gui.Tooltip
    public String actionBarHurtColor = "8B0000";

    /** Health-flash color on gain. */
    @ConfigEntry.Category("action_bar")
    @ConfigEntry.Gui.Tooltip
    public String actionBarHealColor = "55FF55";

    /** How long the health flash holds before settling back to base color (seconds). */
    @ConfigEntry.Category("action_bar")
    @ConfigEntry.Gui.Tooltip
    @ConfigEntry.BoundedDiscrete(min = 1, max = 5)
    public int actionBarFlashSeconds = 1;

    /** Per-stat color overrides as {@code match=RRGGBB} (a stat containing match gets that color). */
    @ConfigEntry.Category("action_bar")
    @ConfigEntry.Gui.Tooltip
    public java.util.List<String> actionBarStatColors = new java.util.ArrayList<>();

    /** Whole-bar widget position (top-left corner, 0-1 fractions). */
    @ConfigEntry.Category("action_bar")
    @ConfigEntry.Gui.Excluded
    public float actionBarWidgetX = 0.42f;

    /** One-time guard: the old default widget X positions are moved to 0.42 once, then
     *  the player's own positions are kept. */
    @ConfigEntry.Category("action_bar")
    @ConfigEntry.Gui.Excluded
    public boolean widgetXMigrated = false;

    /**
     * Y of the whole-bar widget. The one-time widgetXMigrated step concerns only X positions,
     * moving old defaults to 0.42, so this value is never moved by it.
     */
    @ConfigEntry.Category("action_bar")
    @ConfigEntry.Gui.Excluded
    public float actionBarWidgetY = 0.85f;

    /** Per-segment widget positions/scales by position (parallel lists). */
    @ConfigEntry.Category("action_bar")
    @ConfigEntry.Gui.Excluded
    public java.util.List<Float> actionBarStatX = new java.util.ArrayList<>();

    /**
     * Index i here belongs to the same split segment as index i in actionBarStatX and
     * actionBarStatScale. The three lists must be grown, trimmed and reordered together or
     * segments pick up each other's positions.
     */
    @ConfigEntry.Category("action_bar")
    @ConfigEntry.Gui.Excluded
    public java.util.List<Float> actionBarStatY = new java.util.ArrayList<>();

    /**
     * Scale for segment i, kept in step with the X and Y lists. All three start empty, so readers
     * must cope with a segment index that has no stored entry yet.
     */
    @ConfigEntry.Category("action_bar")
    @ConfigEntry.Gui.Excluded
    public java.util.List<Float> actionBarStatScale = new java.util.ArrayList<>();

    // ---- Chat channel indicator (shows the current channel name near the chat,
    // colored by channel; can also cycle channels on click). ----
    @ConfigEntry.Category("chat_channel")
    @ConfigEntry.Gui.Tooltip
    public boolean chatChannelEnabled = false;

    /** How the channel name is detected (default: the ✉ marker). */
    @ConfigEntry.Category("chat_channel")
    @ConfigEntry.Gui.Tooltip
    public String chatChannelMatch = "\u2709";

    @ConfigEntry.Category("chat_channel")
    @ConfigEntry.Gui.Tooltip
    public float chatChannelScale = 1.0f;

    /**
     * 0-1 fraction of screen width; 0.50 is centered.
     */
    @ConfigEntry.Category("chat_channel")
    @ConfigEntry.Gui.Excluded
    public float chatChannelX = 0.50f;

    /**
     * Fraction of screen height; 0.80 places the indicator in the lower part of the screen.
     */
    @ConfigEntry.Category("chat_channel")
    @ConfigEntry.Gui.Excluded
    public float chatChannelY = 0.80f;

    /** While typing in chat, tint the input text with the current channel's color. */
    @ConfigEntry.Category("chat_channel")
    @ConfigEntry.Gui.Tooltip
    public boolean chatChannelColorInput = true;

    /** Per-channel colors (`name=RRGGBB` lines in the GUI). */
    @ConfigEntry.Category("chat_channel")
    @ConfigEntry.Gui.Tooltip
    public java.util.List<String> chatChannelColors = new java.util.ArrayList<>(java.util.List.of(
            "town=55AAFF", "nation=FFFF55", "party=FF55FF", "local=AAAAAA"));

    /** Show the indicator only while the chat window is open. */
    @ConfigEntry.Category("chat_channel")
    @ConfigEntry.Gui.Tooltip
    public boolean chatChannelOnlyWhenChatOpen = false;

    /** While chat is open, clicking the indicator cycles to the next channel
     *  (fires the matching command). */
    @ConfigEntry.Category("chat_channel")
    @ConfigEntry.Gui.Tooltip
    public boolean chatChannelClickSwap = false;

    /** Cycle order (commands fired in sequence). Defaults are the
     *  TownyChat basics. */
    @ConfigEntry.Category("chat_channel")
    @ConfigEntry.Gui.Tooltip
    public java.util.List<String> chatChannelCycleCommands = new java.util.ArrayList<>(
            java.util.List.of("/townychat:g", "/townychat:lc", "/townychat:tc",
                    "/townychat:nc", "/townychat:pc"));

    // ---- BG+ community ----
    public static final String DEFAULT_COMMUNITY_ENDPOINT = "https://api.mapsync.example/community";

    /** Community backend URL. */
    @ConfigEntry.Category("community")
    @ConfigEntry.Gui.Tooltip
    public String communityEndpointUrl = DEFAULT_COMMUNITY_ENDPOINT;

    /** Set on a successful join; empty = not joined. */
    @ConfigEntry.Category("community")
    @ConfigEntry.Gui.Excluded
    public String communityToken = "";

    /** Joined but awaiting admin approval. */
    @ConfigEntry.Category("community")
    @ConfigEntry.Gui.Excluded
    public boolean communityPendingApproval = false;

    /** Username you joined the community as; sent with uploads and relay logins. */
    @ConfigEntry.Category("community")
    @ConfigEntry.Gui.Excluded
    public String communityUsername = "";

    /** Cached admin role ("" = member, "owner", …) for the session screen. */
    @ConfigEntry.Category("community")
    @ConfigEntry.Gui.Excluded
    public String communityRole = "";

    /** See when other Blockgame+ players join or leave the server (and they see you). */
    @ConfigEntry.Category("community")
    @ConfigEntry.Gui.Tooltip
    public boolean presenceEnabled = false;

    /** Receive admin chat messages. */
    @ConfigEntry.Category("community")
    @ConfigEntry.Gui.Tooltip
    public boolean adminChatEnabled = true;

    /** Show a top-center "X players waiting — Manage" banner while you're an
     *  admin with a Manage rank. */
    @ConfigEntry.Category("community")
    @ConfigEntry.Gui.Tooltip
    public boolean pendingWidgetEnabled = true;

    /** Pending-applications banner position/scale (top-center default). */
    @ConfigEntry.Category("community")
    @ConfigEntry.Gui.Excluded
    public float pendingWidgetX = 0.50f;

    /**
     * Fraction of screen height. With X at 0.50, the banner is top-center.
     */
    @ConfigEntry.Category("community")
    @ConfigEntry.Gui.Excluded
    public float pendingWidgetY = 0.06f;

    /**
     * Size multiplier for the pending-applications banner.
     */
    @ConfigEntry.Category("community")
    @ConfigEntry.Gui.Excluded
    public float pendingWidgetScale = 1.0f;

    /** Show new server-board posts in chat when you join. */
    @ConfigEntry.Category("community")
    @ConfigEntry.Gui.Tooltip
    public boolean bulletinBoardEnabled = true;

    /** Highest bulletin post id you've seen (re-shows the notice on new posts). */
    @ConfigEntry.Category("community")
    @ConfigEntry.Gui.Excluded
    public int lastSeenBulletinId = 0;

    /** Community chat bridge: deliver community channel traffic into your game chat. */
    @ConfigEntry.Category("community")
    @ConfigEntry.Gui.Tooltip
    public boolean chatBridgeEnabled = true;

    /** ...and let your local/proximity chat in too. On by default; turn off to keep it private. */
    @ConfigEntry.Category("community")
    @ConfigEntry.Gui.Tooltip
    public boolean chatBridgeLocal = true;

    /** Set once "Upload Existing Data" has sent your local loot records and supply drops. */
    @ConfigEntry.Category("community")
    @ConfigEntry.Gui.Excluded
    public boolean communityHistoryUploaded = false;

    // ---- Talent XP tracker ----
    @ConfigEntry.Category("xp_tracker")
    @ConfigEntry.Gui.Tooltip
    public boolean xpTrackerEnabled = false;

    /**
     * Separate from xpTrackerEnabled, which defaults off while this defaults on.
     */
    @ConfigEntry.Category("xp_tracker")
    @ConfigEntry.Gui.Tooltip
    public boolean xpTrackerWidgetEnabled = true;

    /**
     * MANUAL shows rows from xpTrackerManualList in that list's order. DYNAMIC is the default.
     */
    @Environment(EnvType.CLIENT)
    public enum XpDisplayMode { DYNAMIC, MANUAL }

    @ConfigEntry.Category("xp_tracker")
    @ConfigEntry.Gui.Tooltip
    @ConfigEntry.Gui.EnumHandler(option = ConfigEntry.Gui.EnumHandler.EnumDisplayOption.BUTTON)
    public XpDisplayMode xpTrackerDisplayMode = XpDisplayMode.DYNAMIC;

    /** Ordered profession list shown in MANUAL mode. */
    @ConfigEntry.Category("xp_tracker")
    @ConfigEntry.Gui.Excluded
    public java.util.List<String> xpTrackerManualList = new java.util.ArrayList<>(java.util.List.of(
            "Mining", "Logging", "Archaeology", "Fishing", "Herbalism",
            "Hunting", "Cooking", "Runecarving", "Alchemy"));

    // Which widget rows to show.
    @ConfigEntry.Category("xp_tracker")
    @ConfigEntry.Gui.Tooltip
    public boolean xpTrackerShowHealing = true;

    @ConfigEntry.Category("xp_tracker")
    @ConfigEntry.Gui.Tooltip
    public boolean xpTrackerShowMelee = true;

    @ConfigEntry.Category("xp_tracker")
    @ConfigEntry.Gui.Tooltip
    public boolean xpTrackerShowMagic = true;

    @ConfigEntry.Category("xp_tracker")
    @ConfigEntry.Gui.Tooltip
    public boolean xpTrackerShowRanged = true;

    @ConfigEntry.Category("xp_tracker")
    @ConfigEntry.Gui.Tooltip
    public boolean xpTrackerShowReputations = true;

    /** Exact names of individually-hidden reputation rows. */
    @ConfigEntry.Category("xp_tracker")
    @ConfigEntry.Gui.Excluded
    public java.util.List<String> xpTrackerHiddenReputations = new java.util.ArrayList<>();

    // Class level and the 9 professions.
    @ConfigEntry.Category("xp_tracker")
    @ConfigEntry.Gui.Tooltip
    public boolean xpTrackerShowClassLevel = true;

    @ConfigEntry.Category("xp_tracker")
    @ConfigEntry.Gui.Tooltip
    public boolean xpTrackerShowMining = true;

    @ConfigEntry.Category("xp_tracker")
    @ConfigEntry.Gui.Tooltip
    public boolean xpTrackerShowLogging = true;

    @ConfigEntry.Category("xp_tracker")
    @ConfigEntry.Gui.Tooltip
    public boolean xpTrackerShowArchaeology = true;

    @ConfigEntry.Category("xp_tracker")
    @ConfigEntry.Gui.Tooltip
    public boolean xpTrackerShowFishing = true;

    @ConfigEntry.Category("xp_tracker")
    @ConfigEntry.Gui.Tooltip
    public boolean xpTrackerShowHerbalism = true;

    @ConfigEntry.Category("xp_tracker")
    @ConfigEntry.Gui.Tooltip
    public boolean xpTrackerShowHunting = true;

    @ConfigEntry.Category("xp_tracker")
    @ConfigEntry.Gui.Tooltip
    public boolean xpTrackerShowCooking = true;

    @ConfigEntry.Category("xp_tracker")
    @ConfigEntry.Gui.Tooltip
    public boolean xpTrackerShowRunecarving = true;

    @ConfigEntry.Category("xp_tracker")
    @ConfigEntry.Gui.Tooltip
    public boolean xpTrackerShowAlchemy = true;

    /** How long a row stays in the active section after the last gained point. */
    @ConfigEntry.Category("xp_tracker")
    @ConfigEntry.Gui.Tooltip
    @ConfigEntry.BoundedDiscrete(min = 5, max = 300)
    public int xpTrackerActiveSeconds = 30;

    /** Refresh period (seconds). */
    @ConfigEntry.Category("xp_tracker")
    @ConfigEntry.Gui.Tooltip
    @ConfigEntry.BoundedDiscrete(min = 120, max = 3600)
    public int xpTrackerRefreshSeconds = 120;

    /** Suppress boss bars while the tracker runs. */
    @ConfigEntry.Category("xp_tracker")
    @ConfigEntry.Gui.Tooltip
    public boolean xpTrackerSuppressBossBars = false;

    @Environment(EnvType.CLIENT)
    public enum XpFlashSide { LEFT, RIGHT }

    /** XP flash banner: side, timings, and content. */
    @ConfigEntry.Category("xp_tracker")
    @ConfigEntry.Gui.Tooltip
    @ConfigEntry.Gui.EnumHandler(option = ConfigEntry.Gui.EnumHandler.EnumDisplayOption.BUTTON)
    public XpFlashSide xpFlashSide = XpFlashSide.RIGHT;

    /**
     * Slider range 1-30 seconds for how long the banner is shown.
     */
    @ConfigEntry.Category("xp_tracker")
    @ConfigEntry.BoundedDiscrete(min = 1, max = 30)
    @ConfigEntry.Gui.Tooltip
    public int xpFlashDisplaySeconds = 3;

    /**
     * Slider range 0-10 seconds; 0 is allowed.
     */
    @ConfigEntry.Category("xp_tracker")
    @ConfigEntry.BoundedDiscrete(min = 0, max = 10)
    @ConfigEntry.Gui.Tooltip
    public int xpFlashFadeSeconds = 2;

    /**
     * XP_AND_PERCENT combines the other two. The default is XP_ONLY.
     */
    @Environment(EnvType.CLIENT)
    public enum XpFlashContent { XP_ONLY, PERCENT_ONLY, XP_AND_PERCENT }

    @ConfigEntry.Category("xp_tracker")
    @ConfigEntry.Gui.Tooltip
    @ConfigEntry.Gui.EnumHandler(option = ConfigEntry.Gui.EnumHandler.EnumDisplayOption.BUTTON)
    public XpFlashContent xpFlashContent = XpFlashContent.XP_ONLY;

    /** Show an estimated XP-per-time figure on the tracker widget. */
    @ConfigEntry.Category("xp_tracker")
    @ConfigEntry.Gui.Tooltip
    public boolean xpTrackerShowXpRate = true;

    /** XP-rate time unit (per minute/hour). */
    @ConfigEntry.Category("xp_tracker")
    @ConfigEntry.Gui.Tooltip
    @ConfigEntry.Gui.EnumHandler(option = ConfigEntry.Gui.EnumHandler.EnumDisplayOption.BUTTON)
    public XpRateUnit xpRateUnit = XpRateUnit.PER_HOUR;

    /** How many minutes of XP samples are averaged. */
    @ConfigEntry.Category("xp_tracker")
    @ConfigEntry.Gui.Tooltip
    @ConfigEntry.BoundedDiscrete(min = 1, max = 30)
    public int xpRateBacklog = 5;

    /** How often the XP-rate re-samples (minutes). */
    @ConfigEntry.Category("xp_tracker")
    @ConfigEntry.Gui.Tooltip
    @ConfigEntry.BoundedDiscrete(min = 1, max = 10)
    public int xpRateUpdateMinutes = 1;

    /** XP tracker widget position/scale (draggable). */
    @ConfigEntry.Category("xp_tracker")
    @ConfigEntry.Gui.Excluded
    public float xpTrackerWidgetX = 0.42f;

    /**
     * Fraction of screen height. 0.04 puts the widget near the top edge.
     */
    @ConfigEntry.Category("xp_tracker")
    @ConfigEntry.Gui.Excluded
    public float xpTrackerWidgetY = 0.04f;

    /**
     * Size multiplier for the XP tracker widget. It is shown in the GUI, while X and Y are
     * draggable only.
     */
    @ConfigEntry.Category("xp_tracker")
    @ConfigEntry.Gui.Tooltip
    public float xpTrackerWidgetScale = 1.0f;

    /**
     * Enums are saved by constant name. Reordering constants is harmless, but renaming or removing
     * one breaks values already stored in players' files.
     */
    @Environment(EnvType.CLIENT)
    public enum AlertMode {ONCE, REPEAT}

    /**
     * Every SoundSource field sits beside both a vanilla sound id and a custom sound file setting;
     * the two constants correspond to those two settings. Saved by name, like the other enums.
     */
    @Environment(EnvType.CLIENT)
    public enum SoundSource {VANILLA, CUSTOM}

    @Environment(EnvType.CLIENT)
    public enum SpellCycleTrigger {INDIVIDUAL, HOLD}

    @Environment(EnvType.CLIENT)
    public enum SpellCycleDirection {RIGHT, LEFT, BACK_AND_FORTH}

    @Environment(EnvType.CLIENT)
    public enum CoinCounterSide {TOP, BOTTOM, LEFT, RIGHT}

    @Environment(EnvType.CLIENT)
    public enum CoinRateUnit {PER_MINUTE, PER_HOUR}

    @Environment(EnvType.CLIENT)
    public enum XpRateUnit {PER_MINUTE, PER_HOUR}

    @Environment(EnvType.CLIENT)
    public enum ProfileTextAlign {LEFT, CENTER, RIGHT}

    /**
     * One saved teleport shortcut. It lives in teleportSpots and is written to the file as its
     * name and command fields.
     */
    @Environment(EnvType.CLIENT)
    public static class TeleportEntry {
        /**
         * Defaults to empty so entries built by the no-argument constructor never hold null here.
         */
        public String name = "";
        public String command = "";

        /**
         * Gson uses this no-argument constructor when reading teleportSpots, so the field
         * initializers run. A stored entry that lacks name or command comes back with an empty
         * string rather than null.
         */
        public TeleportEntry() {
        }

        /**
         * Stores the arguments exactly as given. Unlike the no-argument path, a null passed here
         * stays null.
         */
        public TeleportEntry(String name, String command) {
            this.name = name;
            this.command = command;
        }
    }

    public static void register() {
        AutoConfig.register(ModConfig.class, GsonConfigSerializer::new);
    }

    /**
     * Returns the single live instance held by the AutoConfig holder. Edits to it take effect in
     * memory at once, but reach the file only when the holder is saved. Called before register(),
     * it fails because no holder exists for this class yet.
     */
    public static ModConfig get() {
        return AutoConfig.getConfigHolder(ModConfig.class).getConfig();
    }
}
