/*
 * Builds the mod's settings screen for Mod Menu with Cloth Config. getModConfigScreenFactory hands
 * Mod Menu a reference to buildScreen, which reads the current ModConfig once, creates one
 * category per feature area and adds an entry per setting; each entry's save consumer writes the
 * edited value back into that config object. Several action toggles are built in the off state and
 * do their work only from their save consumers. Some act at once (sound tests, waypoint export and
 * import, community connect and upload). The other two raise the static pendingConfigExport or
 * pendingConfigImport flag, which the saving runnable acts on after AutoConfig has written the
 * config. Status lines, admin-only entries and per-reputation toggles reflect state at the moment
 * the screen is built, and translated tooltips go through tooltip to be word-wrapped at
 * TOOLTIP_WRAP_CHARS characters.
 */
package cody.bgplus.client.config;

import cody.bgplus.client.BlurCompat;
import cody.bgplus.client.ConfigPortability;
import cody.bgplus.client.community.CommunityClient;
import cody.bgplus.client.features.AlertSound;
import cody.bgplus.client.features.BootyStateManager;
import cody.bgplus.client.features.ProfessionFeature;
import cody.bgplus.client.features.StructurePrintFeature;
import cody.bgplus.client.features.TabbedOutClickFeature;
import cody.bgplus.client.map.XaeroExport;
import cody.bgplus.client.stats.LootRecord;
import cody.bgplus.client.stats.LootStatsTracker;
import cody.bgplus.client.stats.SupplyDropTracker;
import cody.bgplus.client.stats.TrackedDimension;

import java.util.ArrayList;
import java.util.List;

import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;
import me.shedaniel.autoconfig.AutoConfig;
import me.shedaniel.clothconfig2.api.ConfigBuilder;
import me.shedaniel.clothconfig2.api.ConfigCategory;
import me.shedaniel.clothconfig2.api.ConfigEntryBuilder;
import me.shedaniel.clothconfig2.impl.builders.DropdownMenuBuilder;
import me.shedaniel.clothconfig2.impl.builders.SubCategoryBuilder;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_437;

/**
 * Builds the Cloth Config screen for Mod Menu.
 */
@Environment(EnvType.CLIENT)
public class ModMenuIntegration implements ModMenuApi {

    /**
     * Mod Menu asks for this factory to open the settings screen. Because it is a method
     * reference, every opening runs buildScreen again with the screen to return to, so nothing
     * built inside buildScreen is cached between openings. Status lines and lists computed at
     * build time therefore change only when the screen is opened again.
     */
    @Override
    public ConfigScreenFactory<?> getModConfigScreenFactory() {
        return ModMenuIntegration::buildScreen;
    }

    // Set to true when "Export Config" toggle is saved — triggers export on Save
    private static boolean pendingConfigExport = false;
    // Set to true when "Import Newest Config" toggle is saved — triggers import on Save
    private static boolean pendingConfigImport = false;

    /**
     * Posts a plain-text message through mc.field_1724.method_7353. Only the saving runnable calls
     * it, to show the result strings that ConfigPortability returns. The save consumers further
     * down repeat the same null-guarded send inline instead of calling this helper.
     */
    private static void notifyChat(String msg) {
        class_310 mc = class_310.method_1551();
        // When field_1724 is null the message is dropped and the method returns quietly; without
        // this check the send below would throw a NullPointerException.
        if (mc.field_1724 != null)
            mc.field_1724.method_7353(class_2561.method_43470(msg), false);
    }

    /**
     * Immutable suggestion list shared by every sound dropdown on the screen: hydration alert,
     * structure cue, loot ping, fishing bite, self low-health, party death and party low-health.
     * Since those dropdowns run in suggestion mode, a user can still type an id that is not in
     * this list. The party death default is one such id that does not appear here.
     */
    private static final List<String> VANILLA_SOUNDS = List.of(
            "minecraft:block.note_block.bell",
            "minecraft:block.note_block.pling",
            "minecraft:block.note_block.chime",
            "minecraft:block.note_block.harp",
            "minecraft:block.note_block.guitar",
            "minecraft:block.note_block.xylophone",
            "minecraft:block.note_block.iron_xylophone",
            "minecraft:block.note_block.cow_bell",
            "minecraft:block.note_block.didgeridoo",
            "minecraft:block.note_block.bit",
            "minecraft:block.note_block.banjo",
            "minecraft:entity.experience_orb.pickup",
            "minecraft:entity.player.levelup",
            "minecraft:ui.toast.challenge_complete",
            "minecraft:ui.toast.in",
            "minecraft:entity.arrow.hit_player",
            "minecraft:block.anvil.land",
            "minecraft:item.totem.use",
            "minecraft:entity.lightning_bolt.thunder"
    );

    /**
     * Upper bound, in characters, on how long a line tooltip builds, counting the single spaces it
     * puts between words. For example, a 40-character line cannot take a 5-character word, because
     * 40 + 1 + 5 = 46 is over 45. A single word longer than 45 is never split; it simply occupies
     * a line of its own.
     */
    private static final int TOOLTIP_WRAP_CHARS = 45;

    /**
     * Builds the entire screen in one pass. Most save consumers capture the config read at the top
     * and write straight into it, while several action consumers call ModConfig.get() again when
     * they run. Entries show in each category in the order they are added. General entries added
     * after other categories were created still land in General, because they go through the
     * generalTab reference and not through the order of category creation.
     */
    public static class_437 buildScreen(class_437 parent) {
        // Read once per build. Every initial value on the screen comes from this object's fields
        // as they are now, and the save consumers that capture it write edits back into the same
        // object.
        ModConfig config = ModConfig.get();

        // The saving runnable is where ordinary edits reach disk through AutoConfig. It is also
        // where the deferred export and import queued by the Export Config and Import Newest
        // Config toggles are carried out.
        ConfigBuilder builder = ConfigBuilder.create()
                .setParentScreen(parent)
                .setTitle(class_2561.method_43471("text.autoconfig.bgplus.title"))
                .setSavingRunnable(() -> {
                    // Saving comes first within the runnable, so the config holder has written the
                    // edited values before the export or import below runs.
                    AutoConfig.getConfigHolder(ModConfig.class).save();
                    // The Export Config save consumer raises this flag. Checking it here, after
                    // the save, is what gives the export its place behind the write to disk.
                    if (pendingConfigExport) {
                        // Cleared before exporting so a later save does not repeat the export.
                        // This also holds if export throws, since the flag is already false by
                        // then.
                        pendingConfigExport = false;
                        // ConfigPortability.export returns the text to show, and notifyChat posts
                        // it. importNewest below is reported the same way.
                        notifyChat(ConfigPortability.export());
                    }
                    // When both toggles were switched on in one save, export runs before import.
                    // The export file therefore holds the settings as just saved, before the
                    // newest exported file is applied.
                    if (pendingConfigImport) {
                        // Cleared first for the same reason as the export flag, so one switch-on
                        // leads to at most one import.
                        pendingConfigImport = false;
                        notifyChat(ConfigPortability.importNewest());
                    }
                });

        // Shared entry builder. Every field below is created through it, then attached either to a
        // category with addEntry or to a subcategory builder with add.
        ConfigEntryBuilder e = builder.entryBuilder();

        // ── General  -------------------------------------------------------
        ConfigCategory generalTab = builder.getOrCreateCategory(
                class_2561.method_43471("text.autoconfig.bgplus.category.general"));

        // Free-text server filter whose label and tooltip come from translation keys, the tooltip
        // passed through tooltip for wrapping. The default is the empty string, and on save the
        // text is stored exactly as typed, with no trimming.
        generalTab.addEntry(e.startStrField(
                        class_2561.method_43471("text.autoconfig.bgplus.option.serverFilter"), config.serverFilter)
                .setDefaultValue("")
                .setTooltip(tooltip("text.autoconfig.bgplus.option.serverFilter.@Tooltip"))
                .setSaveConsumer(v -> config.serverFilter = v)
                .build());

        // The toggle starts from config.deathAutoRespawn. On save its state is written back to
        // that field, and Cloth Config's reset restores true.
        generalTab.addEntry(e.startBooleanToggle(
                        class_2561.method_43471("text.autoconfig.bgplus.option.deathAutoRespawn"), config.deathAutoRespawn)
                .setDefaultValue(true)
                .setTooltip(tooltip("text.autoconfig.bgplus.option.deathAutoRespawn.@Tooltip"))
                .setSaveConsumer(v -> config.deathAutoRespawn = v)
                .build());

        // ── Map: death waypoint ----------------------------------------------
        builder.getOrCreateCategory(class_2561.method_43470("Map"))
                .addEntry(e.startBooleanToggle(
                                class_2561.method_43471("text.autoconfig.bgplus.option.deathWaypointEnabled"),
                                config.deathWaypointEnabled)
                        .setDefaultValue(true)
                        .setTooltip(tooltip("text.autoconfig.bgplus.option.deathWaypointEnabled.@Tooltip"))
                        .setSaveConsumer(v -> config.deathWaypointEnabled = v)
                        .build());

        // -- Item Tracker category -------------------------------------------
        ConfigCategory itemTrackerTab = builder.getOrCreateCategory(
                class_2561.method_43470("Item Tracker"));
        itemTrackerTab.addEntry(e.startTextDescription(class_2561.method_43470(
                "\u00a77A HUD counter for items you choose. Hold an item and run \u00a7f/bgplus track"
                        + "\u00a77 (or bind the \u00a7fTrack Held Item\u00a77 keybind) to add/remove it. "
                        + "Drag + scroll-to-scale it in the HUD layout editor."))
                .build());
        // Master switch for the item-tracker widget, off by default. Saving only writes
        // config.itemTrackerEnabled; the track command and keybind named in the description are
        // not touched by this entry.
        itemTrackerTab.addEntry(e.startBooleanToggle(class_2561.method_43470("Item Tracker Widget"), config.itemTrackerEnabled)
                .setDefaultValue(false)
                .setTooltip(class_2561.method_43470("Show a HUD counter for chosen inventory items."))
                .setSaveConsumer(v -> config.itemTrackerEnabled = v)
                .build());
        // Defaults to true, which keeps a tracked item listed at a zero count. Saving writes
        // config.itemTrackerShowZero and is independent of whether the widget itself is enabled.
        itemTrackerTab.addEntry(e.startBooleanToggle(class_2561.method_43470("Show zero counts"), config.itemTrackerShowZero)
                .setDefaultValue(true)
                .setTooltip(class_2561.method_43470("Keep tracked items on the widget even when you have none."))
                .setSaveConsumer(v -> config.itemTrackerShowZero = v)
                .build());

        // ── General (continued) ──────────────────────────────────────────
        generalTab.addEntry(e.startBooleanToggle(class_2561.method_43470("Hide vanilla effect icons"), config.hideEffectIcons)
                .setDefaultValue(false)
                .setTooltip(class_2561.method_43470("Hide the vanilla status-effect icons in the top-right of the HUD."))
                .setSaveConsumer(v -> config.hideEffectIcons = v)
                .build());
        // The tooltip is passed as two prepared lines and is shown as given. Only tooltips that
        // come from translation keys are wrapped by tooltip, so literal tooltips must be split by
        // hand like this.
        generalTab.addEntry(e.startBooleanToggle(class_2561.method_43470("Show durability as a number"), config.durabilityNumberEnabled)
                .setDefaultValue(false)
                .setTooltip(class_2561.method_43470("Show a damaged item's durability as a number on its slot, replacing"),
                        class_2561.method_43470("the durability bar. Only shows once an item is damaged."))
                .setSaveConsumer(v -> config.durabilityNumberEnabled = v)
                .build());
        // Position option stored in its own field, config.durabilityNumberAbove. It is saved
        // whatever the state of the durability number toggle above, so it keeps its value while
        // that toggle is off.
        generalTab.addEntry(e.startBooleanToggle(class_2561.method_43470("Durability number at top of slot"), config.durabilityNumberAbove)
                .setDefaultValue(false)
                .setTooltip(class_2561.method_43470("Draw the durability number at the top of the item slot instead of over the bar."))
                .setSaveConsumer(v -> config.durabilityNumberAbove = v)
                .build());
        // Chooses the number format, percentage or points left, for the same durability display.
        // All three durability options default to false.
        generalTab.addEntry(e.startBooleanToggle(class_2561.method_43470("Durability as a percentage"), config.durabilityNumberPercent)
                .setDefaultValue(false)
                .setTooltip(class_2561.method_43470("Show durability as a remaining percentage (e.g. 73%) instead of points left."))
                .setSaveConsumer(v -> config.durabilityNumberPercent = v)
                .build());

        // -- Pickup Widget category -----------------------------------------
        ConfigCategory pickupTab = builder.getOrCreateCategory(
                class_2561.method_43470("Pickup Widget"));
        // Description entry for the pickup widget category. Like every description entry here, it
        // has no save consumer.
        pickupTab.addEntry(e.startTextDescription(class_2561.method_43470(
                "\u00a77A fading on-screen list of items you just pick up (like the coin widget, "
                        + "for any item). Drag + scroll-to-scale it in the HUD layout editor."))
                .build());
        // Off by default. Enabling it writes config.pickupWidgetEnabled, and the duration slider
        // below is stored whether or not this is on.
        pickupTab.addEntry(e.startBooleanToggle(class_2561.method_43470("Pickup widget"), config.pickupWidgetEnabled)
                .setDefaultValue(false)
                .setTooltip(class_2561.method_43470("Show a fading list of items you just picked up."))
                .setSaveConsumer(v -> config.pickupWidgetEnabled = v)
                .build());
        // Slider bounded to 1000–15000 with default 4000, so the stored value is in milliseconds.
        // For example, the default of 4000 means four seconds, and the upper bound of 15000 means
        // fifteen.
        pickupTab.addEntry(e.startIntSlider(class_2561.method_43470("Show time (ms)"), config.pickupWidgetDurationMs,
                1000, 15000)
                .setDefaultValue(4000)
                .setTooltip(class_2561.method_43470("How long each picked-up item stays before fading out."))
                .setSaveConsumer(v -> config.pickupWidgetDurationMs = v)
                .build());

        // -- Chat category --------------------------------------------------
        ConfigCategory chatTab = builder.getOrCreateCategory(class_2561.method_43470("Chat"));
        // Category introduction line only; the Chat category holds just this line and the emote
        // toggle below.
        chatTab.addEntry(e.startTextDescription(class_2561.method_43470(
                "\u00a77Chat tweaks. More to come here (custom image emotes, mod-side chat)."))
                .build());
        // Emote expansion defaults to on. Its tooltip is two literal lines, so the second line,
        // naming the command, stays on its own row.
        chatTab.addEntry(e.startBooleanToggle(class_2561.method_43470("Chat emotes"), config.chatEmotesEnabled)
                .setDefaultValue(true)
                .setTooltip(class_2561.method_43470("Expand :emote: shortcuts (e.g. :shrug:) in chat you send."),
                        class_2561.method_43470("Run /bgplus emotes to see the list."))
                .setSaveConsumer(v -> config.chatEmotesEnabled = v)
                .build());

        // The label starts with a formatting code. This entry only stores config.offlineMode; the
        // empty Text values in the tooltip act as blank spacer lines between its paragraphs.
        generalTab.addEntry(e.startBooleanToggle(class_2561.method_43470("\u00a7bOffline Mode (no internet)"), config.offlineMode)
                .setDefaultValue(false)
                .setTooltip(
                        class_2561.method_43470("When ON, Blockgame+ makes NO network connections at all -"),
                        class_2561.method_43470("overrides every other toggle and the community token."),
                        class_2561.method_43470(""),
                        class_2561.method_43470("Disables: map upload/download, guide content fetch,"),
                        class_2561.method_43470("community uploads & leaderboards, and the party relay."),
                        class_2561.method_43470(""),
                        class_2561.method_43470("\u00a77Everything local (HUD, trackers, local map) still works."))
                .setSaveConsumer(v -> config.offlineMode = v)
                .build());

        // Defaults to true and writes config.helpServerEnabled. The tooltip is split by hand
        // because it is literal rather than keyed.
        generalTab.addEntry(e.startBooleanToggle(
                        class_2561.method_43470("Fetch guide content from server"), config.helpServerEnabled)
                .setDefaultValue(true)
                .setTooltip(
                        class_2561.method_43470("Downloads the in-game guide's pages + media from"),
                        class_2561.method_43470("the team server on join. Off = bundled pages only."))
                .setSaveConsumer(v -> config.helpServerEnabled = v)
                .build());

        // Writes config.notificationsEnabled, default true. The three literal tooltip lines keep
        // their manual breaks.
        generalTab.addEntry(e.startBooleanToggle(
                        class_2561.method_43470("What's New feed + update check"), config.notificationsEnabled)
                .setDefaultValue(true)
                .setTooltip(
                        class_2561.method_43470("Fetch changelogs/announcements from the team server"),
                        class_2561.method_43470("on join and show the update-available banner."),
                        class_2561.method_43470("Off = bundled changelog only, no version check."))
                .setSaveConsumer(v -> config.notificationsEnabled = v)
                .build());

        // Defaults to true. The long literal tooltip uses empty Text lines as spacers between its
        // three paragraphs.
        generalTab.addEntry(e.startBooleanToggle(
                        class_2561.method_43470("Talent Profiles"), config.talentProfilesEnabled)
                .setDefaultValue(true)
                .setTooltip(
                        class_2561.method_43470("Replaces the server's Talents screen with a build"),
                        class_2561.method_43470("manager: save unlimited stat profiles and switch"),
                        class_2561.method_43470("between them with one click (auto reset + reallocate)."),
                        class_2561.method_43470(""),
                        class_2561.method_43470("A yellow ! marks profiles that spend fewer points"),
                        class_2561.method_43470("than you currently have (e.g. after leveling up)."),
                        class_2561.method_43470(""),
                        class_2561.method_43470("OFF = the vanilla Talents chest screen opens instead."))
                .setSaveConsumer(v -> config.talentProfilesEnabled = v)
                .build());

        // Writes config.talentWidgetEnabled, default true. The escaped quotes in the tooltip
        // produce literal quotation marks around the sample label.
        generalTab.addEntry(e.startBooleanToggle(
                        class_2561.method_43470("Current Build Widget"), config.talentWidgetEnabled)
                .setDefaultValue(true)
                .setTooltip(
                        class_2561.method_43470("Small HUD label showing which talent build you're"),
                        class_2561.method_43470("running (\"Build: Speed\"). A yellow * means you've"),
                        class_2561.method_43470("changed stats since applying it."),
                        class_2561.method_43470(""),
                        class_2561.method_43470("Hidden until a build is known. Move/resize it in the"),
                        class_2561.method_43470("HUD Layout Editor."))
                .setSaveConsumer(v -> config.talentWidgetEnabled = v)
                .build());

        // Literal tooltip split by hand into lines of similar width, with formatting codes around
        // the key names. Since it does not come from a translation key, tooltip does not re-wrap
        // it.
        generalTab.addEntry(e.startBooleanToggle(
                        class_2561.method_43470("Item Stat Tooltips"), config.itemTooltipsEnabled)
                .setDefaultValue(true)
                .setTooltip(
                        class_2561.method_43470("Blockgame items hide their TRUE stat rolls in the item"),
                        class_2561.method_43470("data - the lore only shows rounded values."),
                        class_2561.method_43470(""),
                        class_2561.method_43470("Hold \u00a7fCtrl\u00a77 on an item: exact stats + a colored [%]"),
                        class_2561.method_43470("showing how good each roll is (red = floor, purple = perfect,"),
                        class_2561.method_43470("dark aqua = beats the known max)."),
                        class_2561.method_43470("Hold \u00a7fCtrl+Shift\u00a77: the known [min - max] ranges."),
                        class_2561.method_43470(""),
                        class_2561.method_43470("Ranges are learned from every item you see - they start"),
                        class_2561.method_43470("empty and sharpen as you play (community pooling later)."))
                .setSaveConsumer(v -> config.itemTooltipsEnabled = v)
                .build());

        // Hint-line toggle, default true, stored in config.itemTooltipsHint independently of the
        // stat tooltip switch above.
        generalTab.addEntry(e.startBooleanToggle(
                        class_2561.method_43470("Tooltip Hint Line"), config.itemTooltipsHint)
                .setDefaultValue(true)
                .setTooltip(
                        class_2561.method_43470("Show \"[Left Ctrl] for more info\" on items that have"),
                        class_2561.method_43470("hidden stats. Turn off once the keybind is muscle memory."))
                .setSaveConsumer(v -> config.itemTooltipsHint = v)
                .build());

        // Defaults to false, so holding stays the default interaction. Saving writes
        // config.itemTooltipsToggleCtrl.
        generalTab.addEntry(e.startBooleanToggle(
                        class_2561.method_43470("Toggle stats with Ctrl tap"), config.itemTooltipsToggleCtrl)
                .setDefaultValue(false)
                .setTooltip(
                        class_2561.method_43470("Tap Ctrl to latch the stat panel on/off (in any inventory),"),
                        class_2561.method_43470("instead of having to hold Ctrl."))
                .setSaveConsumer(v -> config.itemTooltipsToggleCtrl = v)
                .build());

        // Writes config.tooltipCommunitySync, default true. This screen does not check whether a
        // community token exists before storing it.
        generalTab.addEntry(e.startBooleanToggle(
                        class_2561.method_43470("Tooltip Range Sharing"), config.tooltipCommunitySync)
                .setDefaultValue(true)
                .setTooltip(
                        class_2561.method_43470("Pool item stat ranges with the community: your"),
                        class_2561.method_43470("observed rolls upload, and you get everyone's merged"),
                        class_2561.method_43470("min/max database on join - the [%] tooltips sharpen"),
                        class_2561.method_43470("for the whole team as anyone plays."),
                        class_2561.method_43470(""),
                        class_2561.method_43470("Requires being connected to the community."))
                .setSaveConsumer(v -> config.tooltipCommunitySync = v)
                .build());

        // Writes config.tooltipCompareEnabled, default true. The tooltip uses unicode arrow
        // characters and formatting codes for the up and down markers.
        generalTab.addEntry(e.startBooleanToggle(
                        class_2561.method_43470("Gear Compare (hold Alt)"), config.tooltipCompareEnabled)
                .setDefaultValue(true)
                .setTooltip(
                        class_2561.method_43470("Hold \u00a7fAlt\u00a77 over any item to compare it against what"),
                        class_2561.method_43470("you'd replace - the equipped piece in the same slot"),
                        class_2561.method_43470("(weapons compare vs your main hand)."),
                        class_2561.method_43470(""),
                        class_2561.method_43470("Per-stat deltas: \u00a7agreen \u25b2\u00a77 = the hovered item wins,"),
                        class_2561.method_43470("\u00a7cred \u25bc\u00a77 = it loses. Cooldowns count lower as better."),
                        class_2561.method_43470(""),
                        class_2561.method_43470("To compare two arbitrary items: hover the first and"),
                        class_2561.method_43470("press the \u00a7fPin Item for Compare\u00a77 key (default B),"),
                        class_2561.method_43470("then Alt-hover the second."))
                .setSaveConsumer(v -> config.tooltipCompareEnabled = v)
                .build());

        // Defaults to true and writes config.tutorialEnabled. The tooltip mentions a command for
        // replaying the tutorial, which this entry does not run.
        generalTab.addEntry(e.startBooleanToggle(
                        class_2561.method_43470("Tutorial Guidance"), config.tutorialEnabled)
                .setDefaultValue(true)
                .setTooltip(
                        class_2561.method_43470("Layer friendly guidance over Blockgame's new-player"),
                        class_2561.method_43470("quest: a \u00a76Guide\u00a77 dialogue box explains each step and"),
                        class_2561.method_43470("waypoints point you to tricky spots (like the Forge)."),
                        class_2561.method_43470(""),
                        class_2561.method_43470("Turns on automatically for new players and retires itself"),
                        class_2561.method_43470("when you finish the tutorial. Replay any time with"),
                        class_2561.method_43470("\u00a7f/bgplus tutorial start\u00a77."))
                .setSaveConsumer(v -> config.tutorialEnabled = v)
                .build());

        // Integer slider from 0 to 4 with default 0, stored as-is in config.forceGuiScale. The
        // text getter below only changes how the current position is labelled; it never changes
        // the stored number.
        generalTab.addEntry(e.startIntSlider(
                        class_2561.method_43470("Force GUI Scale"), config.forceGuiScale, 0, 4)
                .setDefaultValue(0)
                .setTooltip(
                        class_2561.method_43470("Restores your preferred GUI scale every"),
                        class_2561.method_43470("time you join a world or server."),
                        class_2561.method_43470(""),
                        class_2561.method_43470("0 = Off  (don't touch it)"),
                        class_2561.method_43470("1 = Small"), class_2561.method_43470("2 = Normal"), class_2561.method_43470("3 = Large"),
                        class_2561.method_43470("4 = Very Large"))
                .setTextGetter(v -> class_2561.method_43470(switch (v) {
                    // Maps each slider position to a label; for example, 2 is shown as "Normal
                    // (2)" while config still receives 2.
                    case 0 -> "Off";
                    case 1 -> "Small (1)";
                    case 2 -> "Normal (2)";
                    case 3 -> "Large (3)";
                    case 4 -> "Very Large (4)";
                    // The default branch prints the bare number for any value outside 0–4. The
                    // slider bounds keep the control within that range, but a switch expression
                    // over an int must still cover every value to compile.
                    default -> String.valueOf(v);
                }))
                .setSaveConsumer(v -> config.forceGuiScale = v)
                .build());

        // Writes config.mapTextureColors, default true. Tiles already captured are not touched by
        // saving this entry; the tooltip's reset instruction is left to the user.
        generalTab.addEntry(e.startBooleanToggle(
                        class_2561.method_43470("Team Map: texture colors"), config.mapTextureColors)
                .setDefaultValue(true)
                .setTooltip(
                        class_2561.method_43470("ON (recommended) = sample real block textures for a"),
                        class_2561.method_43470("prettier, texture-accurate map. Kept on by default so the"),
                        class_2561.method_43470("shared community map renders consistently for everyone."),
                        class_2561.method_43470(""),
                        class_2561.method_43470("OFF = flat vanilla map colors. After changing, run"),
                        class_2561.method_43470("/bgplus map reset and re-explore."))
                .setSaveConsumer(v -> config.mapTextureColors = v)
                .build());

        // Slider bounded to 100–2000 with default 500, stored unchanged in
        // config.mapCaptureIntervalMs as milliseconds.
        generalTab.addEntry(e.startIntSlider(
                        class_2561.method_43470("Map capture interval (ms)"), config.mapCaptureIntervalMs, 100, 2000)
                .setDefaultValue(500)
                .setTooltip(
                        class_2561.method_43470("How often the map scans the chunks around you to draw"),
                        class_2561.method_43470("tiles. Lower = the map keeps up with you faster (more CPU);"),
                        class_2561.method_43470("higher = lighter. Default 500ms."))
                .setSaveConsumer(v -> config.mapCaptureIntervalMs = v)
                .build());

        // Percentage slider 50–200, default 100. The text getter only appends a percent sign, so a
        // stored 150 is shown as "150%" while config keeps the integer 150.
        generalTab.addEntry(e.startIntSlider(
                        class_2561.method_43470("Stats Screen Scale"), config.statsScreenScalePercent, 50, 200)
                .setDefaultValue(100)
                .setTooltip(
                        class_2561.method_43470("Size of the Stats screen (Loot / XP /"),
                        class_2561.method_43470("Fishing / Supply / Community)."),
                        class_2561.method_43470(""),
                        class_2561.method_43470("100% = default. Higher = bigger text"),
                        class_2561.method_43470("and panel; lower = smaller."))
                .setTextGetter(v -> class_2561.method_43470(v + "%"))
                .setSaveConsumer(v -> config.statsScreenScalePercent = v)
                .build());

        // Action toggle. It is always built off and stores nothing, so it does work only on a save
        // where the user switched it on; a status string is then posted to chat.
        generalTab.addEntry(e.startBooleanToggle(
                        class_2561.method_43470("Fix Blur+ (un-blur HUD editor)"), false)
                .setDefaultValue(false)
                .setTooltip(
                        class_2561.method_43470("If you use the Blur+ mod, this adds the Blockgame+"),
                        class_2561.method_43470("HUD Layout editor to its exclusion list so the live"),
                        class_2561.method_43470("HUD stays crisp while you place widgets."),
                        class_2561.method_43470(""),
                        class_2561.method_43470("This runs automatically on startup and world join -"),
                        class_2561.method_43470("use this only if the editor is still blurred."),
                        class_2561.method_43470(""),
                        class_2561.method_43470("HOW TO USE: toggle ON, click Save. A status"),
                        class_2561.method_43470("message appears in chat. Restart if still blurred."))
                .setSaveConsumer(v -> {
                    // An off state means the user left it alone. Returning here keeps
                    // BlurCompat.reapply from running unless it was requested.
                    if (!v) return;
                    // BlurCompat.reapply returns the status text that is posted below.
                    String status = BlurCompat.reapply();
                    // Looked up only for the chat message. reapply has already run by this point,
                    // so a null field_1724 loses just the message.
                    class_310 mc = class_310.method_1551();
                    if (mc.field_1724 != null)
                        mc.field_1724.method_7353(class_2561.method_43470(status), false);
                })
                .build());

        // The export is not done here. The consumer only raises pendingConfigExport, and the
        // saving runnable exports after AutoConfig has saved, so the file reflects the values just
        // entered.
        generalTab.addEntry(e.startBooleanToggle(
                        class_2561.method_43470("Export Config"), false)
                .setDefaultValue(false)
                .setTooltip(
                        class_2561.method_43470("Save a copy of all Blockgame+ settings to"),
                        class_2561.method_43470("bgplus/config-exports/ so you can back them up"),
                        class_2561.method_43470("or share your setup with friends."),
                        class_2561.method_43470(""),
                        class_2561.method_43470("Toggle ON + Save. Filename appears in chat."))
                .setSaveConsumer(v -> {
                    // Sets the flag only on true and never clears it, leaving that to the
                    // runnable; an off toggle therefore cannot cancel an export queued earlier in
                    // the same save.
                    if (v) pendingConfigExport = true;
                })
                .build());

        // Same deferred pattern as Export Config, using pendingConfigImport. The import runs in
        // the saving runnable, after the save and after any export queued in the same save.
        generalTab.addEntry(e.startBooleanToggle(
                        class_2561.method_43470("Import Newest Config"), false)
                .setDefaultValue(false)
                .setTooltip(
                        class_2561.method_43470("Load the most recent file from"),
                        class_2561.method_43470("bgplus/config-exports/ and apply it."),
                        class_2561.method_43470(""),
                        class_2561.method_43470("Drop a shared export into that folder first."),
                        class_2561.method_43470("Toggle ON + Save. A few settings (HUD layout,"),
                        class_2561.method_43470("server filter) may need a rejoin/restart."))
                .setSaveConsumer(v -> {
                    // Raises the flag only. Applying the newest file here would happen before
                    // AutoConfig saves, so deferring keeps the import last in the save.
                    if (v) pendingConfigImport = true;
                })
                .build());

        // ── Hunger Alert ---------------------------------------------------
        ConfigCategory alertTab = builder.getOrCreateCategory(
                class_2561.method_43471("text.autoconfig.bgplus.category.hunger_alert"));

        // Translated label with wrapped translated tooltip. Defaults to true and writes
        // config.hungerAlertEnabled.
        alertTab.addEntry(e.startBooleanToggle(
                        class_2561.method_43471("text.autoconfig.bgplus.option.hungerAlertEnabled"), config.hungerAlertEnabled)
                .setDefaultValue(true)
                .setTooltip(tooltip("text.autoconfig.bgplus.option.hungerAlertEnabled.@Tooltip"))
                .setSaveConsumer(v -> config.hungerAlertEnabled = v)
                .build());

        // Threshold slider bounded 0–20 with default 10, stored in config.thirstThreshold.
        alertTab.addEntry(e.startIntSlider(
                        class_2561.method_43471("text.autoconfig.bgplus.option.thirstThreshold"), config.thirstThreshold, 0, 20)
                .setDefaultValue(10)
                .setTooltip(tooltip("text.autoconfig.bgplus.option.thirstThreshold.@Tooltip"))
                .setSaveConsumer(v -> config.thirstThreshold = v)
                .build());

        // Interval slider bounded 5–120 with default 30, stored in config.checkIntervalSeconds as
        // seconds.
        alertTab.addEntry(e.startIntSlider(
                        class_2561.method_43471("text.autoconfig.bgplus.option.checkIntervalSeconds"), config.checkIntervalSeconds, 5, 120)
                .setDefaultValue(30)
                .setTooltip(tooltip("text.autoconfig.bgplus.option.checkIntervalSeconds.@Tooltip"))
                .setSaveConsumer(v -> config.checkIntervalSeconds = v)
                .build());

        // Enum selector over ModConfig.AlertMode. Each constant's label is a translation key built
        // from its name; REPEAT, for instance, looks up the key ending in "alertMode.REPEAT", so
        // renaming a constant needs a matching key.
        alertTab.addEntry(e.startEnumSelector(
                        class_2561.method_43471("text.autoconfig.bgplus.option.alertMode"), ModConfig.AlertMode.class, config.alertMode)
                .setDefaultValue(ModConfig.AlertMode.REPEAT)
                .setTooltip(tooltip("text.autoconfig.bgplus.option.alertMode.@Tooltip"))
                .setEnumNameProvider(v -> class_2561.method_43471("text.autoconfig.bgplus.option.alertMode." + v.name()))
                .setSaveConsumer(v -> config.alertMode = v)
                .build());

        // Labels use the shared "soundSource.<NAME>" keys. The loot, fishing, self low-health and
        // party sound selectors reuse the same keys, so one set of translations covers all of
        // them.
        alertTab.addEntry(e.startEnumSelector(
                        class_2561.method_43471("text.autoconfig.bgplus.option.soundSource"), ModConfig.SoundSource.class, config.soundSource)
                .setDefaultValue(ModConfig.SoundSource.VANILLA)
                .setTooltip(tooltip("text.autoconfig.bgplus.option.soundSource.@Tooltip"))
                .setEnumNameProvider(v -> class_2561.method_43471("text.autoconfig.bgplus.option.soundSource." + v.name()))
                .setSaveConsumer(v -> config.soundSource = v)
                .build());

        // The top cell shows the stored id through an identity function, and the selections come
        // from VANILLA_SOUNDS. Suggestion mode accepts an id typed by hand as well as a picked
        // one.
        alertTab.addEntry(e.startDropdownMenu(
                        class_2561.method_43471("text.autoconfig.bgplus.option.vanillaSoundId"),
                        DropdownMenuBuilder.TopCellElementBuilder.of(config.vanillaSoundId, s -> s))
                .setSelections(VANILLA_SOUNDS)
                .setDefaultValue("minecraft:block.note_block.bell")
                .setTooltip(tooltip("text.autoconfig.bgplus.option.vanillaSoundId.@Tooltip"))
                .setSaveConsumer(v -> config.vanillaSoundId = v)
                .setSuggestionMode(true)
                .build());

        // Custom file name with default alert.ogg, stored exactly as typed. The test toggle below
        // passes it together with the "hunger-pings" folder name.
        alertTab.addEntry(e.startStrField(
                        class_2561.method_43471("text.autoconfig.bgplus.option.customSoundFile"), config.customSoundFile)
                .setDefaultValue("alert.ogg")
                .setTooltip(tooltip("text.autoconfig.bgplus.option.customSoundFile.@Tooltip"))
                .setSaveConsumer(v -> config.customSoundFile = v)
                .build());

        // Volume slider 0–100 with default 75. The test toggle below passes this value unchanged
        // to AlertSound.test.
        alertTab.addEntry(e.startIntSlider(
                        class_2561.method_43471("text.autoconfig.bgplus.option.volume"), config.volume, 0, 100)
                .setDefaultValue(75)
                .setTooltip(tooltip("text.autoconfig.bgplus.option.volume.@Tooltip"))
                .setSaveConsumer(v -> config.volume = v)
                .build());

        // Action toggle that is built off and never stored; it exists only to trigger a one-off
        // test from its save consumer.
        alertTab.addEntry(e.startBooleanToggle(
                        class_2561.method_43470("\u25b6 Test Alert Sound"), false)
                .setDefaultValue(false)
                .setTooltip(class_2561.method_43470("Toggle ON + Save to play the hydration-alert sound once."))
                .setSaveConsumer(v -> {
                    // Plays with config.soundSource, vanillaSoundId, customSoundFile and volume as
                    // they stand when this consumer runs, and passes "hunger-pings" as the folder
                    // argument.
                    if (v) AlertSound.test(config.soundSource, config.vanillaSoundId, "hunger-pings", config.customSoundFile, config.volume);
                })
                .build());

        // Default pattern: one surrogate-pair character and a space, then a capturing group of
        // digits, a slash and more digits. On a text of that shape ending in "7/20", group 1
        // captures "7", and the total after the slash is not captured.
        alertTab.addEntry(e.startStrField(
                        class_2561.method_43471("text.autoconfig.bgplus.option.hydrationRegex"), config.hydrationRegex)
                .setDefaultValue("\ud83e\uddea (\\d+)/\\d+")
                .setTooltip(tooltip("text.autoconfig.bgplus.option.hydrationRegex.@Tooltip"))
                .setSaveConsumer(v -> config.hydrationRegex = v)
                .build());

        // ── Structures (auto-detect surface structures) ───
        ConfigCategory structTab = builder.getOrCreateCategory(class_2561.method_43470("Structures"));
        // Description entry for the Structures category; it stores nothing.
        structTab.addEntry(e.startTextDescription(class_2561.method_43470(
                "\u00a77Auto-detects surface structures from their block pattern and marks them. "
                        + "Templates are bundled with the mod. The settings below control "
                        + "detection + how a find is announced."))
                .build());
        // Master switch for the structure scanner, default true, written to
        // config.structureScanEnabled.
        structTab.addEntry(e.startBooleanToggle(class_2561.method_43470("Structure scanner"), config.structureScanEnabled)
                .setDefaultValue(true)
                .setTooltip(class_2561.method_43470("Scan loaded chunks for known structures and waypoint them."))
                .setSaveConsumer(v -> config.structureScanEnabled = v)
                .build());
        // Defaults to true and is stored separately from the scanner switch above, so it keeps its
        // value while the scanner is off.
        structTab.addEntry(e.startBooleanToggle(class_2561.method_43470("Detect ruined portals (netherrack)"), config.structurePortalDetect)
                .setDefaultValue(true)
                .setTooltip(class_2561.method_43470("Also detect Ruined Portals by their netherrack patches (resource world only)."))
                .setSaveConsumer(v -> config.structurePortalDetect = v)
                .build());
        // Confidence slider bounded 30–100 percent, default 75, stored in
        // config.structureScanThreshold.
        structTab.addEntry(e.startIntSlider(class_2561.method_43470("Match confidence (%)"), config.structureScanThreshold, 30, 100)
                .setDefaultValue(75)
                .setTooltip(class_2561.method_43470("Higher = stricter matches (fewer false positives, may miss damaged structures)."))
                .setSaveConsumer(v -> config.structureScanThreshold = v)
                .build());
        // Slider 0–128 blocks with default 0, stored in config.structureMapHideNear.
        structTab.addEntry(e.startIntSlider(class_2561.method_43470("Hide on approach (blocks)"), config.structureMapHideNear, 0, 128)
                .setDefaultValue(0)
                .setTooltip(class_2561.method_43470("Hide a structure marker on the map/minimap once you're this close"),
                        class_2561.method_43470("(it clears like a route waypoint). 0 = never hide on approach."))
                .setSaveConsumer(v -> config.structureMapHideNear = v)
                .build());
        // Slider 0–2000 blocks with default 0. It is a separate field from the near distance, and
        // this screen does not compare the two values.
        structTab.addEntry(e.startIntSlider(class_2561.method_43470("Hide beyond (blocks)"), config.structureMapHideFar, 0, 2000)
                .setDefaultValue(0)
                .setTooltip(class_2561.method_43470("Hide structure markers farther than this from you (declutters"),
                        class_2561.method_43470("distant ones). 0 = no far limit. Routing + Xaero export are unaffected."))
                .setSaveConsumer(v -> config.structureMapHideFar = v)
                .build());
        // Turns the find sound on or off, default true. The source, sound, file and volume entries
        // below are stored whatever its state.
        structTab.addEntry(e.startBooleanToggle(class_2561.method_43470("Play sound on find"), config.structureCueSound)
                .setDefaultValue(true)
                .setTooltip(class_2561.method_43470("Play a sound when the scanner identifies a new structure."))
                .setSaveConsumer(v -> config.structureCueSound = v)
                .build());
        // Unlike the other sound-source selectors, the labels here are the raw constant names,
        // such as VANILLA, not translation keys.
        structTab.addEntry(e.startEnumSelector(class_2561.method_43470("Sound source"), ModConfig.SoundSource.class,
                        config.structureCueSoundSource)
                .setDefaultValue(ModConfig.SoundSource.VANILLA)
                .setEnumNameProvider(v -> class_2561.method_43470(v.name()))
                .setTooltip(class_2561.method_43470("Find-sound source: a built-in Minecraft sound or a custom file."))
                .setSaveConsumer(v -> config.structureCueSoundSource = v)
                .build());
        // Same suggestion-mode dropdown pattern as the hydration sound, stored in
        // config.structureCueVanillaSound.
        structTab.addEntry(e.startDropdownMenu(class_2561.method_43470("Vanilla sound"),
                        DropdownMenuBuilder.TopCellElementBuilder.of(config.structureCueVanillaSound, s -> s))
                .setSelections(VANILLA_SOUNDS)
                .setDefaultValue("minecraft:block.note_block.bell")
                .setTooltip(class_2561.method_43470("Sound event id (used when source = Vanilla)."))
                .setSaveConsumer(v -> config.structureCueVanillaSound = v)
                .setSuggestionMode(true)
                .build());
        // File name with default found.ogg, stored as typed. The label names the folder the file
        // is expected in.
        structTab.addEntry(e.startStrField(class_2561.method_43470("Custom sound file (bgplus/sounds/structure-sounds/)"),
                        config.structureCueSoundFile)
                .setDefaultValue("found.ogg")
                .setTooltip(class_2561.method_43470("File in the 'structure-sounds' folder (used when source = Custom)."))
                .setSaveConsumer(v -> config.structureCueSoundFile = v)
                .build());
        // Volume slider 0–100, default 80, stored in config.structureCueVolume.
        structTab.addEntry(e.startIntSlider(class_2561.method_43470("Sound volume"), config.structureCueVolume, 0, 100)
                .setDefaultValue(80)
                .setTooltip(class_2561.method_43470("Find-sound volume (0-100)."))
                .setSaveConsumer(v -> config.structureCueVolume = v)
                .build());
        // Action toggle built off each time; nothing is stored.
        structTab.addEntry(e.startBooleanToggle(class_2561.method_43470("\u25b6 Test find sound"), false)
                .setDefaultValue(false)
                .setTooltip(class_2561.method_43470("Toggle ON + Save to play the find sound once."))
                .setSaveConsumer(v -> {
                    // Unlike the other test toggles, this one passes no arguments:
                    // StructurePrintFeature.testCueSound reads the structure cue settings itself.
                    if (v) StructurePrintFeature.testCueSound();
                })
                .build());
        // Beacon toggle, default true, independent of the sound option above.
        structTab.addEntry(e.startBooleanToggle(class_2561.method_43470("In-world beacon on find"), config.structureCueBeacon)
                .setDefaultValue(true)
                .setTooltip(class_2561.method_43470("Drops a ping pointing at the structure, like a party ping."))
                .setSaveConsumer(v -> config.structureCueBeacon = v)
                .build());
        // Slider 5–300 seconds with default 30, stored in config.structureCueBeaconSeconds.
        structTab.addEntry(e.startIntSlider(class_2561.method_43470("Beacon duration (seconds)"), config.structureCueBeaconSeconds, 5, 300)
                .setDefaultValue(30)
                .setTooltip(class_2561.method_43470("How long the in-world beacon column marks a find before fading."))
                .setSaveConsumer(v -> config.structureCueBeaconSeconds = v)
                .build());
        // Toast toggle, default true; the escaped quotes show the label with quotation marks.
        structTab.addEntry(e.startBooleanToggle(class_2561.method_43470("\"Structure found\" toast"), config.structureCueToast)
                .setDefaultValue(true)
                .setTooltip(class_2561.method_43470("Show a small \"structure found\" toast by the booty widget on a find."))
                .setSaveConsumer(v -> config.structureCueToast = v)
                .build());

        // ── Map ----------------------------------------------------------------
        ConfigCategory mapTab = builder.getOrCreateCategory(class_2561.method_43470("Map"));
        // Joins the Map category requested earlier for the death-waypoint toggle under the same
        // "Map" title, and follows it with a description line that stores nothing.
        mapTab.addEntry(e.startTextDescription(class_2561.method_43470(
                "\u00a77Open with the \u00a7fOpen Map\u00a77 keybind (Options \u2192 Controls \u2192 Blockgame+). "
                        + "Drag to pan, scroll to zoom, click legend rows to toggle categories."))
                .build());
        // Defaults to true and writes config.mapCaptureEnabled, separately from the upload and
        // web-tile switches below.
        mapTab.addEntry(e.startBooleanToggle(class_2561.method_43470("Render my explored area"), config.mapCaptureEnabled)
                .setDefaultValue(true)
                .setTooltip(class_2561.method_43470("Render the chunks you load into local map tiles (also feeds the team map)."))
                .setSaveConsumer(v -> config.mapCaptureEnabled = v)
                .build());
        // Writes config.mapUploadEnabled, default true. This screen does not check for a token
        // before storing it.
        mapTab.addEntry(e.startBooleanToggle(class_2561.method_43470("Upload to the team map"), config.mapUploadEnabled)
                .setDefaultValue(true)
                .setTooltip(class_2561.method_43470("Share your rendered tiles to the shared web map (needs a community token)."))
                .setSaveConsumer(v -> config.mapUploadEnabled = v)
                .build());
        // Writes config.mapWebTilesEnabled, default true.
        mapTab.addEntry(e.startBooleanToggle(class_2561.method_43470("Use team map for unexplored areas"), config.mapWebTilesEnabled)
                .setDefaultValue(true)
                .setTooltip(class_2561.method_43470("Fill the in-game map from the shared web map where you have no local tiles."))
                .setSaveConsumer(v -> config.mapWebTilesEnabled = v)
                .build());
        // Server address field. The default is a fixed address, and whatever is typed is stored
        // unchanged, without trimming.
        mapTab.addEntry(e.startStrField(class_2561.method_43470("Map server URL"), config.mapServerUrl)
                .setDefaultValue("https://api.teammap.example")
                .setTooltip(class_2561.method_43470("Team map server (baked in - leave as-is unless self-hosting)."))
                .setSaveConsumer(v -> config.mapServerUrl = v)
                .build());
        // Controls whether waypoint dots are drawn, default true, stored in
        // config.mapShowWaypoints.
        mapTab.addEntry(e.startBooleanToggle(class_2561.method_43470("Show waypoints on map"), config.mapShowWaypoints)
                .setDefaultValue(true)
                .setTooltip(class_2561.method_43470("Draw waypoint dots (structures / booty / supply / custom) on the in-game map and minimap."))
                .setSaveConsumer(v -> config.mapShowWaypoints = v)
                .build());
        // Defaults to false and writes config.mapHideVisited.
        mapTab.addEntry(e.startBooleanToggle(class_2561.method_43470("Hide visited waypoints"), config.mapHideVisited)
                .setDefaultValue(false)
                .setTooltip(class_2561.method_43470("Hide structures you've explored, booty you've opened, and supply you've collected."))
                .setSaveConsumer(v -> config.mapHideVisited = v)
                .build());
        // Float field bounded to 0.5–3.0, default 1.0, stored in config.mapMarkerScale.
        mapTab.addEntry(e.startFloatField(class_2561.method_43470("Marker size"), config.mapMarkerScale)
                .setDefaultValue(1.0f).setMin(0.5f).setMax(3.0f)
                .setTooltip(class_2561.method_43470("Marker dot size on the map and minimap (1.0 = default)."),
                        class_2561.method_43470("Tip: right-click a legend row on the map to recolor a category."))
                .setSaveConsumer(v -> config.mapMarkerScale = v)
                .build());
        // Only the RGB part is shown: the stored int is masked with 0xFFFFFF here, and on save
        // 0xFF000000 is ORed back in. For example, a stored 0x80FF3030 is shown as 0xFF3030 and
        // saved as 0xFFFF3030, so any alpha the user had is replaced with fully opaque.
        mapTab.addEntry(e.startColorField(class_2561.method_43470("Player arrow color"),
                        config.mapPlayerArrowColor & 0xFFFFFF) // expose RGB only; alpha forced opaque below
                .setDefaultValue(0xFF3030)
                .setTooltip(class_2561.method_43470("Colour of the 'you are here' arrow on the map + minimap."))
                .setSaveConsumer(v -> config.mapPlayerArrowColor = 0xFF000000 | (v & 0xFFFFFF))
                .build());
        // Float field 0.5–3.0, default 1.0, stored in config.mapPlayerArrowScale, apart from the
        // marker size above.
        mapTab.addEntry(e.startFloatField(class_2561.method_43470("Player arrow size"), config.mapPlayerArrowScale)
                .setDefaultValue(1.0f).setMin(0.5f).setMax(3.0f)
                .setTooltip(class_2561.method_43470("Size of the 'you are here' arrow on the map + minimap (1.0 = default)."))
                .setSaveConsumer(v -> config.mapPlayerArrowScale = v)
                .build());
        // Defaults to false and writes config.mapChunkGrid.
        mapTab.addEntry(e.startBooleanToggle(class_2561.method_43470("Chunk grid"), config.mapChunkGrid)
                .setDefaultValue(false)
                .setTooltip(class_2561.method_43470("Draw a faint 16x16 chunk grid over the map and minimap."),
                        class_2561.method_43470("Auto-hides when you zoom too far out."))
                .setSaveConsumer(v -> config.mapChunkGrid = v)
                .build());
        // Defaults to true and writes config.mapMarkerIcons. Reloading icons is left to the
        // command named in the tooltip; this entry does not trigger it.
        mapTab.addEntry(e.startBooleanToggle(class_2561.method_43470("Custom marker icons"), config.mapMarkerIcons)
                .setDefaultValue(true)
                .setTooltip(class_2561.method_43470("Use PNG icons from the bgplus/marker-icons/ folder, named"),
                        class_2561.method_43470("per category (e.g. Tower.png), in place of the coloured dots."),
                        class_2561.method_43470("Run /bgplus map reloadicons after adding files."))
                .setSaveConsumer(v -> config.mapMarkerIcons = v)
                .build());
        // Defaults to true and writes config.mapSeeThroughWater. Tiles already captured are not
        // redrawn by this entry.
        mapTab.addEntry(e.startBooleanToggle(class_2561.method_43470("See-through water + glass"), config.mapSeeThroughWater)
                .setDefaultValue(true)
                .setTooltip(class_2561.method_43470("Show underwater (and under-glass) structures on the map."),
                        class_2561.method_43470("Water keeps a depth-based blue tint. Re-walk an area to"),
                        class_2561.method_43470("update tiles you've already captured."))
                .setSaveConsumer(v -> config.mapSeeThroughWater = v)
                .build());
        // Defaults to false and writes config.mapShowRoute. The nine literal tooltip lines use two
        // empty spacers.
        mapTab.addEntry(e.startBooleanToggle(class_2561.method_43470("Show exploration route"), config.mapShowRoute)
                .setDefaultValue(false)
                .setTooltip(class_2561.method_43470("Plans an efficient visiting order through your unvisited"),
                        class_2561.method_43470("waypoints, drawn on the map AND the minimap - with a"),
                        class_2561.method_43470("\"next stop\" readout under the minimap."),
                        class_2561.method_43470(""),
                        class_2561.method_43470("The [Focus] link on the map picks a category (e.g. Supply"),
                        class_2561.method_43470("Drops) to head for, only grabbing waypoints near the path."),
                        class_2561.method_43470("Custom waypoints are never routed through."))
                .setSaveConsumer(v -> config.mapShowRoute = v)
                .build());
        // -- Minimap (small live map in the corner) ------------------------
        mapTab.addEntry(e.startTextDescription(class_2561.method_43470("\u00a77\u2500\u2500 Minimap \u2500\u2500")).build());
        // Minimap master switch, default true. Its size, zoom and position entries below are
        // stored whatever its state.
        mapTab.addEntry(e.startBooleanToggle(class_2561.method_43470("Live minimap"), config.minimapEnabled)
                .setDefaultValue(true)
                .setTooltip(class_2561.method_43470("A small live map in the corner of the HUD."))
                .setSaveConsumer(v -> config.minimapEnabled = v)
                .build());
        // Pixel slider 60–260, default 120, stored in config.minimapSize as the edge length of the
        // square box.
        mapTab.addEntry(e.startIntSlider(class_2561.method_43470("Minimap size (px)"), config.minimapSize, 60, 260)
                .setDefaultValue(120)
                .setTooltip(class_2561.method_43470("Edge length of the square minimap box, in pixels."))
                .setSaveConsumer(v -> config.minimapSize = v)
                .build());
        // Float field 0.5–8.0 in pixels per block, default 2.0. A 120-pixel box then spans 120 /
        // 2.0 = 60 blocks at the default and 120 / 0.5 = 240 blocks at the minimum.
        mapTab.addEntry(e.startFloatField(class_2561.method_43470("Minimap zoom (px/block)"), config.minimapScale)
                .setDefaultValue(2.0f).setMin(0.5f).setMax(8.0f)
                .setTooltip(class_2561.method_43470("Minimap zoom - pixels per block. Higher = more zoomed in;"),
                        class_2561.method_43470("0.5 = farthest out (sees twice as far as 1)."))
                .setSaveConsumer(v -> config.minimapScale = v)
                .build());
        // Horizontal position as a percentage, 0–100, default 98, stored in config.minimapPosX.
        mapTab.addEntry(e.startIntSlider(class_2561.method_43470("Minimap X (% across)"), config.minimapPosX, 0, 100)
                .setDefaultValue(98)
                .setTooltip(class_2561.method_43470("Horizontal position (0 = left edge, 100 = right edge). Or drag it in the HUD layout editor."))
                .setSaveConsumer(v -> config.minimapPosX = v)
                .build());
        // Vertical position as a percentage, 0–100, default 2, stored in config.minimapPosY.
        mapTab.addEntry(e.startIntSlider(class_2561.method_43470("Minimap Y (% down)"), config.minimapPosY, 0, 100)
                .setDefaultValue(2)
                .setTooltip(class_2561.method_43470("Vertical position (0 = top edge, 100 = bottom edge). Or drag it in the HUD layout editor."))
                .setSaveConsumer(v -> config.minimapPosY = v)
                .build());
        // Coordinate line toggle, default true.
        mapTab.addEntry(e.startBooleanToggle(class_2561.method_43470("Minimap: show coords (X Y Z)"), config.minimapShowCoords)
                .setDefaultValue(true)
                .setTooltip(class_2561.method_43470("Show your X/Y/Z coordinates in a line under the minimap box."))
                .setSaveConsumer(v -> config.minimapShowCoords = v)
                .build());
        // Biome line toggle, default true, independent of the coordinate line above.
        mapTab.addEntry(e.startBooleanToggle(class_2561.method_43470("Minimap: show biome"), config.minimapShowBiome)
                .setDefaultValue(true)
                .setTooltip(class_2561.method_43470("Show the biome you're standing in under the minimap box."))
                .setSaveConsumer(v -> config.minimapShowBiome = v)
                .build());
        // Chunk-coordinate readout toggle, default false. It is stored separately from the minimap
        // switch, as its tooltip notes.
        mapTab.addEntry(e.startBooleanToggle(class_2561.method_43470("Show chunk coords (9 9 trick)"), config.showChunkCoords)
                .setDefaultValue(false)
                .setTooltip(class_2561.method_43470("A top-of-screen readout of your position WITHIN the current"),
                        class_2561.method_43470("chunk (0-15 each axis) plus the chunk coords - for lining up"),
                        class_2561.method_43470("sunken chests (e.g. 9 9) without opening F3. Works with or"),
                        class_2561.method_43470("without the minimap."))
                .setSaveConsumer(v -> config.showChunkCoords = v)
                .build());

        // ── Coin Counter ---------------------------------------------------
        ConfigCategory coinTab = builder.getOrCreateCategory(
                class_2561.method_43471("text.autoconfig.bgplus.category.coin_counter"));

        // Coin counter master switch with translated label and tooltip, default true.
        coinTab.addEntry(e.startBooleanToggle(
                        class_2561.method_43471("text.autoconfig.bgplus.option.coinCounterEnabled"), config.coinCounterEnabled)
                .setDefaultValue(true)
                .setTooltip(tooltip("text.autoconfig.bgplus.option.coinCounterEnabled.@Tooltip"))
                .setSaveConsumer(v -> config.coinCounterEnabled = v)
                .build());

        // Defaults to true and writes config.alwaysVisible. The fade-out slider below is stored
        // either way.
        coinTab.addEntry(e.startBooleanToggle(
                        class_2561.method_43471("text.autoconfig.bgplus.option.alwaysVisible"), config.alwaysVisible)
                .setDefaultValue(true)
                .setTooltip(tooltip("text.autoconfig.bgplus.option.alwaysVisible.@Tooltip"))
                .setSaveConsumer(v -> config.alwaysVisible = v)
                .build());

        // Slider 10–120 seconds with default 15, stored in config.fadeOutSeconds.
        coinTab.addEntry(e.startIntSlider(
                        class_2561.method_43471("text.autoconfig.bgplus.option.fadeOutSeconds"), config.fadeOutSeconds, 10, 120)
                .setDefaultValue(15)
                .setTooltip(tooltip("text.autoconfig.bgplus.option.fadeOutSeconds.@Tooltip"))
                .setSaveConsumer(v -> config.fadeOutSeconds = v)
                .build());

        // Float field 0.5–3.0, default 1.0, stored in config.widgetScale.
        coinTab.addEntry(e.startFloatField(
                        class_2561.method_43471("text.autoconfig.bgplus.option.widgetScale"), config.widgetScale)
                .setDefaultValue(1.0f).setMin(0.5f).setMax(3.0f)
                .setTooltip(tooltip("text.autoconfig.bgplus.option.widgetScale.@Tooltip"))
                .setSaveConsumer(v -> config.widgetScale = v)
                .build());

        // Enum selector over CoinCounterSide, default TOP. Its labels are keys built from the
        // constant name, such as the key ending in "coinCounterSide.TOP".
        coinTab.addEntry(e.startEnumSelector(
                        class_2561.method_43471("text.autoconfig.bgplus.option.coinCounterSide"),
                        ModConfig.CoinCounterSide.class, config.coinCounterSide)
                .setDefaultValue(ModConfig.CoinCounterSide.TOP)
                .setTooltip(tooltip("text.autoconfig.bgplus.option.coinCounterSide.@Tooltip"))
                .setEnumNameProvider(v -> class_2561.method_43471("text.autoconfig.bgplus.option.coinCounterSide." + v.name()))
                .setSaveConsumer(v -> config.coinCounterSide = v)
                .build());

        // Debounce slider bounded 3–15 seconds, default 5.
        coinTab.addEntry(e.startIntSlider(
                        class_2561.method_43471("text.autoconfig.bgplus.option.coinDebounceSeconds"), config.coinDebounceSeconds, 3, 15)
                .setDefaultValue(5)
                .setTooltip(tooltip("text.autoconfig.bgplus.option.coinDebounceSeconds.@Tooltip"))
                .setSaveConsumer(v -> config.coinDebounceSeconds = v)
                .build());

        // Refresh slider 30–300 seconds, default 60, stored in config.balanceRefreshSeconds.
        coinTab.addEntry(e.startIntSlider(
                        class_2561.method_43471("text.autoconfig.bgplus.option.balanceRefreshSeconds"), config.balanceRefreshSeconds, 30, 300)
                .setDefaultValue(60)
                .setTooltip(tooltip("text.autoconfig.bgplus.option.balanceRefreshSeconds.@Tooltip"))
                .setSaveConsumer(v -> config.balanceRefreshSeconds = v)
                .build());

        // Rate-line toggle, default true. The unit, backlog and update entries below are stored
        // whatever its state.
        coinTab.addEntry(e.startBooleanToggle(
                        class_2561.method_43471("text.autoconfig.bgplus.option.showCoinRate"), config.showCoinRate)
                .setDefaultValue(true)
                .setTooltip(tooltip("text.autoconfig.bgplus.option.showCoinRate.@Tooltip"))
                .setSaveConsumer(v -> config.showCoinRate = v)
                .build());

        // Enum selector over CoinRateUnit with PER_MINUTE as the default; labels use keys ending
        // in the constant name.
        coinTab.addEntry(e.startEnumSelector(
                        class_2561.method_43471("text.autoconfig.bgplus.option.coinRateUnit"), ModConfig.CoinRateUnit.class, config.coinRateUnit)
                .setDefaultValue(ModConfig.CoinRateUnit.PER_MINUTE)
                .setTooltip(tooltip("text.autoconfig.bgplus.option.coinRateUnit.@Tooltip"))
                .setEnumNameProvider(v -> class_2561.method_43471("text.autoconfig.bgplus.option.coinRateUnit." + v.name()))
                .setSaveConsumer(v -> config.coinRateUnit = v)
                .build());

        // Literal label and tooltip, unlike its translated neighbours; defaults to false and
        // writes config.coinRateAbove.
        coinTab.addEntry(e.startBooleanToggle(class_2561.method_43470("Coin rate above balance"), config.coinRateAbove)
                .setDefaultValue(false)
                .setTooltip(class_2561.method_43470("Show the coins/hr (or /min) rate line above the balance instead of below."))
                .setSaveConsumer(v -> config.coinRateAbove = v).build());
        // Backlog slider 1–30 with default 5, stored in config.coinRateBacklog.
        coinTab.addEntry(e.startIntSlider(
                        class_2561.method_43471("text.autoconfig.bgplus.option.coinRateBacklog"), config.coinRateBacklog, 1, 30)
                .setDefaultValue(5)
                .setTooltip(tooltip("text.autoconfig.bgplus.option.coinRateBacklog.@Tooltip"))
                .setSaveConsumer(v -> config.coinRateBacklog = v)
                .build());
        // Update slider 1–10 minutes with default 1, stored in config.coinRateUpdateMinutes.
        coinTab.addEntry(e.startIntSlider(
                        class_2561.method_43471("text.autoconfig.bgplus.option.coinRateUpdateMinutes"), config.coinRateUpdateMinutes, 1, 10)
                .setDefaultValue(1)
                .setTooltip(tooltip("text.autoconfig.bgplus.option.coinRateUpdateMinutes.@Tooltip"))
                .setSaveConsumer(v -> config.coinRateUpdateMinutes = v)
                .build());

        // Hint line drawn from a translation key; it has no save consumer.
        coinTab.addEntry(e.startTextDescription(
                        class_2561.method_43471("text.autoconfig.bgplus.option.layoutEditorHint"))
                .build());

        // ── Loot Ping ------------------------------------------------------
        ConfigCategory lootTab = builder.getOrCreateCategory(
                class_2561.method_43471("text.autoconfig.bgplus.category.loot_ping"));

        // Loot ping master switch, default true, written to config.lootPingEnabled.
        lootTab.addEntry(e.startBooleanToggle(
                        class_2561.method_43471("text.autoconfig.bgplus.option.lootPingEnabled"), config.lootPingEnabled)
                .setDefaultValue(true)
                .setTooltip(tooltip("text.autoconfig.bgplus.option.lootPingEnabled.@Tooltip"))
                .setSaveConsumer(v -> config.lootPingEnabled = v)
                .build());

        // Uses the shared soundSource label keys, while its own label and tooltip keys are
        // loot-specific.
        lootTab.addEntry(e.startEnumSelector(
                        class_2561.method_43471("text.autoconfig.bgplus.option.lootPingSoundSource"), ModConfig.SoundSource.class, config.lootPingSoundSource)
                .setDefaultValue(ModConfig.SoundSource.VANILLA)
                .setTooltip(tooltip("text.autoconfig.bgplus.option.lootPingSoundSource.@Tooltip"))
                .setEnumNameProvider(v -> class_2561.method_43471("text.autoconfig.bgplus.option.soundSource." + v.name()))
                .setSaveConsumer(v -> config.lootPingSoundSource = v)
                .build());

        // Same dropdown pattern as the hydration sound, but with a different default id, stored in
        // config.lootPingVanillaSoundId.
        lootTab.addEntry(e.startDropdownMenu(
                        class_2561.method_43471("text.autoconfig.bgplus.option.lootPingVanillaSoundId"),
                        DropdownMenuBuilder.TopCellElementBuilder.of(config.lootPingVanillaSoundId, s -> s))
                .setSelections(VANILLA_SOUNDS)
                .setDefaultValue("minecraft:entity.experience_orb.pickup")
                .setTooltip(tooltip("text.autoconfig.bgplus.option.lootPingVanillaSoundId.@Tooltip"))
                .setSaveConsumer(v -> config.lootPingVanillaSoundId = v)
                .setSuggestionMode(true)
                .build());

        // File name with default ping.ogg, stored as typed.
        lootTab.addEntry(e.startStrField(
                        class_2561.method_43471("text.autoconfig.bgplus.option.lootPingCustomSoundFile"), config.lootPingCustomSoundFile)
                .setDefaultValue("ping.ogg")
                .setTooltip(tooltip("text.autoconfig.bgplus.option.lootPingCustomSoundFile.@Tooltip"))
                .setSaveConsumer(v -> config.lootPingCustomSoundFile = v)
                .build());

        // Volume 0–100, default 75, stored in config.lootPingVolume.
        lootTab.addEntry(e.startIntSlider(
                        class_2561.method_43471("text.autoconfig.bgplus.option.lootPingVolume"), config.lootPingVolume, 0, 100)
                .setDefaultValue(75)
                .setTooltip(tooltip("text.autoconfig.bgplus.option.lootPingVolume.@Tooltip"))
                .setSaveConsumer(v -> config.lootPingVolume = v)
                .build());

        // Action toggle built off; nothing is stored.
        lootTab.addEntry(e.startBooleanToggle(
                        class_2561.method_43470("\u25b6 Test Loot Ping Sound"), false)
                .setDefaultValue(false)
                .setTooltip(class_2561.method_43470("Toggle ON + Save to play the loot-ping sound once."))
                .setSaveConsumer(v -> {
                    // Passes the loot-ping fields as they stand when this consumer runs, with
                    // "loot-pings" as the folder argument.
                    if (v) AlertSound.test(config.lootPingSoundSource, config.lootPingVanillaSoundId, "loot-pings", config.lootPingCustomSoundFile, config.lootPingVolume);
                })
                .build());

        // Chest name with default "Booty", stored exactly as typed, including case and spaces.
        lootTab.addEntry(e.startStrField(
                        class_2561.method_43471("text.autoconfig.bgplus.option.lootChestName"), config.lootChestName)
                .setDefaultValue("Booty")
                .setTooltip(tooltip("text.autoconfig.bgplus.option.lootChestName.@Tooltip"))
                .setSaveConsumer(v -> config.lootChestName = v)
                .build());

        // A null config.watchedItems is shown as an empty list. Copying into new ArrayLists, both
        // here and in the save consumer, keeps the editor's list and the config's list separate
        // objects, so later edits to one do not alter the other.
        lootTab.addEntry(e.startStrList(
                        class_2561.method_43471("text.autoconfig.bgplus.option.watchedItems"), new ArrayList<>(config.watchedItems != null ? config.watchedItems : List.of()))
                .setDefaultValue(new ArrayList<>())
                .setTooltip(tooltip("text.autoconfig.bgplus.option.watchedItems.@Tooltip"))
                .setSaveConsumer(v -> config.watchedItems = new ArrayList<>(v))
                .build());

        // Keybind hint drawn from a translation key; no save consumer.
        lootTab.addEntry(e.startTextDescription(
                        class_2561.method_43471("text.autoconfig.bgplus.option.lootPingKeybindHint"))
                .build());

        // ── Booty Tracker (Myrk) ---------------------------------------------
        ConfigCategory bootyTab = builder.getOrCreateCategory(
                class_2561.method_43471("text.autoconfig.bgplus.category.booty_tracker"));

        // Booty tracker master switch, default false.
        bootyTab.addEntry(e.startBooleanToggle(
                        class_2561.method_43471("text.autoconfig.bgplus.option.bootyTrackerEnabled"), config.bootyTrackerEnabled)
                .setDefaultValue(false)
                .setTooltip(tooltip("text.autoconfig.bgplus.option.bootyTrackerEnabled.@Tooltip"))
                .setSaveConsumer(v -> config.bootyTrackerEnabled = v)
                .build());

        // Defaults to true and writes config.bootyShowLootedOpen.
        bootyTab.addEntry(e.startBooleanToggle(class_2561.method_43470("Show looted containers open"), config.bootyShowLootedOpen)
                .setDefaultValue(true)
                .setTooltip(
                        class_2561.method_43470("Render booty chests and barrels you've already opened with their"),
                        class_2561.method_43470("lid open, so you can spot looted ones at a glance without walking over."))
                .setSaveConsumer(v -> config.bootyShowLootedOpen = v)
                .build());

        // Widget toggle with translated label and tooltip, default true.
        bootyTab.addEntry(e.startBooleanToggle(
                        class_2561.method_43471("text.autoconfig.bgplus.option.bootyWidgetEnabled"), config.bootyWidgetEnabled)
                .setDefaultValue(true)
                .setTooltip(tooltip("text.autoconfig.bgplus.option.bootyWidgetEnabled.@Tooltip"))
                .setSaveConsumer(v -> config.bootyWidgetEnabled = v)
                .build());

        // Chest counter toggle, default true, stored separately from the widget switch.
        bootyTab.addEntry(e.startBooleanToggle(
                        class_2561.method_43471("text.autoconfig.bgplus.option.showChestCounter"), config.showChestCounter)
                .setDefaultValue(true)
                .setTooltip(tooltip("text.autoconfig.bgplus.option.showChestCounter.@Tooltip"))
                .setSaveConsumer(v -> config.showChestCounter = v)
                .build());

        // Structure counter toggle, default true.
        bootyTab.addEntry(e.startBooleanToggle(
                        class_2561.method_43471("text.autoconfig.bgplus.option.showStructureCounter"), config.showStructureCounter)
                .setDefaultValue(true)
                .setTooltip(tooltip("text.autoconfig.bgplus.option.showStructureCounter.@Tooltip"))
                .setSaveConsumer(v -> config.showStructureCounter = v)
                .build());

        // Float field 0.5–3.0, default 1.0, stored in config.bootyWidgetScale.
        bootyTab.addEntry(e.startFloatField(
                        class_2561.method_43471("text.autoconfig.bgplus.option.bootyWidgetScale"), config.bootyWidgetScale)
                .setDefaultValue(1.0f).setMin(0.5f).setMax(3.0f)
                .setTooltip(tooltip("text.autoconfig.bgplus.option.bootyWidgetScale.@Tooltip"))
                .setSaveConsumer(v -> config.bootyWidgetScale = v)
                .build());

        // Radius slider 4–64 blocks with default 16. The "Import Newest Export File" consumer
        // below reads clusterRadius from ModConfig.get() and passes it to importAndMerge.
        bootyTab.addEntry(e.startIntSlider(
                        class_2561.method_43471("text.autoconfig.bgplus.option.clusterRadius"), config.clusterRadius, 4, 64)
                .setDefaultValue(16)
                .setTooltip(tooltip("text.autoconfig.bgplus.option.clusterRadius.@Tooltip"))
                .setSaveConsumer(v -> config.clusterRadius = v)
                .build());

        // Defaults to true and writes config.bootyCommunitySync; the tooltip spans nine literal
        // lines.
        bootyTab.addEntry(e.startBooleanToggle(class_2561.method_43470("Sync Community Waypoints"), config.bootyCommunitySync)
                .setDefaultValue(true)
                .setTooltip(
                        class_2561.method_43470("On world join, merge the community's shared Myrk"),
                        class_2561.method_43470("chest/structure waypoints into your map."),
                        class_2561.method_43470(""),
                        class_2561.method_43470("Built from everyone's uploaded loot records, so your"),
                        class_2561.method_43470("own chests are already shared automatically."),
                        class_2561.method_43470("Duplicates within the cluster radius are skipped."),
                        class_2561.method_43470(""),
                        class_2561.method_43470("Requires being connected to the Community Sheet."))
                .setSaveConsumer(v -> config.bootyCommunitySync = v)
                .build());

        // Export and import hint drawn from a translation key.
        bootyTab.addEntry(e.startTextDescription(
                        class_2561.method_43471("text.autoconfig.bgplus.option.bootyExportImportHint"))
                .build());

        // Folder field whose default is the empty string; the value is stored as typed and is not
        // used directly by the export toggles below.
        bootyTab.addEntry(e.startStrField(
                        class_2561.method_43471("text.autoconfig.bgplus.option.bootyXaeroFolder"), config.bootyXaeroFolder)
                .setDefaultValue("")
                .setTooltip(tooltip("text.autoconfig.bgplus.option.bootyXaeroFolder.@Tooltip"))
                .setSaveConsumer(v -> config.bootyXaeroFolder = v)
                .build());

        // Action toggle built off; the export happens only on a save where it was switched on.
        bootyTab.addEntry(e.startBooleanToggle(class_2561.method_43470("Export Map Waypoints to Xaero"), false)
                .setDefaultValue(false)
                .setTooltip(
                        class_2561.method_43470("Snapshots what the in-game map currently shows"),
                        class_2561.method_43470("(structures, booty, supply, custom waypoints) into"),
                        class_2561.method_43470("Xaero's waypoint set. Same as /bgplus xaero export."),
                        class_2561.method_43470(""),
                        class_2561.method_43470("Rejoin the server afterwards - Xaero only reloads"),
                        class_2561.method_43470("waypoint files on world load."),
                        class_2561.method_43470(""),
                        class_2561.method_43470("Toggle ON and click Save."))
                .setSaveConsumer(v -> {
                    // Off means untouched, so nothing is exported.
                    if (!v) return;
                    class_310 mc = class_310.method_1551();
                    // Passes a fresh ModConfig.get() rather than the captured config. A count of
                    // zero or more is reported as success with that count, and a negative count as
                    // failure.
                    int count = XaeroExport.export(ModConfig.get());
                    // If field_1724 is null, only the message is lost; the export above has
                    // already run.
                    if (mc.field_1724 != null) {
                        mc.field_1724.method_7353(class_2561.method_43470(count >= 0
                                ? "\u00a7a[Blockgame+] Exported \u00a7f" + count + "\u00a7a waypoint(s) to Xaero. \u00a77Rejoin the server to see them."
                                : "\u00a7c[Blockgame+] Export failed - run /bgplus xaero info to check the folder."), false);
                    }
                })
                .build());

        // Action toggle built off, the counterpart of the export above.
        bootyTab.addEntry(e.startBooleanToggle(class_2561.method_43470("Remove Blockgame+ Waypoints from Xaero"), false)
                .setDefaultValue(false)
                .setTooltip(
                        class_2561.method_43470("Deletes the waypoints a previous export added to"),
                        class_2561.method_43470("Xaero (your own Xaero waypoints are untouched)."),
                        class_2561.method_43470("Same as /bgplus xaero clear."),
                        class_2561.method_43470(""),
                        class_2561.method_43470("Toggle ON and click Save, then rejoin."))
                .setSaveConsumer(v -> {
                    // Nothing is cleared unless the toggle was switched on.
                    if (!v) return;
                    class_310 mc = class_310.method_1551();
                    // true is reported as removed; false is reported as having nothing to remove,
                    // not as an error.
                    boolean ok = XaeroExport.clear(ModConfig.get());
                    if (mc.field_1724 != null) {
                        mc.field_1724.method_7353(class_2561.method_43470(ok
                                ? "\u00a7a[Blockgame+] Removed Blockgame+ waypoints from Xaero. \u00a77Rejoin to apply."
                                : "\u00a77[Blockgame+] Nothing to remove - no Xaero waypoint file found."), false);
                    }
                })
                .build());

        // Action toggle built off; the filename returned by exportState is shown in chat.
        bootyTab.addEntry(e.startBooleanToggle(class_2561.method_43470("Export Waypoints Now"), false)
                .setDefaultValue(false)
                .setTooltip(
                        class_2561.method_43470("Saves all your Myrk booty waypoints to a file in"),
                        class_2561.method_43470("bgplus/exports/ that you can share with friends."),
                        class_2561.method_43470(""),
                        class_2561.method_43470("Toggle ON and click Save. The filename appears in chat."))
                .setSaveConsumer(v -> {
                    // Returning early on false keeps an export file from being written on a save
                    // where the toggle was left alone.
                    if (!v) return;
                    class_310 mc = class_310.method_1551();
                    // exportState returns the file name, which the message prefixes with the
                    // exports folder path; the "\n" in the message starts a second chat line.
                    String filename = BootyStateManager.get().exportState();
                    if (mc.field_1724 != null) {
                        mc.field_1724.method_7353(class_2561.method_43470(
                                "\u00a7a[Blockgame+] Waypoints exported: \u00a7fbgplus/exports/" + filename +
                                "\n\u00a77Share that file, or import it on another instance."), false);
                    }
                })
                .build());

        // Action toggle built off that merges the newest export file.
        bootyTab.addEntry(e.startBooleanToggle(class_2561.method_43470("Import Newest Export File"), false)
                .setDefaultValue(false)
                .setTooltip(
                        class_2561.method_43470("Merges the most recent booty_*.json in"),
                        class_2561.method_43470("bgplus/exports/ into your waypoints (duplicates"),
                        class_2561.method_43470("within the cluster radius are skipped)."),
                        class_2561.method_43470(""),
                        class_2561.method_43470("To import a specific file instead, use"),
                        class_2561.method_43470("/bgplus booty import <filename>."),
                        class_2561.method_43470(""),
                        class_2561.method_43470("Toggle ON and click Save."))
                .setSaveConsumer(v -> {
                    // No import unless the toggle was switched on.
                    if (!v) return;
                    class_310 mc = class_310.method_1551();
                    // The manager is fetched once so the same instance both finds and imports the
                    // newest file.
                    BootyStateManager mgr = BootyStateManager.get();
                    // A null name means no export file was found. That case returns below, before
                    // importAndMerge runs.
                    String newest = mgr.newestExportFilename();
                    // Reports the missing file and stops.
                    if (newest == null) {
                        if (mc.field_1724 != null) {
                            mc.field_1724.method_7353(class_2561.method_43470(
                                    "\u00a7c[Blockgame+] No export files found in bgplus/exports/."), false);
                        }
                        // Returning here keeps importAndMerge from being called with a null name.
                        return;
                    }
                    // Read fresh at save time so importAndMerge gets the clusterRadius value
                    // ModConfig.get() holds at that moment.
                    ModConfig cfg = ModConfig.get();
                    // The returned count is the number of new chests; a negative value signals
                    // failure and selects the error message below.
                    int count = mgr.importAndMerge(newest, cfg.clusterRadius);
                    // Zero counts as success, so an import whose entries all fall within the
                    // cluster radius of existing ones still reports "Imported 0".
                    if (count >= 0) {
                        if (mc.field_1724 != null) {
                            mc.field_1724.method_7353(class_2561.method_43470(
                                    "\u00a7a[Blockgame+] Imported \u00a7f" + count + "\u00a7a new chest(s) from \u00a7f" + newest + "\u00a7a."), false);
                        }
                    } else {
                        // Failure path: the file name is still shown so the user knows which file
                        // was tried.
                        if (mc.field_1724 != null) {
                            mc.field_1724.method_7353(class_2561.method_43470(
                                    "\u00a7c[Blockgame+] Failed to import \u00a7f" + newest + "\u00a7c."), false);
                        }
                    }
                })
                .build());

        // Layout hint drawn from a translation key; no save consumer.
        bootyTab.addEntry(e.startTextDescription(
                        class_2561.method_43471("text.autoconfig.bgplus.option.bootyLayoutHint"))
                .build());

        // ── Global Cooldowns ------------------------------------------------
        ConfigCategory cooldownTab = builder.getOrCreateCategory(
                class_2561.method_43471("text.autoconfig.bgplus.category.cooldown"));

        // --- Cooldown Widget ---
        cooldownTab.addEntry(e.startBooleanToggle(
                class_2561.method_43471("text.autoconfig.bgplus.option.cooldownWidgetEnabled"), config.cooldownWidgetEnabled)
                .setDefaultValue(true)
                .setTooltip(tooltip("text.autoconfig.bgplus.option.cooldownWidgetEnabled.@Tooltip"))
                .setSaveConsumer(v -> config.cooldownWidgetEnabled = v).build());

        // Chat-suppression toggle, default true, stored in config.cooldownSuppressChat.
        cooldownTab.addEntry(e.startBooleanToggle(
                class_2561.method_43471("text.autoconfig.bgplus.option.cooldownSuppressChat"), config.cooldownSuppressChat)
                .setDefaultValue(true)
                .setTooltip(tooltip("text.autoconfig.bgplus.option.cooldownSuppressChat.@Tooltip"))
                .setSaveConsumer(v -> config.cooldownSuppressChat = v).build());

        // Defaults to false and writes config.cooldownStackUp.
        cooldownTab.addEntry(e.startBooleanToggle(
                class_2561.method_43471("text.autoconfig.bgplus.option.cooldownStackUp"), config.cooldownStackUp)
                .setDefaultValue(false)
                .setTooltip(tooltip("text.autoconfig.bgplus.option.cooldownStackUp.@Tooltip"))
                .setSaveConsumer(v -> config.cooldownStackUp = v).build());

        // Float field 0.5–3.0, default 1.0, stored in config.cooldownWidgetScale.
        cooldownTab.addEntry(e.startFloatField(
                class_2561.method_43471("text.autoconfig.bgplus.option.cooldownWidgetScale"), config.cooldownWidgetScale)
                .setDefaultValue(1.0f).setMin(0.5f).setMax(3.0f)
                .setTooltip(tooltip("text.autoconfig.bgplus.option.cooldownWidgetScale.@Tooltip"))
                .setSaveConsumer(v -> config.cooldownWidgetScale = v).build());

        // Layout hint line from a translation key, placed at the end of the cooldown widget group.
        cooldownTab.addEntry(e.startTextDescription(
                class_2561.method_43471("text.autoconfig.bgplus.option.cooldownLayoutHint"))
                .build());

        // --- Spell Cycler ---
        cooldownTab.addEntry(e.startTextDescription(
                class_2561.method_43471("text.autoconfig.bgplus.option.spellCyclerHeader"))
                .build());

        // Spell cycler master switch, default false, following the header description above.
        cooldownTab.addEntry(e.startBooleanToggle(
                class_2561.method_43471("text.autoconfig.bgplus.option.spellCyclerEnabled"), config.spellCyclerEnabled)
                .setDefaultValue(false)
                .setTooltip(tooltip("text.autoconfig.bgplus.option.spellCyclerEnabled.@Tooltip"))
                .setSaveConsumer(v -> config.spellCyclerEnabled = v).build());

        // Enum selector over SpellCycleTrigger, default INDIVIDUAL; its labels use keys ending in
        // the constant name.
        cooldownTab.addEntry(e.startEnumSelector(
                class_2561.method_43471("text.autoconfig.bgplus.option.spellCycleTrigger"),
                ModConfig.SpellCycleTrigger.class, config.spellCycleTrigger)
                .setDefaultValue(ModConfig.SpellCycleTrigger.INDIVIDUAL)
                .setTooltip(tooltip("text.autoconfig.bgplus.option.spellCycleTrigger.@Tooltip"))
                .setEnumNameProvider(v -> class_2561.method_43471("text.autoconfig.bgplus.option.spellCycleTrigger." + v.name()))
                .setSaveConsumer(v -> config.spellCycleTrigger = v).build());

        // Enum selector over SpellCycleDirection, default RIGHT; the same key pattern applies.
        cooldownTab.addEntry(e.startEnumSelector(
                class_2561.method_43471("text.autoconfig.bgplus.option.spellCycleDirection"),
                ModConfig.SpellCycleDirection.class, config.spellCycleDirection)
                .setDefaultValue(ModConfig.SpellCycleDirection.RIGHT)
                .setTooltip(tooltip("text.autoconfig.bgplus.option.spellCycleDirection.@Tooltip"))
                .setEnumNameProvider(v -> class_2561.method_43471("text.autoconfig.bgplus.option.spellCycleDirection." + v.name()))
                .setSaveConsumer(v -> config.spellCycleDirection = v).build());

        // The yes/no supplier replaces the toggle's on and off labels with the ".on" and ".off"
        // translation keys, so the two states show custom wording. Defaults to true.
        cooldownTab.addEntry(e.startBooleanToggle(
                class_2561.method_43471("text.autoconfig.bgplus.option.spellCycleRespectCooldown"), config.spellCycleRespectCooldown)
                .setDefaultValue(true)
                .setYesNoTextSupplier(b -> class_2561.method_43471(b
                        ? "text.autoconfig.bgplus.option.spellCycleRespectCooldown.on"
                        : "text.autoconfig.bgplus.option.spellCycleRespectCooldown.off"))
                .setTooltip(tooltip("text.autoconfig.bgplus.option.spellCycleRespectCooldown.@Tooltip"))
                .setSaveConsumer(v -> config.spellCycleRespectCooldown = v).build());

        // ── Profile Buffs ---------------------------------------------------
        ConfigCategory profileTab = builder.getOrCreateCategory(
                class_2561.method_43471("text.autoconfig.bgplus.category.profile_buffs"));

        // Profile buff master switch, default false.
        profileTab.addEntry(e.startBooleanToggle(
                class_2561.method_43471("text.autoconfig.bgplus.option.profileBuffEnabled"), config.profileBuffEnabled)
                .setDefaultValue(false)
                .setTooltip(tooltip("text.autoconfig.bgplus.option.profileBuffEnabled.@Tooltip"))
                .setSaveConsumer(v -> config.profileBuffEnabled = v).build());

        // Title text with default "Character Stats", stored exactly as typed.
        profileTab.addEntry(e.startStrField(
                class_2561.method_43471("text.autoconfig.bgplus.option.profileScreenTitle"), config.profileScreenTitle)
                .setDefaultValue("Character Stats")
                .setTooltip(tooltip("text.autoconfig.bgplus.option.profileScreenTitle.@Tooltip"))
                .setSaveConsumer(v -> config.profileScreenTitle = v).build());

        // Widget toggle, default true, stored apart from the master switch above.
        profileTab.addEntry(e.startBooleanToggle(
                class_2561.method_43471("text.autoconfig.bgplus.option.profileWidgetEnabled"), config.profileWidgetEnabled)
                .setDefaultValue(true)
                .setTooltip(tooltip("text.autoconfig.bgplus.option.profileWidgetEnabled.@Tooltip"))
                .setSaveConsumer(v -> config.profileWidgetEnabled = v).build());

        // Float field 0.5–3.0, default 1.0, stored in config.profileWidgetScale.
        profileTab.addEntry(e.startFloatField(
                class_2561.method_43471("text.autoconfig.bgplus.option.profileWidgetScale"), config.profileWidgetScale)
                .setDefaultValue(1.0f).setMin(0.5f).setMax(3.0f)
                .setTooltip(tooltip("text.autoconfig.bgplus.option.profileWidgetScale.@Tooltip"))
                .setSaveConsumer(v -> config.profileWidgetScale = v).build());

        // Defaults to true and writes config.profileShowEffectDetails.
        profileTab.addEntry(e.startBooleanToggle(
                class_2561.method_43471("text.autoconfig.bgplus.option.profileShowEffectDetails"), config.profileShowEffectDetails)
                .setDefaultValue(true)
                .setTooltip(tooltip("text.autoconfig.bgplus.option.profileShowEffectDetails.@Tooltip"))
                .setSaveConsumer(v -> config.profileShowEffectDetails = v).build());

        // Defaults to false and writes config.profileAbbreviateEffects.
        profileTab.addEntry(e.startBooleanToggle(
                class_2561.method_43471("text.autoconfig.bgplus.option.profileAbbreviateEffects"), config.profileAbbreviateEffects)
                .setDefaultValue(false)
                .setTooltip(tooltip("text.autoconfig.bgplus.option.profileAbbreviateEffects.@Tooltip"))
                .setSaveConsumer(v -> config.profileAbbreviateEffects = v).build());

        // Enum selector over ProfileTextAlign, default LEFT; its labels use keys ending in the
        // constant name.
        profileTab.addEntry(e.startEnumSelector(
                class_2561.method_43471("text.autoconfig.bgplus.option.profileTextAlign"),
                ModConfig.ProfileTextAlign.class, config.profileTextAlign)
                .setDefaultValue(ModConfig.ProfileTextAlign.LEFT)
                .setTooltip(tooltip("text.autoconfig.bgplus.option.profileTextAlign.@Tooltip"))
                .setEnumNameProvider(v -> class_2561.method_43471(
                        "text.autoconfig.bgplus.option.profileTextAlign." + v.name()))
                .setSaveConsumer(v -> config.profileTextAlign = v).build());

        // Slider 60–3600 seconds with default 300, stored in config.profileRefreshSeconds.
        profileTab.addEntry(e.startIntSlider(
                class_2561.method_43471("text.autoconfig.bgplus.option.profileRefreshSeconds"), config.profileRefreshSeconds, 60, 3600)
                .setDefaultValue(300)
                .setTooltip(tooltip("text.autoconfig.bgplus.option.profileRefreshSeconds.@Tooltip"))
                .setSaveConsumer(v -> config.profileRefreshSeconds = v).build());

        // Refresh hint line from a translation key.
        profileTab.addEntry(e.startTextDescription(
                class_2561.method_43471("text.autoconfig.bgplus.option.profileRefreshHint"))
                .build());

        // Layout hint line from a translation key; it is the last entry in the Profile Buffs
        // category.
        profileTab.addEntry(e.startTextDescription(
                class_2561.method_43471("text.autoconfig.bgplus.option.profileLayoutHint"))
                .build());
        // ── Fishing Utils --------------------------------------------------
        ConfigCategory fishingTab = builder.getOrCreateCategory(class_2561.method_43470("Fishing Utils"));

        // Fishing master switch, default false. The sub-options below are stored whatever its
        // state.
        fishingTab.addEntry(e.startBooleanToggle(class_2561.method_43470("Enable Fishing Utils"), config.fishingUtilsEnabled)
                .setDefaultValue(false)
                .setTooltip(class_2561.method_43470("Master switch for all Fishing Utils features."))
                .setSaveConsumer(v -> config.fishingUtilsEnabled = v)
                .build());

        // Bite sound toggle, default true.
        fishingTab.addEntry(e.startBooleanToggle(class_2561.method_43470("Fish Bite Sound"), config.fishingBiteSoundEnabled)
                .setDefaultValue(true)
                .setTooltip(class_2561.method_43470("Play a sound when a fish bites your line."))
                .setSaveConsumer(v -> config.fishingBiteSoundEnabled = v)
                .build());

        // Uses the shared soundSource label keys. The two tooltip lines are literal, and the extra
        // space after CUSTOM lines it up with the line above.
        fishingTab.addEntry(e.startEnumSelector(class_2561.method_43470("Bite Sound Source"), ModConfig.SoundSource.class, config.fishingBiteSoundSource)
                .setDefaultValue(ModConfig.SoundSource.VANILLA)
                .setTooltip(class_2561.method_43470("VANILLA = use a built-in Minecraft sound."), class_2561.method_43470("CUSTOM  = play a .ogg from fishing-sounds/."))
                .setEnumNameProvider(v -> class_2561.method_43471("text.autoconfig.bgplus.option.soundSource." + v.name()))
                .setSaveConsumer(v -> config.fishingBiteSoundSource = v)
                .build());

        // Suggestion-mode dropdown with default experience_orb.pickup, stored in
        // config.fishingBiteVanillaSoundId.
        fishingTab.addEntry(e.startDropdownMenu(class_2561.method_43470("Bite Vanilla Sound"),
                        DropdownMenuBuilder.TopCellElementBuilder.of(config.fishingBiteVanillaSoundId, s -> s))
                .setSelections(VANILLA_SOUNDS)
                .setDefaultValue("minecraft:entity.experience_orb.pickup")
                .setTooltip(class_2561.method_43470("Sound played when Source = VANILLA."), class_2561.method_43470("Type any valid sound ID or pick from the list."))
                .setSaveConsumer(v -> config.fishingBiteVanillaSoundId = v)
                .setSuggestionMode(true)
                .build());

        // File name with default bite.ogg, stored as typed.
        fishingTab.addEntry(e.startStrField(class_2561.method_43470("Bite Custom Sound File"), config.fishingBiteCustomSoundFile)
                .setDefaultValue("bite.ogg")
                .setTooltip(class_2561.method_43470("Filename inside the fishing-sounds/ folder"),
                        class_2561.method_43470("in your game directory. Used when Source = CUSTOM."))
                .setSaveConsumer(v -> config.fishingBiteCustomSoundFile = v)
                .build());

        // Volume 0–100 with default 100, the loudest of the sound defaults on this screen.
        fishingTab.addEntry(e.startIntSlider(class_2561.method_43470("Bite Sound Volume"), config.fishingBiteVolume, 0, 100)
                .setDefaultValue(100)
                .setTooltip(class_2561.method_43470("Volume of the bite alert sound (0-100)."))
                .setSaveConsumer(v -> config.fishingBiteVolume = v)
                .build());

        // Action toggle built off; nothing is stored.
        fishingTab.addEntry(e.startBooleanToggle(class_2561.method_43470("\u25b6 Test Bite Sound"), false)
                .setDefaultValue(false)
                .setTooltip(class_2561.method_43470("Toggle ON + Save to play the fishing bite sound once."))
                .setSaveConsumer(v -> {
                    // Plays with the fishing bite fields as they stand when this consumer runs,
                    // passing "fishing-sounds" as the folder argument.
                    if (v) AlertSound.test(config.fishingBiteSoundSource, config.fishingBiteVanillaSoundId, "fishing-sounds", config.fishingBiteCustomSoundFile, config.fishingBiteVolume);
                })
                .build());

        // Suppression toggle, default false; the tooltip is three literal lines.
        fishingTab.addEntry(e.startBooleanToggle(class_2561.method_43470("Suppress Catch Messages"), config.fishingChatSuppressEnabled)
                .setDefaultValue(false)
                .setTooltip(class_2561.method_43470("Hides 'You caught a...' and 'You reeled in"), class_2561.method_43470("some...' messages from chat."), class_2561.method_43470("Catches are still tracked in the Stats screen."))
                .setSaveConsumer(v -> config.fishingChatSuppressEnabled = v)
                .build());

        // Suppression toggle for the "biggest" message, default false.
        fishingTab.addEntry(e.startBooleanToggle(class_2561.method_43470("Suppress 'Biggest' Record Messages"), config.fishingChatSuppressBigPb)
                .setDefaultValue(false)
                .setTooltip(class_2561.method_43470("Hides 'You've never seen it this big"), class_2561.method_43470("before!' from chat."), class_2561.method_43470("The record is still counted in the Stats screen."))
                .setSaveConsumer(v -> config.fishingChatSuppressBigPb = v)
                .build());

        // Suppression toggle for the "smallest" message, default false, stored separately from the
        // "biggest" one.
        fishingTab.addEntry(e.startBooleanToggle(class_2561.method_43470("Suppress 'Smallest' Record Messages"), config.fishingChatSuppressSmallPb)
                .setDefaultValue(false)
                .setTooltip(class_2561.method_43470("Hides 'You've never seen it this small"), class_2561.method_43470("before!' from chat."), class_2561.method_43470("The record is still counted in the Stats screen."))
                .setSaveConsumer(v -> config.fishingChatSuppressSmallPb = v)
                .build());

        // Discovery suppression toggle, default false; the tooltip is four literal lines.
        fishingTab.addEntry(e.startBooleanToggle(class_2561.method_43470("Suppress Discovery Messages"), config.fishingChatSuppressDiscovery)
                .setDefaultValue(false)
                .setTooltip(class_2561.method_43470("Hides 'Discovery! ...' and 'You recorded"), class_2561.method_43470("its info into your fishing compendium.'"),
                        class_2561.method_43470("New species are still highlighted blue in"), class_2561.method_43470("the Stats screen until you hover over them."))
                .setSaveConsumer(v -> config.fishingChatSuppressDiscovery = v)
                .build());

        // ── Tabbed-Out Right Click (Windows only) ─────────────────────────────
        fishingTab.addEntry(e.startBooleanToggle(class_2561.method_43470("Tabbed-Out Right Click"),
                        config.fishingTabbedOutRightClick)
                .setDefaultValue(false)
                .setTooltip(
                        class_2561.method_43470("Press the configured hotkey while Minecraft"),
                        class_2561.method_43470("is in the background to cast/reel your"),
                        class_2561.method_43470("fishing rod without tabbing back in."),
                        class_2561.method_43470(""),
                        class_2561.method_43470("Only fires when holding a fishing rod"),
                        class_2561.method_43470("and no menu/inventory is open."),
                        class_2561.method_43470(""),
                        class_2561.method_43470("TIP: Press F3+P in-game to stop Minecraft"),
                        class_2561.method_43470("pausing when you click away - required for"),
                        class_2561.method_43470("this feature to work properly."),
                        class_2561.method_43470(""),
                        class_2561.method_43470("Windows only. Saving ON on other platforms"),
                        class_2561.method_43470("shows a warning and does nothing."))
                .setSaveConsumer(v -> {
                    // Switching on where isWindows() is false forces the field back to false and
                    // returns before install runs.
                    if (v && !TabbedOutClickFeature.isWindows()) {
                        // Writing false here, rather than v, makes the stored value stay off on
                        // such platforms even though the toggle was saved as on.
                        config.fishingTabbedOutRightClick = false;
                        class_310 mc = class_310.method_1551();
                        // The warning is shown only when field_1724 is non-null; the field is set
                        // to false either way.
                        if (mc.field_1724 != null) {
                            mc.field_1724.method_7353(
                                    class_2561.method_43470("\u00a7c[Blockgame+] Tabbed-out right click is a Windows-only feature - it has been left disabled."),
                                    false);
                        }
                        // Returning skips both install and uninstall, so nothing is installed on
                        // these platforms.
                        return;
                    }
                    // Stored before install or uninstall runs, so the chosen state is in config
                    // even if the call that follows fails.
                    config.fishingTabbedOutRightClick = v;
                    // On true the feature is installed; on false it is uninstalled. This happens
                    // on every save that reaches this consumer, not only when the state changed.
                    if (v) {
                        TabbedOutClickFeature.get().install();
                    } else {
                        TabbedOutClickFeature.get().uninstall();
                    }
                })
                .build());

        // Selections are copied from the keySet of TabbedOutClickFeature.AVAILABLE_KEYS, so they
        // follow that map's iteration order. Suggestion mode still accepts a typed name, stored in
        // config.tabbedOutClickKey with default "RIGHT_ALT".
        fishingTab.addEntry(e.startDropdownMenu(class_2561.method_43470("Tabbed-Out Click Key"),
                        DropdownMenuBuilder.TopCellElementBuilder.of(
                                config.tabbedOutClickKey, s -> s))
                .setSelections(new ArrayList<>(
                        TabbedOutClickFeature.AVAILABLE_KEYS.keySet()))
                .setDefaultValue("RIGHT_ALT")
                .setTooltip(
                        class_2561.method_43470("Which key triggers the click while tabbed out."),
                        class_2561.method_43470("Takes effect immediately - no need to"),
                        class_2561.method_43470("toggle the feature off and back on."),
                        class_2561.method_43470(""),
                        class_2561.method_43470("RIGHT_ALT    - Right Alt key (default)"),
                        class_2561.method_43470("INSERT       - Insert key"),
                        class_2561.method_43470("SCROLL_LOCK  - Scroll Lock key"),
                        class_2561.method_43470("PAUSE_BREAK  - Pause/Break key"),
                        class_2561.method_43470("RIGHT_CTRL   - Right Ctrl key"),
                        class_2561.method_43470("NUMPAD_0     - Numpad 0"),
                        class_2561.method_43470("NUMPAD_MULTIPLY - Numpad *"),
                        class_2561.method_43470("NUMPAD_DIVIDE   - Numpad /"))
                .setSaveConsumer(v -> config.tabbedOutClickKey = v)
                .build());

        // ── XP Tracker -----------------------------------------------------
        ConfigCategory xpTab = builder.getOrCreateCategory(
                class_2561.method_43471("text.autoconfig.bgplus.category.xp_tracker"));

        // XP tracker master switch, default false.
        xpTab.addEntry(e.startBooleanToggle(
                class_2561.method_43471("text.autoconfig.bgplus.option.xpTrackerEnabled"),
                config.xpTrackerEnabled)
                .setDefaultValue(false)
                .setTooltip(tooltip("text.autoconfig.bgplus.option.xpTrackerEnabled.@Tooltip"))
                .setSaveConsumer(v -> config.xpTrackerEnabled = v)
                .build());

        // Widget toggle, default true, stored separately from the tracker switch above.
        xpTab.addEntry(e.startBooleanToggle(
                class_2561.method_43471("text.autoconfig.bgplus.option.xpTrackerWidgetEnabled"),
                config.xpTrackerWidgetEnabled)
                .setDefaultValue(true)
                .setTooltip(tooltip("text.autoconfig.bgplus.option.xpTrackerWidgetEnabled.@Tooltip"))
                .setSaveConsumer(v -> config.xpTrackerWidgetEnabled = v)
                .build());

        // Enum selector over XpDisplayMode, default DYNAMIC; its labels use keys ending in the
        // constant name.
        xpTab.addEntry(e.startEnumSelector(
                class_2561.method_43471("text.autoconfig.bgplus.option.xpTrackerDisplayMode"),
                ModConfig.XpDisplayMode.class, config.xpTrackerDisplayMode)
                .setDefaultValue(ModConfig.XpDisplayMode.DYNAMIC)
                .setTooltip(tooltip("text.autoconfig.bgplus.option.xpTrackerDisplayMode.@Tooltip"))
                .setEnumNameProvider(v -> class_2561.method_43471(
                        "text.autoconfig.bgplus.option.xpTrackerDisplayMode." + v.name()))
                .setSaveConsumer(v -> config.xpTrackerDisplayMode = v)
                .build());

        // --- Proficiencies group ---
        SubCategoryBuilder proficiencyGroup = e.startSubCategory(
                class_2561.method_43471("text.autoconfig.bgplus.option.xpTrackerProficiencyGroup"))
                .setExpanded(false)
                .setTooltip(tooltip("text.autoconfig.bgplus.option.xpTrackerProficiencyGroup.@Tooltip"));
        // Entries go into the proficiency subcategory builder with add; the group starts collapsed
        // because setExpanded(false) was set when it was created.
        proficiencyGroup.add(e.startBooleanToggle(
                class_2561.method_43471("text.autoconfig.bgplus.option.xpTrackerShowHealing"),
                config.xpTrackerShowHealing)
                .setDefaultValue(true)
                .setTooltip(tooltip("text.autoconfig.bgplus.option.xpTrackerShowHealing.@Tooltip"))
                .setSaveConsumer(v -> config.xpTrackerShowHealing = v)
                .build());
        // Same pattern for the melee toggle, default true.
        proficiencyGroup.add(e.startBooleanToggle(
                class_2561.method_43471("text.autoconfig.bgplus.option.xpTrackerShowMelee"),
                config.xpTrackerShowMelee)
                .setDefaultValue(true)
                .setTooltip(tooltip("text.autoconfig.bgplus.option.xpTrackerShowMelee.@Tooltip"))
                .setSaveConsumer(v -> config.xpTrackerShowMelee = v)
                .build());
        // Same pattern for the magic toggle, default true.
        proficiencyGroup.add(e.startBooleanToggle(
                class_2561.method_43471("text.autoconfig.bgplus.option.xpTrackerShowMagic"),
                config.xpTrackerShowMagic)
                .setDefaultValue(true)
                .setTooltip(tooltip("text.autoconfig.bgplus.option.xpTrackerShowMagic.@Tooltip"))
                .setSaveConsumer(v -> config.xpTrackerShowMagic = v)
                .build());
        // Last of the four proficiency toggles, all of which default to true.
        proficiencyGroup.add(e.startBooleanToggle(
                class_2561.method_43471("text.autoconfig.bgplus.option.xpTrackerShowRanged"),
                config.xpTrackerShowRanged)
                .setDefaultValue(true)
                .setTooltip(tooltip("text.autoconfig.bgplus.option.xpTrackerShowRanged.@Tooltip"))
                .setSaveConsumer(v -> config.xpTrackerShowRanged = v)
                .build());
        // The subcategory is built and attached only after all its children are added, because
        // build() produces the entry from what the builder holds at that moment.
        xpTab.addEntry(proficiencyGroup.build());

        // --- Reputations group ---
        SubCategoryBuilder repGroup = e.startSubCategory(
                class_2561.method_43471("text.autoconfig.bgplus.option.xpTrackerReputationsGroup"))
                .setExpanded(false)
                .setTooltip(tooltip("text.autoconfig.bgplus.option.xpTrackerReputationsGroup.@Tooltip"));
        // Master toggle for reputations, default true. It is stored apart from the per-reputation
        // list below, which it does not modify.
        repGroup.add(e.startBooleanToggle(
                class_2561.method_43471("text.autoconfig.bgplus.option.xpTrackerShowReputations"),
                config.xpTrackerShowReputations)
                .setDefaultValue(true)
                .setTooltip(tooltip("text.autoconfig.bgplus.option.xpTrackerShowReputations.@Tooltip"))
                .setSaveConsumer(v -> config.xpTrackerShowReputations = v)
                .build());
        // Names come from ProfessionFeature at build time, so the per-reputation toggles only
        // reflect what is known when the screen opens.
        List<String> knownReps = ProfessionFeature.knownReputationNames();
        // With no known names, two description lines replace the toggles, telling the user to
        // reopen the screen later.
        if (knownReps.isEmpty()) {
            // The message is split across two description entries so each stays on its own line.
            repGroup.add(e.startTextDescription(class_2561.method_43470(
                    "\u00a77No reputations detected yet - open \u00a7f/reputations \u00a77once,"))
                    .build());
            // Second half of the same message.
            repGroup.add(e.startTextDescription(class_2561.method_43470(
                    "\u00a77then reopen this screen to see per-reputation toggles."))
                    .build());
        } else {
            // One toggle per known name. Each consumer captures its own repName, so every toggle
            // edits only its own entry.
            for (String repName : knownReps) {
                // A reputation counts as shown unless a hidden entry matches it after trimming,
                // ignoring case. For example, a hidden entry " miners " hides a name "Miners".
                boolean shown = config.xpTrackerHiddenReputations.stream()
                        .noneMatch(h -> h.trim().equalsIgnoreCase(repName));
                // The label and tooltip are built from the reputation name. The default true means
                // "shown", matching the absence of a hidden entry.
                repGroup.add(e.startBooleanToggle(class_2561.method_43470("Show " + repName), shown)
                        .setDefaultValue(true)
                        .setTooltip(class_2561.method_43470("Show \"" + repName + "\" on the XP widget."))
                        .setSaveConsumer(v -> {
                            // Reads ModConfig.get() at save time and edits its hidden list
                            // directly.
                            ModConfig cfg = ModConfig.get();
                            // Every matching entry is removed first, so duplicates and case
                            // variants collapse. For example, hidden [" Miners ", "miners"] with
                            // repName "Miners" and v false becomes ["Miners"].
                            cfg.xpTrackerHiddenReputations.removeIf(
                                    h -> h.trim().equalsIgnoreCase(repName));
                            // A false toggle re-adds the name once; true leaves it removed, which
                            // makes the reputation shown.
                            if (!v) cfg.xpTrackerHiddenReputations.add(repName);
                        })
                        .build());
            }
        }
        // Attached after the branch above, so the group holds either the two description lines or
        // the toggles, always after the master toggle.
        xpTab.addEntry(repGroup.build());

        // --- Professions group ---
        SubCategoryBuilder profGroup = e.startSubCategory(
                class_2561.method_43471("text.autoconfig.bgplus.option.xpTrackerProfessionGroup"))
                .setExpanded(false)
                .setTooltip(tooltip("text.autoconfig.bgplus.option.xpTrackerProfessionGroup.@Tooltip"));
        // Professions subgroup: the mining toggle, default true.
        profGroup.add(e.startBooleanToggle(
                class_2561.method_43471("text.autoconfig.bgplus.option.xpTrackerShowMining"),
                config.xpTrackerShowMining)
                .setDefaultValue(true)
                .setTooltip(tooltip("text.autoconfig.bgplus.option.xpTrackerShowMining.@Tooltip"))
                .setSaveConsumer(v -> config.xpTrackerShowMining = v)
                .build());
        // Logging toggle, default true.
        profGroup.add(e.startBooleanToggle(
                class_2561.method_43471("text.autoconfig.bgplus.option.xpTrackerShowLogging"),
                config.xpTrackerShowLogging)
                .setDefaultValue(true)
                .setTooltip(tooltip("text.autoconfig.bgplus.option.xpTrackerShowLogging.@Tooltip"))
                .setSaveConsumer(v -> config.xpTrackerShowLogging = v)
                .build());
        // Archaeology toggle, default true.
        profGroup.add(e.startBooleanToggle(
                class_2561.method_43471("text.autoconfig.bgplus.option.xpTrackerShowArchaeology"),
                config.xpTrackerShowArchaeology)
                .setDefaultValue(true)
                .setTooltip(tooltip("text.autoconfig.bgplus.option.xpTrackerShowArchaeology.@Tooltip"))
                .setSaveConsumer(v -> config.xpTrackerShowArchaeology = v)
                .build());
        // Fishing toggle, default true. It is a separate field from the Fishing Utils settings.
        profGroup.add(e.startBooleanToggle(
                class_2561.method_43471("text.autoconfig.bgplus.option.xpTrackerShowFishing"),
                config.xpTrackerShowFishing)
                .setDefaultValue(true)
                .setTooltip(tooltip("text.autoconfig.bgplus.option.xpTrackerShowFishing.@Tooltip"))
                .setSaveConsumer(v -> config.xpTrackerShowFishing = v)
                .build());
        // Herbalism toggle, default true.
        profGroup.add(e.startBooleanToggle(
                class_2561.method_43471("text.autoconfig.bgplus.option.xpTrackerShowHerbalism"),
                config.xpTrackerShowHerbalism)
                .setDefaultValue(true)
                .setTooltip(tooltip("text.autoconfig.bgplus.option.xpTrackerShowHerbalism.@Tooltip"))
                .setSaveConsumer(v -> config.xpTrackerShowHerbalism = v)
                .build());
        // Hunting toggle, default true.
        profGroup.add(e.startBooleanToggle(
                class_2561.method_43471("text.autoconfig.bgplus.option.xpTrackerShowHunting"),
                config.xpTrackerShowHunting)
                .setDefaultValue(true)
                .setTooltip(tooltip("text.autoconfig.bgplus.option.xpTrackerShowHunting.@Tooltip"))
                .setSaveConsumer(v -> config.xpTrackerShowHunting = v)
                .build());
        // Cooking toggle, default true.
        profGroup.add(e.startBooleanToggle(
                class_2561.method_43471("text.autoconfig.bgplus.option.xpTrackerShowCooking"),
                config.xpTrackerShowCooking)
                .setDefaultValue(true)
                .setTooltip(tooltip("text.autoconfig.bgplus.option.xpTrackerShowCooking.@Tooltip"))
                .setSaveConsumer(v -> config.xpTrackerShowCooking = v)
                .build());
        // Runecarving toggle, default true.
        profGroup.add(e.startBooleanToggle(
                class_2561.method_43471("text.autoconfig.bgplus.option.xpTrackerShowRunecarving"),
                config.xpTrackerShowRunecarving)
                .setDefaultValue(true)
                .setTooltip(tooltip("text.autoconfig.bgplus.option.xpTrackerShowRunecarving.@Tooltip"))
                .setSaveConsumer(v -> config.xpTrackerShowRunecarving = v)
                .build());
        // Alchemy toggle, default true.
        profGroup.add(e.startBooleanToggle(
                class_2561.method_43471("text.autoconfig.bgplus.option.xpTrackerShowAlchemy"),
                config.xpTrackerShowAlchemy)
                .setDefaultValue(true)
                .setTooltip(tooltip("text.autoconfig.bgplus.option.xpTrackerShowAlchemy.@Tooltip"))
                .setSaveConsumer(v -> config.xpTrackerShowAlchemy = v)
                .build());
        // Class level toggle, default true; it is the last child of the professions group.
        profGroup.add(e.startBooleanToggle(
                class_2561.method_43471("text.autoconfig.bgplus.option.xpTrackerShowClassLevel"),
                config.xpTrackerShowClassLevel)
                .setDefaultValue(true)
                .setTooltip(tooltip("text.autoconfig.bgplus.option.xpTrackerShowClassLevel.@Tooltip"))
                .setSaveConsumer(v -> config.xpTrackerShowClassLevel = v)
                .build());
        // Built after all ten toggles have been added, for the same reason as the proficiency
        // group.
        xpTab.addEntry(profGroup.build());

        // --- General ---
        xpTab.addEntry(e.startIntSlider(
                class_2561.method_43471("text.autoconfig.bgplus.option.xpTrackerActiveSeconds"),
                config.xpTrackerActiveSeconds, 5, 300)
                .setDefaultValue(30)
                .setTooltip(tooltip("text.autoconfig.bgplus.option.xpTrackerActiveSeconds.@Tooltip"))
                .setSaveConsumer(v -> config.xpTrackerActiveSeconds = v)
                .build());

        // Slider 120–3600 seconds whose default of 120 sits at the lower bound, so the value can
        // only be raised.
        xpTab.addEntry(e.startIntSlider(
                class_2561.method_43471("text.autoconfig.bgplus.option.xpTrackerRefreshSeconds"),
                config.xpTrackerRefreshSeconds, 120, 3600)
                .setDefaultValue(120)
                .setTooltip(tooltip("text.autoconfig.bgplus.option.xpTrackerRefreshSeconds.@Tooltip"))
                .setSaveConsumer(v -> config.xpTrackerRefreshSeconds = v)
                .build());

        // Defaults to false and writes config.xpTrackerSuppressBossBars.
        xpTab.addEntry(e.startBooleanToggle(
                class_2561.method_43471("text.autoconfig.bgplus.option.xpTrackerSuppressBossBars"),
                config.xpTrackerSuppressBossBars)
                .setDefaultValue(false)
                .setTooltip(tooltip("text.autoconfig.bgplus.option.xpTrackerSuppressBossBars.@Tooltip"))
                .setSaveConsumer(v -> config.xpTrackerSuppressBossBars = v)
                .build());

        // Enum selector over XpFlashSide, default RIGHT; its labels use keys ending in the
        // constant name.
        xpTab.addEntry(e.startEnumSelector(
                class_2561.method_43471("text.autoconfig.bgplus.option.xpFlashSide"),
                ModConfig.XpFlashSide.class, config.xpFlashSide)
                .setDefaultValue(ModConfig.XpFlashSide.RIGHT)
                .setTooltip(tooltip("text.autoconfig.bgplus.option.xpFlashSide.@Tooltip"))
                .setEnumNameProvider(v -> class_2561.method_43471("text.autoconfig.bgplus.option.xpFlashSide." + v.name()))
                .setSaveConsumer(v -> config.xpFlashSide = v)
                .build());

        // Slider 1–30 seconds, default 3, stored in config.xpFlashDisplaySeconds.
        xpTab.addEntry(e.startIntSlider(
                class_2561.method_43471("text.autoconfig.bgplus.option.xpFlashDisplaySeconds"),
                config.xpFlashDisplaySeconds, 1, 30)
                .setDefaultValue(3)
                .setTooltip(tooltip("text.autoconfig.bgplus.option.xpFlashDisplaySeconds.@Tooltip"))
                .setSaveConsumer(v -> config.xpFlashDisplaySeconds = v)
                .build());

        // Slider 0–10 seconds with default 2. It can be 0, unlike the display slider above, whose
        // minimum is 1.
        xpTab.addEntry(e.startIntSlider(
                class_2561.method_43471("text.autoconfig.bgplus.option.xpFlashFadeSeconds"),
                config.xpFlashFadeSeconds, 0, 10)
                .setDefaultValue(2)
                .setTooltip(tooltip("text.autoconfig.bgplus.option.xpFlashFadeSeconds.@Tooltip"))
                .setSaveConsumer(v -> config.xpFlashFadeSeconds = v)
                .build());

        // Enum selector over XpFlashContent, default XP_ONLY.
        xpTab.addEntry(e.startEnumSelector(
                class_2561.method_43471("text.autoconfig.bgplus.option.xpFlashContent"),
                ModConfig.XpFlashContent.class, config.xpFlashContent)
                .setDefaultValue(ModConfig.XpFlashContent.XP_ONLY)
                .setTooltip(tooltip("text.autoconfig.bgplus.option.xpFlashContent.@Tooltip"))
                .setEnumNameProvider(v -> class_2561.method_43471("text.autoconfig.bgplus.option.xpFlashContent." + v.name()))
                .setSaveConsumer(v -> config.xpFlashContent = v)
                .build());

        // -- XP per hour (pace) --
        xpTab.addEntry(e.startBooleanToggle(
                class_2561.method_43471("text.autoconfig.bgplus.option.xpTrackerShowXpRate"),
                config.xpTrackerShowXpRate)
                .setDefaultValue(true)
                .setTooltip(tooltip("text.autoconfig.bgplus.option.xpTrackerShowXpRate.@Tooltip"))
                .setSaveConsumer(v -> config.xpTrackerShowXpRate = v)
                .build());

        // Enum selector over XpRateUnit, default PER_HOUR; its labels use keys ending in the
        // constant name.
        xpTab.addEntry(e.startEnumSelector(
                class_2561.method_43471("text.autoconfig.bgplus.option.xpRateUnit"),
                ModConfig.XpRateUnit.class, config.xpRateUnit)
                .setDefaultValue(ModConfig.XpRateUnit.PER_HOUR)
                .setTooltip(tooltip("text.autoconfig.bgplus.option.xpRateUnit.@Tooltip"))
                .setEnumNameProvider(v -> class_2561.method_43471("text.autoconfig.bgplus.option.xpRateUnit." + v.name()))
                .setSaveConsumer(v -> config.xpRateUnit = v)
                .build());

        // Backlog slider 1–30, default 5, with the same bounds as the coin rate backlog.
        xpTab.addEntry(e.startIntSlider(
                class_2561.method_43471("text.autoconfig.bgplus.option.xpRateBacklog"),
                config.xpRateBacklog, 1, 30)
                .setDefaultValue(5)
                .setTooltip(tooltip("text.autoconfig.bgplus.option.xpRateBacklog.@Tooltip"))
                .setSaveConsumer(v -> config.xpRateBacklog = v)
                .build());

        // Update slider 1–10 minutes, default 1, with the same bounds as the coin rate update
        // slider.
        xpTab.addEntry(e.startIntSlider(
                class_2561.method_43471("text.autoconfig.bgplus.option.xpRateUpdateMinutes"),
                config.xpRateUpdateMinutes, 1, 10)
                .setDefaultValue(1)
                .setTooltip(tooltip("text.autoconfig.bgplus.option.xpRateUpdateMinutes.@Tooltip"))
                .setSaveConsumer(v -> config.xpRateUpdateMinutes = v)
                .build());

        // Float field 0.5–3.0, default 1.0, stored in config.xpTrackerWidgetScale.
        xpTab.addEntry(e.startFloatField(
                class_2561.method_43471("text.autoconfig.bgplus.option.xpTrackerWidgetScale"),
                config.xpTrackerWidgetScale)
                .setDefaultValue(1.0f).setMin(0.5f).setMax(3.0f)
                .setTooltip(tooltip("text.autoconfig.bgplus.option.xpTrackerWidgetScale.@Tooltip"))
                .setSaveConsumer(v -> config.xpTrackerWidgetScale = v)
                .build());

        // Layout hint line from a translation key; it is the last entry in the XP tab.
        xpTab.addEntry(e.startTextDescription(
                class_2561.method_43471("text.autoconfig.bgplus.option.xpTrackerLayoutHint"))
                .build());

        // ── Community ------------------------------------------------------
        ConfigCategory communityTab = builder.getOrCreateCategory(
                class_2561.method_43470("Community"));

        // Endpoint field with an empty default. Saving trims the text, so a pasted value with
        // stray spaces or a trailing newline is stored without them.
        communityTab.addEntry(e.startStrField(
                        class_2561.method_43470("Endpoint URL"), config.communityEndpointUrl)
                .setDefaultValue("")
                .setTooltip(
                        class_2561.method_43470("Google Apps Script web app URL."),
                        class_2561.method_43470("Leave blank to disable community features."),
                        class_2561.method_43470(""),
                        class_2561.method_43470("Ask the server admin for this URL."))
                .setSaveConsumer(v -> config.communityEndpointUrl = v.trim())
                .build());

        // The status text is computed once here, so connecting or disconnecting during this
        // screen's life does not update it until the screen is built again.
        String connStatus;
        // The token decides first: with no token, the status depends only on whether an endpoint
        // is set.
        if (config.communityToken.isEmpty()) {
            // Empty endpoint gives "Not configured"; a set endpoint without a token gives "Not
            // connected".
            connStatus = config.communityEndpointUrl.isEmpty()
                    ? "\u00a7cStatus: Not configured"
                    : "\u00a7eStatus: Not connected";
        } else {
            // With a token, the stored username and role are shown; these are the fields the
            // connect and disconnect toggles below write.
            connStatus = "\u00a7aStatus: Connected as \u00a7f" + config.communityUsername + " \u00a7a(" + config.communityRole + ")";
        }
        // Shown as a description entry, so it is read-only.
        communityTab.addEntry(e.startTextDescription(class_2561.method_43470(connStatus)).build());

        // Action toggle built off; the registration runs only on a save where it was switched on.
        communityTab.addEntry(e.startBooleanToggle(
                        class_2561.method_43470("Connect to Community"), false)
                .setDefaultValue(false)
                .setTooltip(
                        class_2561.method_43470("Registers your Minecraft username with the"),
                        class_2561.method_43470("community endpoint and stores a personal token."),
                        class_2561.method_43470(""),
                        class_2561.method_43470("You must be in the approved-players list first"),
                        class_2561.method_43470("(ask a server admin to add you)."),
                        class_2561.method_43470(""),
                        class_2561.method_43470("Toggle ON and click Save to connect."))
                .setSaveConsumer(v -> {
                    // An untouched toggle does nothing.
                    if (!v) return;
                    // Read fresh at save time, so the check below sees the value ModConfig.get()
                    // holds at that moment.
                    ModConfig cfg = ModConfig.get();
                    // isBlank treats a whitespace-only URL as unset, which stops registration
                    // before any request is made.
                    if (cfg.communityEndpointUrl.isBlank()) {
                        class_310 mc = class_310.method_1551();
                        if (mc.field_1724 != null)
                            mc.field_1724.method_7353(class_2561.method_43470(
                                    "\u00a7c[Blockgame+] Set the endpoint URL first."), false);
                        // Returns before the username is read or CommunityClient is called.
                        return;
                    }
                    class_310 mc = class_310.method_1551();
                    // The username is read once and reused in the request, the chat messages and
                    // the stored communityUsername, so all three agree.
                    String username = mc.method_1548().method_1676();
                    if (mc.field_1724 != null)
                        mc.field_1724.method_7353(class_2561.method_43470(
                                "\u00a77[Blockgame+] Connecting as \u00a7f" + username + "\u00a77..."), false);
                    // register reports through the callback. Its outcome is one of success,
                    // pending approval or error, handled below.
                    CommunityClient.register(
                            cfg.communityEndpointUrl, username,
                            result -> {
                                // The callback's work is handed to mc.execute instead of running
                                // directly wherever CommunityClient invokes it.
                                mc.execute(() -> {
                                    // Success stores the token, username and role, then saves at
                                    // once through AutoConfig instead of waiting for a screen
                                    // save.
                                    if (result.isSuccess()) {
                                        cfg.communityToken    = result.token();
                                        cfg.communityUsername = username;
                                        cfg.communityRole     = result.role();
                                        // This save is separate from the screen's saving runnable
                                        // because the result can arrive later.
                                        AutoConfig.getConfigHolder(ModConfig.class).save();
                                        if (mc.field_1724 != null)
                                            mc.field_1724.method_7353(class_2561.method_43470(
                                                    "\u00a7a[Blockgame+] Connected as \u00a7f" + username
                                                    + " \u00a7a(role: " + result.role() + ")!"), false);
                                    } else if (result.isPending()) {
                                        cfg.communityPendingApproval = true;
                                        AutoConfig.getConfigHolder(ModConfig.class).save();
                                        if (mc.field_1724 != null)
                                            mc.field_1724.method_7353(class_2561.method_43470(
                                                    "\u00a7e[Blockgame+] Request pending - ask a server admin to approve "
                                                    + "\u00a7f" + username + "\u00a7e. The mod will connect automatically once they do."),
                                                    false);
                                    } else {
                                        if (mc.field_1724 != null)
                                            mc.field_1724.method_7353(class_2561.method_43470(
                                                    "\u00a7c[Blockgame+] Connection failed: " + result.error()), false);
                                    }
                                });
                            });
                })
                .build());

        // Action toggle built off that clears the stored identity.
        communityTab.addEntry(e.startBooleanToggle(
                        class_2561.method_43470("Disconnect / Clear Token"), false)
                .setDefaultValue(false)
                .setTooltip(
                        class_2561.method_43470("Clears the stored token and username."),
                        class_2561.method_43470("Your data in the sheet is not affected."),
                        class_2561.method_43470(""),
                        class_2561.method_43470("Toggle ON and click Save to disconnect."))
                .setSaveConsumer(v -> {
                    // Nothing is cleared unless the toggle was switched on.
                    if (!v) return;
                    ModConfig cfg = ModConfig.get();
                    // Sets the token, username and role to empty strings; communityPendingApproval
                    // is not changed by this consumer.
                    cfg.communityToken    = "";
                    cfg.communityUsername = "";
                    cfg.communityRole     = "";
                    // Saves immediately through AutoConfig, independently of the screen's saving
                    // runnable.
                    AutoConfig.getConfigHolder(ModConfig.class).save();
                    // The chat confirmation is sent only when field_1724 is non-null; the clearing
                    // above has already happened.
                    class_310 mc = class_310.method_1551();
                    if (mc.field_1724 != null)
                        mc.field_1724.method_7353(class_2561.method_43470(
                                "\u00a77[Blockgame+] Community token cleared. You are now disconnected."), false);
                })
                .build());

        // Two description entries form one sentence, split so each half stays on its own line.
        communityTab.addEntry(e.startTextDescription(
                class_2561.method_43470("\u00a78Supply drops are shared automatically when both")).build());
        // Second half of the sentence above.
        communityTab.addEntry(e.startTextDescription(
                class_2561.method_43470("\u00a78the endpoint URL and your token are set.")).build());

        // Opt-in "who's online". Default OFF: you must enable it
        // to see other Blockgame+ players join/leave (and they can see you too).
        communityTab.addEntry(e.startBooleanToggle(
                        class_2561.method_43470("Show who's online"), config.presenceEnabled)
                .setDefaultValue(false)
                .setTooltip(
                        class_2561.method_43470("Opt in to see when other Blockgame+ players join or leave"),
                        class_2561.method_43470("the server (and they'll see you). Use \u00a7f/bgplus online\u00a77 for the list."),
                        class_2561.method_43470(""),
                        class_2561.method_43470("Off by default for privacy. Needs a community token."))
                .setSaveConsumer(v -> config.presenceEnabled = v)
                .build());

        // Server bulletin board shown on join.
        communityTab.addEntry(e.startBooleanToggle(
                        class_2561.method_43470("Show server board on join"), config.bulletinBoardEnabled)
                .setDefaultValue(true)
                .setTooltip(
                        class_2561.method_43470("Show new server bulletins when you join. \u00a7f/bgplus board\u00a77 views them"),
                        class_2561.method_43470("anytime; admins post with \u00a7f/bgplus broadcast <message>\u00a77."))
                .setSaveConsumer(v -> config.bulletinBoardEnabled = v)
                .build());
        // Bridge toggle, default true. This screen does not check for a token before storing it.
        communityTab.addEntry(e.startBooleanToggle(class_2561.method_43470("Discord chat bridge"), config.chatBridgeEnabled)
                .setDefaultValue(true)
                .setTooltip(
                        class_2561.method_43470("Mirror in-game general chat to/from the community Discord channel."),
                        class_2561.method_43470("Every connected member helps relay it (deduped server-side)."))
                .setSaveConsumer(v -> config.chatBridgeEnabled = v)
                .build());
        // Local-channel toggle, default true, stored separately from the bridge switch above.
        communityTab.addEntry(e.startBooleanToggle(class_2561.method_43470("Bridge local chat too"), config.chatBridgeLocal)
                .setDefaultValue(true)
                .setTooltip(class_2561.method_43470("Also bridge the [LC] local channel, not just general."))
                .setSaveConsumer(v -> config.chatBridgeLocal = v)
                .build());
        // The role check is case-insensitive and made at build time, so "Admin" qualifies. After a
        // role change, the two entries below appear or disappear only when the screen is built
        // again.
        if ("admin".equalsIgnoreCase(config.communityRole)) {
            // Admin-only toggle, default true, stored in config.adminChatEnabled.
            communityTab.addEntry(e.startBooleanToggle(class_2561.method_43470("Mod chat"), config.adminChatEnabled)
                    .setDefaultValue(true)
                    .setTooltip(
                            class_2561.method_43470("Red-text chat channel for admins/mods only."),
                            class_2561.method_43470("Send with \u00a7f/bgplus modchat <message>\u00a77. Server-side gated."))
                    .setSaveConsumer(v -> config.adminChatEnabled = v)
                    .build());
            // Admin-only badge toggle, default true, stored in config.pendingWidgetEnabled.
            communityTab.addEntry(e.startBooleanToggle(class_2561.method_43470("Pending-approval badge"), config.pendingWidgetEnabled)
                    .setDefaultValue(true)
                    .setTooltip(
                            class_2561.method_43470("Show a HUD badge with the count of players awaiting community"),
                            class_2561.method_43470("approval, and ping when a new request arrives. \u00a7f/bgplus pending\u00a77"),
                            class_2561.method_43470("opens Manage Players. Drag/scale it in the HUD layout editor."))
                    .setSaveConsumer(v -> config.pendingWidgetEnabled = v)
                    .build());
        }

        // Status text computed once at build time from config.communityHistoryUploaded; it does
        // not change while this screen stays open.
        String uploadStatus = config.communityHistoryUploaded
                ? "\u00a7aHistorical data: already uploaded"
                : "\u00a77Historical data: not yet uploaded";
        // Read-only line showing that status.
        communityTab.addEntry(e.startTextDescription(class_2561.method_43470(uploadStatus)).build());

        // Action toggle built off that starts a bulk upload; the tooltip lists what is sent and
        // how to start it.
        communityTab.addEntry(e.startBooleanToggle(
                        class_2561.method_43470("Upload Existing Data"), false)
                .setDefaultValue(false)
                .setTooltip(
                        class_2561.method_43470("Uploads your locally recorded loot records"),
                        class_2561.method_43470("and supply drops to the community sheet."),
                        class_2561.method_43470(""),
                        class_2561.method_43470("Fishing history is skipped (no server-side"),
                        class_2561.method_43470("dedup - only new catches go forward)."),
                        class_2561.method_43470(""),
                        class_2561.method_43470("Safe to run again - the sheet deduplicates"),
                        class_2561.method_43470("by coords + timestamp automatically."),
                        class_2561.method_43470(""),
                        class_2561.method_43470("Toggle ON and click Save to start."),
                        class_2561.method_43470("Progress appears in chat."))
                .setSaveConsumer(v -> {
                    // Nothing is uploaded unless the toggle was switched on.
                    if (!v) return;
                    ModConfig cfg = ModConfig.get();
                    // Without a stored token the upload stops with a message. isBlank also catches
                    // a whitespace-only token.
                    if (cfg.communityToken.isBlank()) {
                        class_310 mc = class_310.method_1551();
                        if (mc.field_1724 != null)
                            mc.field_1724.method_7353(class_2561.method_43470(
                                    "\u00a7c[Blockgame+] Connect to the community sheet first."), false);
                        // Returns before any records are gathered.
                        return;
                    }
                    class_310 mc = class_310.method_1551();

                    // Loot records are gathered from every TrackedDimension value into one list
                    // before any request is made.
                    List<LootRecord> allLoot = new ArrayList<>();
                    for (TrackedDimension dim : TrackedDimension.values()) {
                        // query is called once per dimension with its id and 0L.
                        allLoot.addAll(LootStatsTracker.get().query(dim.id, 0L));
                    }
                    // Supply drops come from SupplyDropTracker in one call.
                    List<SupplyDropTracker.SupplyDrop> allDrops =
                            SupplyDropTracker.get().allDrops();

                    // The counts are taken before upload, for the progress message only; the final
                    // message uses the added and total counts the callbacks report.
                    int lootCount  = allLoot.size();
                    int dropsCount = allDrops.size();

                    if (mc.field_1724 != null)
                        mc.field_1724.method_7353(class_2561.method_43470(
                                "\u00a77[Blockgame+] Uploading \u00a7f" + lootCount + "\u00a77 loot records and \u00a7f"
                                        + dropsCount + "\u00a77 supply drops... (this may take a minute)"), false);

                    // Supply drops first, then loot records; the final callback reports both counts.
                    CommunityClient.bulkSubmitSupplyDrops(
                            cfg.communityEndpointUrl, cfg.communityToken, cfg.communityUsername, allDrops,
                            (dropsAdded, dropsTotal) ->
                                    CommunityClient.bulkSubmitLootRecords(
                                            cfg.communityEndpointUrl, cfg.communityToken, cfg.communityUsername, allLoot,
                                            (lootAdded, lootTotal) -> mc.execute(() -> {
                                                // Marked uploaded whatever the reported counts, then
                                                // saved at once so the status line shows it on the
                                                // next build.
                                                cfg.communityHistoryUploaded = true;
                                                AutoConfig.getConfigHolder(ModConfig.class).save();
                                                if (mc.field_1724 != null)
                                                    mc.field_1724.method_7353(class_2561.method_43470(
                                                            "\u00a7a[Blockgame+] Upload complete - \u00a7f"
                                                            + lootAdded + "\u00a7a/" + lootTotal + " loot records, \u00a7f"
                                                            + dropsAdded + "\u00a7a/" + dropsTotal + " supply drops added to community sheet."), false);
                                            })));
                })
                .build());

        // ── Supply Drop Tracker --------------------------------------------
        ConfigCategory supplyTab = builder.getOrCreateCategory(
                class_2561.method_43470("Supply Drop Tracker"));

        // Supply-drop tracker switch, default true.
        supplyTab.addEntry(e.startBooleanToggle(
                        class_2561.method_43470("Enable Supply Drop Tracker"), config.supplyDropTrackerEnabled)
                .setDefaultValue(true)
                .setTooltip(
                        class_2561.method_43470("Intercept supply-drop landing and"),
                        class_2561.method_43470("collection messages and record them."))
                .setSaveConsumer(v -> config.supplyDropTrackerEnabled = v)
                .build());

        // Timestamp format toggle, default false.
        supplyTab.addEntry(e.startBooleanToggle(
                        class_2561.method_43470("Show Absolute Timestamps"), config.supplyDropAbsoluteTimestamp)
                .setDefaultValue(false)
                .setTooltip(
                        class_2561.method_43470("Show exact MM/dd HH:mm (UTC) dates in"),
                        class_2561.method_43470("the Supply tab Age column instead of"),
                        class_2561.method_43470("relative times like '2h ago'."))
                .setSaveConsumer(v -> config.supplyDropAbsoluteTimestamp = v)
                .build());

        // Radius slider 4–64 blocks, default 16, with the same bounds and default as the booty
        // cluster radius.
        supplyTab.addEntry(e.startIntSlider(
                        class_2561.method_43470("Collection Match Radius"), config.supplyDropMatchRadius, 4, 64)
                .setDefaultValue(16)
                .setTooltip(
                        class_2561.method_43470("Euclidean XZ distance (blocks) used"),
                        class_2561.method_43470("to match 'opened at' player position"),
                        class_2561.method_43470("to the nearest known drop landing site."))
                .setSaveConsumer(v -> config.supplyDropMatchRadius = v)
                .build());

        // ── Action Bar widget ----------------------------------------------
        ConfigCategory actionBarTab = builder.getOrCreateCategory(class_2561.method_43470("Action Bar"));
        // Action-bar widget master switch, default false.
        actionBarTab.addEntry(e.startBooleanToggle(class_2561.method_43470("Enable Movable Action Bar"), config.actionBarEnabled)
                .setDefaultValue(false)
                .setTooltip(class_2561.method_43470("Relocate the server's action-bar stats to a"),
                        class_2561.method_43470("draggable HUD widget (set position in the"),
                        class_2561.method_43470("HUD Layout editor)."))
                .setSaveConsumer(v -> config.actionBarEnabled = v)
                .build());
        // Enum selector over ActionBarMode with default WHOLE. Here the labels come from the
        // switch below, not from translation keys.
        actionBarTab.addEntry(e.startEnumSelector(class_2561.method_43470("Layout Mode"), ModConfig.ActionBarMode.class, config.actionBarMode)
                .setDefaultValue(ModConfig.ActionBarMode.WHOLE)
                .setTooltip(class_2561.method_43470("WHOLE = one draggable block (keeps colors)."),
                        class_2561.method_43470("SPLIT = each stat individually draggable."))
                .setEnumNameProvider(v -> class_2561.method_43470(switch ((ModConfig.ActionBarMode) v) {
                    // The switch expression has no default, so every ActionBarMode constant needs
                    // a case; adding a third constant makes this fail to compile until a label is
                    // given.
                    case WHOLE -> "Whole line (one widget)";
                    // Label for SPLIT.
                    case SPLIT -> "Split (each stat)";
                }))
                .setSaveConsumer(v -> config.actionBarMode = v)
                .build());
        // Defaults to true and writes config.actionBarHideVanilla.
        actionBarTab.addEntry(e.startBooleanToggle(class_2561.method_43470("Hide Vanilla Action Bar"), config.actionBarHideVanilla)
                .setDefaultValue(true)
                .setTooltip(class_2561.method_43470("Hide the vanilla action bar above the hotbar"),
                        class_2561.method_43470("while the widget is enabled."))
                .setSaveConsumer(v -> config.actionBarHideVanilla = v)
                .build());
        // Defaults to false and writes config.actionBarHideHotbarOverlays.
        actionBarTab.addEntry(e.startBooleanToggle(class_2561.method_43470("Hide Hotbar Overlays (creative look)"), config.actionBarHideHotbarOverlays)
                .setDefaultValue(false)
                .setTooltip(class_2561.method_43470("Also hide health, armor, food, air, mount"),
                        class_2561.method_43470("health, and the XP bar/level above the hotbar"),
                        class_2561.method_43470("for a clean creative-style hotbar."),
                        class_2561.method_43470(""),
                        class_2561.method_43470("The hotbar itself stays visible."))
                .setSaveConsumer(v -> config.actionBarHideHotbarOverlays = v)
                .build());
        // Air widget toggle, default true, stored apart from the overlay option above.
        actionBarTab.addEntry(e.startBooleanToggle(class_2561.method_43470("Air / Drowning Widget"), config.airWidgetEnabled)
                .setDefaultValue(true)
                .setTooltip(class_2561.method_43470("Restores an air indicator when 'Hide Hotbar Overlays'"),
                        class_2561.method_43470("is on. Auto-shows only while underwater. Position it in"),
                        class_2561.method_43470("the HUD Layout editor."))
                .setSaveConsumer(v -> config.airWidgetEnabled = v)
                .build());
        // Float field 0.5–3.0, default 1.0, stored in config.airWidgetScale.
        actionBarTab.addEntry(e.startFloatField(class_2561.method_43470("Air Widget Scale"), config.airWidgetScale)
                .setDefaultValue(1.0f).setMin(0.5f).setMax(3.0f)
                .setTooltip(class_2561.method_43470("Scale of the air/drowning widget (0.5-3.0). Or scroll over it in the layout editor."))
                .setSaveConsumer(v -> config.airWidgetScale = v)
                .build());
        // Float field 0.5–3.0, default 1.0, stored in config.actionBarScale.
        actionBarTab.addEntry(e.startFloatField(class_2561.method_43470("Widget Scale"), config.actionBarScale)
                .setDefaultValue(1.0f).setMin(0.5f).setMax(3.0f)
                .setTooltip(class_2561.method_43470("Uniform scale of the action-bar widget (0.5-3.0)."))
                .setSaveConsumer(v -> config.actionBarScale = v)
                .build());
        // The regex text is stored as typed. This screen does not compile it, so an invalid
        // pattern is saved like any other text.
        actionBarTab.addEntry(e.startStrField(class_2561.method_43470("Exclude Stats (regex)"), config.actionBarExcludeRegex)
                // Default hides the chat-channel envelope segment; it has its own widget.
                .setDefaultValue("\u2709")
                .setTooltip(class_2561.method_43470("Stats whose text matches this regex are hidden from"),
                        class_2561.method_43470("the widget. Default \"\u2709\" hides the chat-channel"),
                        class_2561.method_43470("segment (it has its own widget). Blank = show all."))
                .setSaveConsumer(v -> config.actionBarExcludeRegex = v)
                .build());
        // Background panel toggle, default false.
        actionBarTab.addEntry(e.startBooleanToggle(class_2561.method_43470("Background Panel"), config.actionBarBackground)
                .setDefaultValue(false)
                .setTooltip(class_2561.method_43470("Draw a semi-transparent panel behind the widget"),
                        class_2561.method_43470("(behind each stat in Split mode) for readability."))
                .setSaveConsumer(v -> config.actionBarBackground = v)
                .build());
        // Defaults to false and writes config.actionBarVertical.
        actionBarTab.addEntry(e.startBooleanToggle(class_2561.method_43470("Vertical Stack (Whole mode)"), config.actionBarVertical)
                .setDefaultValue(false)
                .setTooltip(class_2561.method_43470("In Whole mode, stack each stat on its own line"),
                        class_2561.method_43470("instead of one horizontal line."))
                .setSaveConsumer(v -> config.actionBarVertical = v)
                .build());
        // Flash toggle, default true; it targets the stat matched by the next field.
        actionBarTab.addEntry(e.startBooleanToggle(class_2561.method_43470("Flash On Change"), config.actionBarFlashEnabled)
                .setDefaultValue(true)
                .setTooltip(class_2561.method_43470("Flash a stat's color when its value changes:"),
                        class_2561.method_43470("drops = hurt color, rises = heal color."),
                        class_2561.method_43470("Targets the stat matching the field below."))
                .setSaveConsumer(v -> config.actionBarFlashEnabled = v)
                .build());
        // A substring match with a single-character default; stored as typed.
        actionBarTab.addEntry(e.startStrField(class_2561.method_43470("Flash Stat Match"), config.actionBarFlashMatch)
                .setDefaultValue("\u2764")
                .setTooltip(class_2561.method_43470("Which stat to flash (substring). Default \u2764 = health."))
                .setSaveConsumer(v -> config.actionBarFlashMatch = v)
                .build());
        // Hex text with default 8B0000, stored as a string; this screen does not parse it as a
        // color.
        actionBarTab.addEntry(e.startStrField(class_2561.method_43470("Hurt Color (hex)"), config.actionBarHurtColor)
                .setDefaultValue("8B0000")
                .setTooltip(class_2561.method_43470("Hex color flashed when the value drops. Default 8B0000 (dark red)."))
                .setSaveConsumer(v -> config.actionBarHurtColor = v)
                .build());
        // Heal color with default 55FF55, also stored as unparsed text.
        actionBarTab.addEntry(e.startStrField(class_2561.method_43470("Heal Color (hex)"), config.actionBarHealColor)
                .setDefaultValue("55FF55")
                .setTooltip(class_2561.method_43470("Hex color flashed when the value rises. Default 55FF55 (green)."))
                .setSaveConsumer(v -> config.actionBarHealColor = v)
                .build());
        // Slider 1–5 seconds, default 1, stored in config.actionBarFlashSeconds.
        actionBarTab.addEntry(e.startIntSlider(class_2561.method_43470("Flash Duration (s)"), config.actionBarFlashSeconds, 1, 5)
                .setDefaultValue(1)
                .setTooltip(class_2561.method_43470("How long a change-flash lasts before reverting."))
                .setSaveConsumer(v -> config.actionBarFlashSeconds = v)
                .build());
        // Each list item is expected as "match=hex". Copies in both directions keep the editor
        // list and config.actionBarStatColors separate objects.
        actionBarTab.addEntry(e.startStrList(class_2561.method_43470("Static Stat Colors"), new ArrayList<>(config.actionBarStatColors))
                .setDefaultValue(new ArrayList<>())
                .setTooltip(class_2561.method_43470("Per-stat color overrides as \"match=hex\""),
                        class_2561.method_43470("e.g. \ud83e\uddea=55AAFF turns hydration light blue."),
                        class_2561.method_43470("Empty = keep the server's colors."))
                .setSaveConsumer(v -> config.actionBarStatColors = new ArrayList<>(v))
                .build());
        // Default Java pattern \s{2,} splits on runs of two or more whitespace characters. "A  B
        // C" becomes A, B and C, while "A B" stays one stat.
        actionBarTab.addEntry(e.startStrField(class_2561.method_43470("Split Regex"), config.actionBarSplitRegex)
                .setDefaultValue("\\s{2,}")
                .setTooltip(class_2561.method_43470("SPLIT mode only - regex used to break the"),
                        class_2561.method_43470("action-bar line into individual stats."),
                        class_2561.method_43470("Default splits on runs of 2+ spaces."))
                .setSaveConsumer(v -> config.actionBarSplitRegex = v)
                .build());
        // Description line about the layout editor; no save consumer.
        actionBarTab.addEntry(e.startTextDescription(class_2561.method_43470(
                        "\u00a77Position the widget(s) in the HUD Layout editor (bind a key in Controls, or open it from Settings)."))
                .build());

        // ── Self Low-Health Alert --------------------------------------------------
        actionBarTab.addEntry(e.startBooleanToggle(class_2561.method_43470("Self Low-Health Alert"), config.selfLowHealthNotify)
                .setDefaultValue(false)
                .setTooltip(class_2561.method_43470("Play a sound when YOUR OWN health (the action-bar \u2764)"),
                        class_2561.method_43470("drops below the threshold. Works even when not in a party."))
                .setSaveConsumer(v -> config.selfLowHealthNotify = v)
                .build());
        // Slider 5–95 percent with default 30, stored in config.selfLowHealthThreshold.
        actionBarTab.addEntry(e.startIntSlider(class_2561.method_43470("Self Low-Health Threshold %"), config.selfLowHealthThreshold, 5, 95)
                .setDefaultValue(30)
                .setTooltip(class_2561.method_43470("Alert when you are at or below this % health."))
                .setSaveConsumer(v -> config.selfLowHealthThreshold = v)
                .build());
        // Uses the shared soundSource label keys; this selector has no tooltip.
        actionBarTab.addEntry(e.startEnumSelector(class_2561.method_43470("Self Low-Health Sound Source"), ModConfig.SoundSource.class, config.selfLowHealthSoundSource)
                .setDefaultValue(ModConfig.SoundSource.VANILLA)
                .setEnumNameProvider(v -> class_2561.method_43471("text.autoconfig.bgplus.option.soundSource." + v.name()))
                .setSaveConsumer(v -> config.selfLowHealthSoundSource = v)
                .build());
        // Suggestion-mode dropdown with default note_block.pling, stored in
        // config.selfLowHealthVanillaSound.
        actionBarTab.addEntry(e.startDropdownMenu(class_2561.method_43470("Self Low-Health Vanilla Sound"),
                        DropdownMenuBuilder.TopCellElementBuilder.of(config.selfLowHealthVanillaSound, s -> s))
                .setSelections(VANILLA_SOUNDS)
                .setDefaultValue("minecraft:block.note_block.pling")
                .setTooltip(class_2561.method_43470("Sound event id (used when source = Vanilla)."))
                .setSaveConsumer(v -> config.selfLowHealthVanillaSound = v)
                .setSuggestionMode(true)
                .build());
        // File name with default lowhealth.ogg, the same default as the party low-health file.
        actionBarTab.addEntry(e.startStrField(class_2561.method_43470("Self Low-Health Custom Sound File"), config.selfLowHealthSoundFile)
                .setDefaultValue("lowhealth.ogg")
                .setTooltip(class_2561.method_43470("File in the 'party-sounds' folder (used when source = Custom)."))
                .setSaveConsumer(v -> config.selfLowHealthSoundFile = v)
                .build());
        // Volume 0–100, default 90.
        actionBarTab.addEntry(e.startIntSlider(class_2561.method_43470("Self Low-Health Alert Volume"), config.selfLowHealthVolume, 0, 100)
                .setDefaultValue(90)
                .setTooltip(class_2561.method_43470("Volume of your own low-health alert (0-100)."))
                .setSaveConsumer(v -> config.selfLowHealthVolume = v)
                .build());
        // Action toggle built off; nothing is stored.
        actionBarTab.addEntry(e.startBooleanToggle(class_2561.method_43470("\u25b6 Test Self Low-Health Sound"), false)
                .setDefaultValue(false)
                .setTooltip(class_2561.method_43470("Toggle ON + Save to play your low-health sound once."))
                .setSaveConsumer(v -> {
                    // Uses the self low-health fields as they stand when this consumer runs, with
                    // "party-sounds" as the folder argument, the same folder the party alerts use.
                    if (v) AlertSound.test(config.selfLowHealthSoundSource, config.selfLowHealthVanillaSound, "party-sounds", config.selfLowHealthSoundFile, config.selfLowHealthVolume);
                })
                .build());

        // ── Chat Channel widget --------------------------------------------
        ConfigCategory channelTab = builder.getOrCreateCategory(class_2561.method_43470("Chat Channel"));
        // Channel widget switch, default false.
        channelTab.addEntry(e.startBooleanToggle(class_2561.method_43470("Channel Widget"), config.chatChannelEnabled)
                .setDefaultValue(false)
                .setTooltip(class_2561.method_43470("Show the current chat channel (the \u2709 part of"),
                        class_2561.method_43470("the action bar) as its own movable widget,"),
                        class_2561.method_43470("separate from the rest of the action bar."),
                        class_2561.method_43470(""),
                        class_2561.method_43470("Position it in the HUD Layout editor."))
                .setSaveConsumer(v -> config.chatChannelEnabled = v)
                .build());
        // Substring with a single-character default, the same default as the action-bar exclude
        // regex.
        channelTab.addEntry(e.startStrField(class_2561.method_43470("Channel Match"), config.chatChannelMatch)
                .setDefaultValue("\u2709")
                .setTooltip(class_2561.method_43470("Which action-bar segment is the channel (substring). Default \u2709."))
                .setSaveConsumer(v -> config.chatChannelMatch = v)
                .build());
        // Float field 0.5–3.0, default 1.0, stored in config.chatChannelScale.
        channelTab.addEntry(e.startFloatField(class_2561.method_43470("Widget Scale"), config.chatChannelScale)
                .setDefaultValue(1.0f).setMin(0.5f).setMax(3.0f)
                .setTooltip(class_2561.method_43470("Scale of the channel widget (0.5-3.0)."))
                .setSaveConsumer(v -> config.chatChannelScale = v)
                .build());
        // Input tint toggle, default true.
        channelTab.addEntry(e.startBooleanToggle(class_2561.method_43470("Color Chat Input By Channel"), config.chatChannelColorInput)
                .setDefaultValue(true)
                .setTooltip(class_2561.method_43470("While typing, tint the chat box text to match"),
                        class_2561.method_43470("the current channel - so it's obvious which"),
                        class_2561.method_43470("channel you're about to send to."))
                .setSaveConsumer(v -> config.chatChannelColorInput = v)
                .build());
        // Items take the form "keyword=hex". The default list holds four pairs in a fresh
        // ArrayList, so resetting never shares a list with config.
        channelTab.addEntry(e.startStrList(class_2561.method_43470("Channel Colors"),
                        new ArrayList<>(config.chatChannelColors))
                .setDefaultValue(new ArrayList<>(List.of(
                        "town=55AAFF", "nation=FFFF55", "party=FF55FF", "local=AAAAAA")))
                .setTooltip(class_2561.method_43470("\"keyword=hex\" - keyword is matched against the"),
                        class_2561.method_43470("channel text. e.g. town=55AAFF (light blue)."),
                        class_2561.method_43470("Unmatched channels (general) use the default color."))
                .setSaveConsumer(v -> config.chatChannelColors = new ArrayList<>(v))
                .build());
        // Defaults to false and writes config.chatChannelOnlyWhenChatOpen.
        channelTab.addEntry(e.startBooleanToggle(class_2561.method_43470("Only Show While Chatting"), config.chatChannelOnlyWhenChatOpen)
                .setDefaultValue(false)
                .setTooltip(class_2561.method_43470("Hide the channel widget during normal play and"),
                        class_2561.method_43470("only show it while the chat box is open."))
                .setSaveConsumer(v -> config.chatChannelOnlyWhenChatOpen = v)
                .build());
        // Defaults to false and writes config.chatChannelClickSwap.
        channelTab.addEntry(e.startBooleanToggle(class_2561.method_43470("Click To Swap Channel"), config.chatChannelClickSwap)
                .setDefaultValue(false)
                .setTooltip(class_2561.method_43470("While chat is open, click the channel widget to"),
                        class_2561.method_43470("cycle to the next channel (runs the next command"),
                        class_2561.method_43470("in the list below). Pairs well with the option above."))
                .setSaveConsumer(v -> config.chatChannelClickSwap = v)
                .build());
        // An ordered command list whose default is five commands in a fresh ArrayList; it is
        // copied on save like the other string lists.
        channelTab.addEntry(e.startStrList(class_2561.method_43470("Channel Swap Commands"),
                        new ArrayList<>(config.chatChannelCycleCommands))
                .setDefaultValue(new ArrayList<>(List.of(
                        "/townychat:g", "/townychat:lc", "/townychat:tc",
                        "/townychat:nc", "/townychat:pc")))
                .setTooltip(class_2561.method_43470("Ordered commands a click cycles through, one per"),
                        class_2561.method_43470("channel. Leading slash optional. Defaults to"),
                        class_2561.method_43470("Blockgame's TownyChat commands"),
                        class_2561.method_43470("(g=general, lc=local, tc=town, nc=nation, pc=party)."))
                .setSaveConsumer(v -> config.chatChannelCycleCommands = new ArrayList<>(v))
                .build());

        // ── Party HUD ---------------------------------------------------------------
        ConfigCategory partyTab = builder.getOrCreateCategory(class_2561.method_43470("Party HUD"));
        // Party HUD master switch, default false; its tooltip is nine literal lines.
        partyTab.addEntry(e.startBooleanToggle(class_2561.method_43470("Party HUD"), config.partyHudEnabled)
                .setDefaultValue(false)
                .setTooltip(class_2561.method_43470("Show a roster of your current party with each"),
                        class_2561.method_43470("member's skin face and a live health bar."),
                        class_2561.method_43470(""),
                        class_2561.method_43470("Roster comes from /p (read silently); health is"),
                        class_2561.method_43470("read from members' entities, so it only fills"),
                        class_2561.method_43470("while they're loaded / in render range."),
                        class_2561.method_43470(""),
                        class_2561.method_43470("Position it in the HUD Layout editor."))
                .setSaveConsumer(v -> config.partyHudEnabled = v)
                .build());
        // Face icons toggle, default true.
        partyTab.addEntry(e.startBooleanToggle(class_2561.method_43470("Show Face Icons"), config.partyShowFace)
                .setDefaultValue(true)
                .setTooltip(class_2561.method_43470("Render each member's skin face beside their name."))
                .setSaveConsumer(v -> config.partyShowFace = v)
                .build());
        // Health bar toggle, default true.
        partyTab.addEntry(e.startBooleanToggle(class_2561.method_43470("Show Health Bars"), config.partyShowHealth)
                .setDefaultValue(true)
                .setTooltip(class_2561.method_43470("Show a live health bar per member. Only fills when"),
                        class_2561.method_43470("the member is loaded/in range (server limitation)."))
                .setSaveConsumer(v -> config.partyShowHealth = v)
                .build());
        // Header toggle, default true.
        partyTab.addEntry(e.startBooleanToggle(class_2561.method_43470("Show Header"), config.partyShowHeader)
                .setDefaultValue(true)
                .setTooltip(class_2561.method_43470("Show a header line with the party name + member count."))
                .setSaveConsumer(v -> config.partyShowHeader = v)
                .build());
        // Member count toggle, default true, stored separately from the header toggle.
        partyTab.addEntry(e.startBooleanToggle(class_2561.method_43470("Show Member Count"), config.partyShowCount)
                .setDefaultValue(true)
                .setTooltip(class_2561.method_43470("Show the member count \"(N)\" next to the party name in the header."))
                .setSaveConsumer(v -> config.partyShowCount = v)
                .build());
        // Buff icons toggle, default true.
        partyTab.addEntry(e.startBooleanToggle(class_2561.method_43470("Show Buff Icons"), config.partyShowBuffs)
                .setDefaultValue(true)
                .setTooltip(class_2561.method_43470("Show little icons of each member's active buffs"),
                        class_2561.method_43470("beside their name. Shared over the relay (needs"),
                        class_2561.method_43470("Profile Buffs enabled on their client)."))
                .setSaveConsumer(v -> config.partyShowBuffs = v)
                .build());
        // Float field 0.5–3.0, default 1.0, stored in config.partyWidgetScale.
        partyTab.addEntry(e.startFloatField(class_2561.method_43470("Widget Scale"), config.partyWidgetScale)
                .setDefaultValue(1.0f).setMin(0.5f).setMax(3.0f)
                .setTooltip(class_2561.method_43470("Scale of the party widget (0.5-3.0). Or scroll over it in the layout editor."))
                .setSaveConsumer(v -> config.partyWidgetScale = v)
                .build());
        // Glow toggle, default true.
        partyTab.addEntry(e.startBooleanToggle(class_2561.method_43470("Glow Party Members"), config.partyGlowEnabled)
                .setDefaultValue(true)
                .setTooltip(class_2561.method_43470("Give party members a client-side glowing outline"),
                        class_2561.method_43470("(visible through walls). Purely cosmetic - only"),
                        class_2561.method_43470("you see it."))
                .setSaveConsumer(v -> config.partyGlowEnabled = v)
                .build());
        // Hex text with default 55AAFF, stored as a string; this screen does not parse it as a
        // color.
        partyTab.addEntry(e.startStrField(class_2561.method_43470("Glow Color"), config.partyGlowColor)
                .setDefaultValue("55AAFF")
                .setTooltip(class_2561.method_43470("Outline color as RRGGBB hex. Default 55AAFF (light blue)."))
                .setSaveConsumer(v -> config.partyGlowColor = v)
                .build());

        // ── Party death alert ---------------------------------------------------------
        partyTab.addEntry(e.startBooleanToggle(class_2561.method_43470("Death Alert"), config.partyDeathNotify)
                .setDefaultValue(true)
                .setTooltip(class_2561.method_43470("Play a sound when a party member dies."),
                        class_2561.method_43470("(Their entity must be loaded / in range to detect it.)"))
                .setSaveConsumer(v -> config.partyDeathNotify = v)
                .build());
        // Uses the shared soundSource label keys.
        partyTab.addEntry(e.startEnumSelector(class_2561.method_43470("Death Sound Source"), ModConfig.SoundSource.class, config.partyDeathSoundSource)
                .setDefaultValue(ModConfig.SoundSource.VANILLA)
                .setEnumNameProvider(v -> class_2561.method_43471("text.autoconfig.bgplus.option.soundSource." + v.name()))
                .setSaveConsumer(v -> config.partyDeathSoundSource = v)
                .build());
        // The default id is not in VANILLA_SOUNDS, so it only ever appears as typed or restored
        // text, not as a list pick.
        partyTab.addEntry(e.startDropdownMenu(class_2561.method_43470("Death Vanilla Sound"),
                        DropdownMenuBuilder.TopCellElementBuilder.of(config.partyDeathVanillaSound, s -> s))
                .setSelections(VANILLA_SOUNDS)
                .setDefaultValue("minecraft:entity.wither.spawn")
                .setTooltip(class_2561.method_43470("Sound event id (used when source = Vanilla)."))
                .setSaveConsumer(v -> config.partyDeathVanillaSound = v)
                .setSuggestionMode(true)
                .build());
        // File name with default death.ogg.
        partyTab.addEntry(e.startStrField(class_2561.method_43470("Death Custom Sound File"), config.partyDeathSoundFile)
                .setDefaultValue("death.ogg")
                .setTooltip(class_2561.method_43470("File in the 'party-sounds' folder (used when source = Custom)."))
                .setSaveConsumer(v -> config.partyDeathSoundFile = v)
                .build());
        // Volume 0–100, default 70.
        partyTab.addEntry(e.startIntSlider(class_2561.method_43470("Death Alert Volume"), config.partyDeathVolume, 0, 100)
                .setDefaultValue(70)
                .setTooltip(class_2561.method_43470("Death-alert volume (0-100)."))
                .setSaveConsumer(v -> config.partyDeathVolume = v)
                .build());
        // Action toggle built off; nothing is stored.
        partyTab.addEntry(e.startBooleanToggle(class_2561.method_43470("\u25b6 Test Death Sound"), false)
                .setDefaultValue(false)
                .setTooltip(class_2561.method_43470("Toggle ON + Save to play the death-alert sound once."))
                .setSaveConsumer(v -> {
                    // Uses the party death fields as they stand when this consumer runs, with
                    // "party-sounds" as the folder argument.
                    if (v) AlertSound.test(config.partyDeathSoundSource, config.partyDeathVanillaSound, "party-sounds", config.partyDeathSoundFile, config.partyDeathVolume);
                })
                .build());

        // ── Party low-health alert ----------------------------------------------------
        partyTab.addEntry(e.startBooleanToggle(class_2561.method_43470("Low-Health Alert"), config.partyLowHealthNotify)
                .setDefaultValue(true)
                .setTooltip(class_2561.method_43470("Play a sound + flash a member red when their health"),
                        class_2561.method_43470("drops below the threshold. Great for healers."))
                .setSaveConsumer(v -> config.partyLowHealthNotify = v)
                .build());
        // Slider 5–95 percent with default 40, a different default from the self threshold of 30.
        partyTab.addEntry(e.startIntSlider(class_2561.method_43470("Low-Health Threshold %"), config.partyLowHealthThreshold, 5, 95)
                .setDefaultValue(40)
                .setTooltip(class_2561.method_43470("Alert when a member is at or below this % health."))
                .setSaveConsumer(v -> config.partyLowHealthThreshold = v)
                .build());
        // Uses the shared soundSource label keys.
        partyTab.addEntry(e.startEnumSelector(class_2561.method_43470("Low-Health Sound Source"), ModConfig.SoundSource.class, config.partyLowHealthSoundSource)
                .setDefaultValue(ModConfig.SoundSource.VANILLA)
                .setEnumNameProvider(v -> class_2561.method_43471("text.autoconfig.bgplus.option.soundSource." + v.name()))
                .setSaveConsumer(v -> config.partyLowHealthSoundSource = v)
                .build());
        // Suggestion-mode dropdown with default note_block.pling.
        partyTab.addEntry(e.startDropdownMenu(class_2561.method_43470("Low-Health Vanilla Sound"),
                        DropdownMenuBuilder.TopCellElementBuilder.of(config.partyLowHealthVanillaSound, s -> s))
                .setSelections(VANILLA_SOUNDS)
                .setDefaultValue("minecraft:block.note_block.pling")
                .setTooltip(class_2561.method_43470("Sound event id (used when source = Vanilla)."))
                .setSaveConsumer(v -> config.partyLowHealthVanillaSound = v)
                .setSuggestionMode(true)
                .build());
        // File name with default lowhealth.ogg.
        partyTab.addEntry(e.startStrField(class_2561.method_43470("Low-Health Custom Sound File"), config.partyLowHealthSoundFile)
                .setDefaultValue("lowhealth.ogg")
                .setTooltip(class_2561.method_43470("File in the 'party-sounds' folder (used when source = Custom)."))
                .setSaveConsumer(v -> config.partyLowHealthSoundFile = v)
                .build());
        // Volume 0–100, default 80.
        partyTab.addEntry(e.startIntSlider(class_2561.method_43470("Low-Health Alert Volume"), config.partyLowHealthVolume, 0, 100)
                .setDefaultValue(80)
                .setTooltip(class_2561.method_43470("Volume of the party low-health alert (0-100)."))
                .setSaveConsumer(v -> config.partyLowHealthVolume = v)
                .build());
        // Action toggle built off; nothing is stored.
        partyTab.addEntry(e.startBooleanToggle(class_2561.method_43470("\u25b6 Test Low-Health Sound"), false)
                .setDefaultValue(false)
                .setTooltip(class_2561.method_43470("Toggle ON + Save to play the low-health sound once."))
                .setSaveConsumer(v -> {
                    // Uses the party low-health fields as they stand when this consumer runs, with
                    // "party-sounds" as the folder argument.
                    if (v) AlertSound.test(config.partyLowHealthSoundSource, config.partyLowHealthVanillaSound, "party-sounds", config.partyLowHealthSoundFile, config.partyLowHealthVolume);
                })
                .build());

        // ── Party ping (relayed via the community backend; needs a token) --------
        partyTab.addEntry(e.startBooleanToggle(class_2561.method_43470("Party Pings"), config.partyPingEnabled)
                .setDefaultValue(true)
                .setTooltip(class_2561.method_43470("Drop an in-world marker for party members who also"),
                        class_2561.method_43470("run the mod (bind a key in Controls). Relayed via the"),
                        class_2561.method_43470("community backend - invisible to non-mod players."),
                        class_2561.method_43470(""),
                        class_2561.method_43470("Requires being connected (a community token) + a party."))
                .setSaveConsumer(v -> config.partyPingEnabled = v)
                .build());
        // Slider 5–120 seconds with default 30, stored in config.partyPingDurationSeconds.
        partyTab.addEntry(e.startIntSlider(class_2561.method_43470("Ping Duration (s)"), config.partyPingDurationSeconds, 5, 120)
                .setDefaultValue(30)
                .setTooltip(class_2561.method_43470("How long a ping stays on-screen after it's last seen."))
                .setSaveConsumer(v -> config.partyPingDurationSeconds = v)
                .build());
        // Ping sound toggle, default true.
        partyTab.addEntry(e.startBooleanToggle(class_2561.method_43470("Ping Sound"), config.partyPingSound)
                .setDefaultValue(true)
                .setTooltip(class_2561.method_43470("Play a sound when a teammate drops a new ping (and when you ping)."))
                .setSaveConsumer(v -> config.partyPingSound = v)
                .build());
        // Uses the shared soundSource label keys. This entry has no vanilla-sound dropdown, only
        // the custom file below.
        partyTab.addEntry(e.startEnumSelector(class_2561.method_43470("Ping Sound Source"), ModConfig.SoundSource.class, config.partyPingSoundSource)
                .setDefaultValue(ModConfig.SoundSource.VANILLA)
                .setEnumNameProvider(v -> class_2561.method_43471("text.autoconfig.bgplus.option.soundSource." + v.name()))
                .setTooltip(class_2561.method_43470("Default sound, or a custom file. Only affects your client."))
                .setSaveConsumer(v -> config.partyPingSoundSource = v)
                .build());
        // File name with default ping.ogg, the same default as the loot ping file.
        partyTab.addEntry(e.startStrField(class_2561.method_43470("Ping Custom Sound File"), config.partyPingSoundFile)
                .setDefaultValue("ping.ogg")
                .setTooltip(class_2561.method_43470("File in the 'party-sounds' folder (used when source = Custom)."))
                .setSaveConsumer(v -> config.partyPingSoundFile = v)
                .build());

        // ── Party relay (real-time health) -----------------------------------------
        partyTab.addEntry(e.startBooleanToggle(class_2561.method_43470("Real-Time Relay (live health)"), config.partyRelayEnabled)
                .setDefaultValue(true)
                .setTooltip(class_2561.method_43470("Connect to a self-hosted relay so members self-report"),
                        class_2561.method_43470("accurate health (any range, sub-second) instead of the"),
                        class_2561.method_43470("laggy/limited entity read. Falls back automatically when"),
                        class_2561.method_43470("the relay is offline. Requires a community token + party."))
                .setSaveConsumer(v -> config.partyRelayEnabled = v)
                .build());
        // URL field with a fixed default address, stored as typed without trimming.
        partyTab.addEntry(e.startStrField(class_2561.method_43470("Relay URL"), config.partyRelayUrl)
                .setDefaultValue("wss://relay.teammap.example/party")
                .setTooltip(class_2561.method_43470("WebSocket URL, e.g. ws://your-host:port/party"))
                .setSaveConsumer(v -> config.partyRelayUrl = v)
                .build());

        // build() turns every category and entry added above into the screen that Mod Menu shows.
        return builder.build();
    }

    /** Wraps long config descriptions so Cloth Config tooltips don't run off-screen. */
    private static class_2561[] tooltip(String key) {
        // Resolves the translation key to its full text first, so wrapping works on the displayed
        // words and not on the key.
        String text = class_2561.method_43471(key).getString();
        // Collects the finished lines in order; each becomes one tooltip row.
        List<class_2561> lines = new ArrayList<>();
        // Holds the line being filled. It starts empty so the first word is added without a
        // leading space.
        StringBuilder line = new StringBuilder();
        // Splits on single spaces only. Two spaces in a row yield an empty word, which is appended
        // with its own space, so double spaces survive into the output.
        for (String word : text.split(" ")) {
            // Flushes when adding one space and the word would pass the limit. For example, a
            // 43-character line takes a 1-character word (43 + 1 + 1 = 45), while a 44-character
            // line does not (46). The length check keeps an over-long first word from flushing an
            // empty line.
            if (line.length() > 0 && line.length() + 1 + word.length() > TOOLTIP_WRAP_CHARS) {
                lines.add(class_2561.method_43470(line.toString()));
                // The new line starts with the word that did not fit, so no word is lost or split.
                line = new StringBuilder(word);
            } else {
                // A space is added only between words, never before the first one.
                if (line.length() > 0) line.append(' ');
                line.append(word);
            }
        }
        // Adds the last partial line. For empty text, split yields a single empty word, the line
        // stays empty, and the method returns an empty array.
        if (line.length() > 0) lines.add(class_2561.method_43470(line.toString()));
        // Converted to an array because setTooltip takes the lines as varargs.
        return lines.toArray(new class_2561[0]);
    }

}
