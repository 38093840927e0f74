package cody.bgplus.client.tooltips;

import cody.bgplus.client.NetGuard;
import cody.bgplus.client.ServerGuard;
import cody.bgplus.client.community.CommunityClient;
import cody.bgplus.client.config.ModConfig;

import dev.bnjc.bglib.BGIData;
import dev.bnjc.bglib.BGIField;
import dev.bnjc.bglib.BGIParseResult;
import dev.bnjc.bglib.BGIParser;
import dev.bnjc.bglib.stream.object.AbilityStreamObject;
import dev.bnjc.bglib.stream.object.GemSocketStreamObject;
import dev.bnjc.bglib.stream.object.HistoryStreamObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.class_124;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_437;
import net.minecraft.class_9290;
import net.minecraft.class_9334;

import org.jetbrains.annotations.Nullable;

/**
 * Shows each rolled item's stat roll relative to the lowest/highest values seen so far. As more
 * items are observed the known ranges fill in.
 *
 * <p>What we learn per stat is the "natural" value: the stat total minus the rune (gem) history
 * and the corruption part of the mod history.
 */
@Environment(EnvType.CLIENT)
public final class ItemTooltips {

    public static final boolean AVAILABLE = true;

    private ItemTooltips() {}

    private static int saveTick = 0;
    private static final int SYNC_TICKS = 6000; // ~5 minutes between community syncs
    private static int syncTick = 0;
    private static boolean ctrlLatched = false;
    private static boolean wasCtrlDown = false;

    /**
     * Whether the detail panel is currently shown: Left Ctrl held, or latched on by a tap when
     * "toggle with Ctrl" is enabled.
     */
    public static boolean ctrlActive() {
        // In toggle mode the live key state is ignored; only the latch counts.
        return ModConfig.get().itemTooltipsToggleCtrl ? ctrlLatched : class_437.method_25441();
    }

    /** Loads the db + stat ranges, seeds from the community, and keeps the client fed. */
    public static void register() {
        TooltipStats.load();
        TooltipItemDB.load();

        ClientTickEvents.END_CLIENT_TICK.register(mc -> {
            // Latch Ctrl on the down edge while tapping is enabled and a screen is open.
            boolean ctrl = class_437.method_25441();
            // Toggles only on the tick Ctrl goes from up to down, so holding it does not flip the
            // latch every tick. Presses made while no screen is open are still tracked by
            // wasCtrlDown but never toggle.
            if (ModConfig.get().itemTooltipsToggleCtrl && mc.field_1755 != null && ctrl && !wasCtrlDown) {
                ctrlLatched = !ctrlLatched;
            }
            // Updated every tick, even in hold mode, so switching to toggle mode does not see a
            // stale edge.
            wasCtrlDown = ctrl;

            // At 20 ticks per second, 1200 ticks is about one minute. The counter runs whether or
            // not a world is loaded.
            if (++saveTick >= 1200) { // ~1 minute
                saveTick = 0;
                TooltipItemDB.saveIfDirty();
            }
            // 6000 ticks is about five minutes. The counter resets even when sync is not wanted,
            // so a skipped sync waits a full period.
            if (++syncTick >= SYNC_TICKS) {
                syncTick = 0;
                ModConfig cfg = ModConfig.get();
                if (syncWanted(cfg)) {
                    // Pending ranges are drained only when syncWanted passes.
                    List<CommunityClient.ItemStatRange> pending = TooltipItemDB.drainPendingRanges();
                    CommunityClient.submitItemStats(cfg.communityEndpointUrl, cfg.communityToken, cfg.communityUsername, pending);
                }
            }
        });

        // Flushes on leaving a server, in addition to the minute-based saves.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> TooltipItemDB.saveIfDirty());

        // After joining, wait a while, then sync the community item stats.
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> {
            // A separate thread does the wait so the client thread is not blocked for 25 seconds.
            Thread t = new Thread(() -> {
                // An interrupt only ends the wait early; the sync still runs.
                try { Thread.sleep(25_000L); } catch (InterruptedException ignored) {}
                client.execute(() -> {
                    // Re-checked after the delay, since the player may have left or changed server
                    // meanwhile.
                    if (!ServerGuard.isAllowed() || client.field_1724 == null) return;
                    ModConfig cfg = ModConfig.get();
                    if (!syncWanted(cfg)) return;
                    CommunityClient.fetchItemStats(cfg.communityEndpointUrl, cfg.communityToken,
                            ranges -> client.execute(() -> TooltipItemDB.setCommunity(ranges)));
                    CommunityClient.submitItemStats(cfg.communityEndpointUrl, cfg.communityToken,
                            cfg.communityUsername, TooltipItemDB.allLocalRanges());
                });
            }, "bgplus-tooltip-sync");
            // Daemon, so a pending wait does not keep the JVM alive at exit.
            t.setDaemon(true);
            t.start();
        });
    }

    private static boolean syncWanted(ModConfig cfg) {
        return cfg.itemTooltipsEnabled && cfg.tooltipCommunitySync
                && !cfg.communityEndpointUrl.isBlank() && !cfg.communityToken.isBlank()
                && NetGuard.online();
    }

    /** Feeds the item DB from the inventory screen's already-gathered raw stacks. */
    public static void observeStacks(List<class_1799> stacks) {
        ModConfig cfg = ModConfig.get();
        if (!cfg.itemTooltipsEnabled) return;
        if (!ServerGuard.isAllowed()) return;
        if (class_310.method_1551().field_1687 == null) return;
        for (class_1799 stack : stacks) {
            if (stack == null || stack.method_7960()) continue;
            // Each stack fails alone; one unparsable stack does not stop the rest from being
            // learned.
            try { observeStack(stack); } catch (Exception ignored) {}
        }
    }

    /** Teaches the item DB about one rolled stack (no UI). */
    private static void observeStack(class_1799 stack) {
        BGIParseResult<BGIData> result = BGIParser.parse(stack);
        if (!(result instanceof BGIParseResult.BGIParseSuccess<BGIData> success)) return;
        BGIData data = success.getValue();
        String itemId = data.getString(BGIField.ITEM_ID).orElse(null);
        if (itemId == null || isRecipePreview(stack)) return;
        Integer rev = data.getInt(BGIField.REVISION_ID).orElse(null);
        learn(itemId, rev, extractStats(data));
        learnAbilities(itemId, rev, data);
    }

    /**
     * Stores the extracted learnable, non-zero bases in the item DB. Learnability is decided in
     * {@link #extractStats}, not here.
     */
    private static void learn(String itemId, Integer rev, List<StatObs> stats) {
        for (StatObs so : stats) {
            // A zero base is never stored, so stats that did not roll do not pull the minimum to
            // 0.
            if (so.learnable() && so.base() != 0) {
                TooltipItemDB.observe(itemId, rev, so.def().name, so.base());
            }
        }
    }

    /**
     * One stat's breakdown, shared by the learner and the hover panel so both see identical values.
     * {@code total} is what BGLib reports; {@code base} is total minus the rune and corruption
     * history; {@code gems} is the rune sum; {@code corr} is the signed corruption sum;
     * {@code learnable} says whether {@code base} can be trusted as the item's natural roll.
     */
    @Environment(EnvType.CLIENT)
    record StatObs(TooltipStats.Def def, double total, double base, double gems, double corr, boolean learnable) {}

    /** Extracts every mapped stat present on the item with its breakdown; teaches the learner nothing. */
    static List<StatObs> extractStats(BGIData data) {
        GemSocketStreamObject sockets = socketInfo(data);
        // Only installed gemstones make an item socketed; empty slots alone do not block learning.
        boolean socketed = sockets != null && !sockets.getGemstones().isEmpty();
        // A missing corruption field reads as 0, which disables the corruption test below.
        double corruption = data.getDouble(BGIField.CORRUPTION).orElse(0.0);

        List<StatObs> out = new ArrayList<>();
        for (TooltipStats.Def def : TooltipStats.defs().values()) {
            Double total = data.getDouble(def.name).orElse(null);
            if (total == null) continue; // stat not present on this item

            // Sum the numeric entries of every gem story and of the mod stories that are corruption.
            double gems = 0, corr = 0;
            boolean hasHistory = false;
            try {
                // valueOf throws IllegalArgumentException when no enum constant has this name; the
                // first catch below treats that as "no history" and keeps gems and corr at 0.
                var hf = BGIField.valueOf("HSTRY_" + def.name);
                if (data.getStream(hf).orElse(null) instanceof HistoryStreamObject h) {
                    hasHistory = true;
                    for (HistoryStreamObject.GemStory gs : h.getGemStories()) gems += sumEntries(gs.entries());
                    for (HistoryStreamObject.ModStory ms : h.getModStories()) {
                        double s = sumEntries(ms.entries());
                        // A negative mod story counts as corruption only when it reconciles with the
                        // item's corruption %: corruption/100 of the rest of the stat's total, within 1%.
                        if (s < 0 && corruption > 0) {
                            // Worked example: total 90 with a mod story of -10 gives others 100;
                            // 10/100 = 0.10 matches corruption 10% exactly, so -10 counts as
                            // corruption. The others > 1e-9 check keeps the ratio from dividing by
                            // zero or by a negative rest.
                            double others = total - s;
                            // The 0.01 tolerance is absolute on the fraction, so corruption 10%
                            // accepts ratios from 0.09 to 0.11 exclusive. A negative mod story
                            // that fails this test stays in base.
                            if (others > 1e-9 && Math.abs((-s) / others - corruption / 100.0) < 0.01) corr += s;
                        }
                    }
                }
            } catch (IllegalArgumentException ignored) { // no HSTRY_ field defined for this stat
            } catch (Exception ignored) {}

            // corr is never positive, so subtracting it adds the corruption loss back. For
            // example, total 90, gems 5 and corr -10 give base 95.
            double base = total - gems - corr;
            // Learnable when history explains the total, or when the item has no runes and no corruption.
            boolean learnable = hasHistory || (!socketed && corruption <= 0);
            out.add(new StatObs(def, total, base, gems, corr, learnable));
        }
        return out;
    }

    /**
     * A full dump of the held item's BGI breakdown: header identity, corruption, gem sockets + gem
     * names, every ability modifier, and every mapped stat's arithmetic ({@code total - og - gems
     * - mods} should explain the total; {@code unexplained} is what's left). Returns {@code null}
     * when no item is held or it has no BGI data.
     */
    public static String debugDump() {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) return null;
        class_1799 stack = mc.field_1724.method_6047();
        if (stack.method_7960()) return null;
        BGIParseResult<BGIData> result = BGIParser.parse(stack);
        if (!(result instanceof BGIParseResult.BGIParseSuccess<BGIData> success)) return null;
        BGIData data = success.getValue();

        StringBuilder sb = new StringBuilder("=== BGI breakdown ===\n");
        sb.append("itemId: ").append(data.getString(BGIField.ITEM_ID).orElse("?"))
          .append("  revision: ").append(data.getInt(BGIField.REVISION_ID).map(String::valueOf).orElse("-"))
          .append("\ntier: ").append(data.getString(BGIField.TIER).orElse("-"))
          .append("  rarity: ").append(data.getString(BGIField.RARITY).orElse("-"))
          .append("  gemColor: ").append(data.getString(BGIField.GEM_COLOR).orElse("-"))
          .append("\ncorruption: ").append(data.getDouble(BGIField.CORRUPTION).map(String::valueOf).orElse("-"))
          .append("  addsCorruption: ").append(data.getDouble(BGIField.ADDS_CORRUPTION).map(String::valueOf).orElse("-"))
          .append('\n');

        GemSocketStreamObject sockets = socketInfo(data);
        if (sockets != null) {
            sb.append("sockets: empty=").append(sockets.getEmptySlots()).append('\n');
            for (GemSocketStreamObject.GemstoneEntry gem : sockets.getGemstones()) {
                sb.append("  gem: name='").append(gem.name()).append("' id=").append(gem.id())
                  .append(" type=").append(gem.type()).append(" color=").append(gem.color())
                  .append(" uuid=").append(gem.history()).append('\n');
            }
        }

        AbilityStreamObject aso = abilityInfo(data);
        if (aso != null) {
            for (AbilityStreamObject.Ability a : aso.getAbilities()) {
                sb.append("ability: ").append(a.id()).append(" (").append(a.castMode()).append(")\n");
                for (AbilityStreamObject.Modifier m : a.modifiers()) {
                    sb.append("  ").append(m.name()).append(" = ").append(m.value()).append('\n');
                }
            }
        }

        for (TooltipStats.Def def : TooltipStats.defs().values()) {
            Double total = data.getDouble(def.name).orElse(null);
            if (total == null) continue;
            sb.append(String.format(Locale.ROOT, "%n%s  total=%.6f%n", def.name, total));
            try {
                var hf = BGIField.valueOf("HSTRY_" + def.name);
                if (!(data.getStream(hf).orElse(null) instanceof HistoryStreamObject h)) {
                    sb.append("  (no history stream)\n");
                    continue;
                }
                // Without OG stories the value is NaN, so unexplained prints NaN instead of a
                // misleading number.
                double og = h.hasOGStories() ? sumEntries(h.getOgStories()) : Double.NaN;
                double gems = 0, mods = 0;
                for (HistoryStreamObject.GemStory gs : h.getGemStories()) gems += sumEntries(gs.entries());
                for (HistoryStreamObject.ModStory ms : h.getModStories()) mods += sumEntries(ms.entries());
                double delta = Double.isNaN(og) ? Double.NaN : total - og - gems - mods;
                sb.append(String.format(Locale.ROOT, "  og=%.6f  gems=%.6f  mods=%.6f  unexplained=%.6f%n", og, gems, mods, delta));
                for (HistoryStreamObject.HistoryEntry e : h.getOgStories()) {
                    sb.append("    og entry: ").append(e.key()).append(" = ").append(e.value()).append('\n');
                }
                for (HistoryStreamObject.GemStory gs : h.getGemStories()) {
                    for (HistoryStreamObject.HistoryEntry e : gs.entries()) {
                        sb.append("    gem ").append(gs.key()).append(": ").append(e.key()).append(" = ").append(e.value()).append('\n');
                    }
                }
                for (HistoryStreamObject.ModStory ms : h.getModStories()) {
                    for (HistoryStreamObject.HistoryEntry e : ms.entries()) {
                        sb.append("    mod ").append(ms.key()).append(": ").append(e.key()).append(" = ").append(e.value()).append('\n');
                    }
                }
            } catch (IllegalArgumentException ignored) {
                sb.append("  (no HSTRY_ field in schema)\n");
            } catch (Exception e) {
                sb.append("  (history parse error: ").append(e.getMessage()).append(")\n");
            }
        }
        return sb.toString();
    }

    /** Sum of the numeric values among history entries, ignoring non-numeric entries. */
    private static double sumEntries(List<HistoryStreamObject.HistoryEntry> entries) {
        double s = 0;
        for (HistoryStreamObject.HistoryEntry e : entries) {
            if (e.value() instanceof Number n) s += n.doubleValue();
        }
        return s;
    }

    /** Item-DB key for one ability modifier, e.g. {@code ABIL:AURA_DASH:MultiStrike}. */
    private static String abilityKey(AbilityStreamObject.Ability a, AbilityStreamObject.Modifier m) {
        return "ABIL:" + a.id() + ":" + m.name();
    }

    /** Modifiers where lower is better (cooldowns, costs); everything else is higher-is-better. */
    private static boolean lowerIsBetter(String modifierName) {
        // A substring match, so any name containing "cooldown" or "cost" in any case counts as
        // lower-is-better.
        String n = modifierName.toLowerCase(Locale.ROOT);
        return n.contains("cooldown") || n.contains("cost");
    }

    /** Direction for an ability item-DB key (the modifier name is the key's tail). */
    static boolean lowerIsBetterKey(String key) {
        int i = key.lastIndexOf(':');
        // A key without a colon is treated as a bare modifier name.
        return lowerIsBetter(i < 0 ? key : key.substring(i + 1));
    }

    /** The item's ability-modifier stream, or {@code null} when absent or unreadable. */
    @Nullable
    private static AbilityStreamObject abilityInfo(BGIData data) {
        try {
            return data.getStream(BGIField.ABILITY).orElse(null) instanceof AbilityStreamObject a ? a : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** Package-visible view of {@link #abilityInfo}. */
    @Nullable
    static AbilityStreamObject abilityInfoPublic(BGIData data) {
        return abilityInfo(data);
    }

    /** Feeds the item DB with every ability modifier so abilities get a relative scale too. */
    private static void learnAbilities(String itemId, Integer rev, BGIData data) {
        AbilityStreamObject aso = abilityInfo(data);
        if (aso == null) return;
        for (AbilityStreamObject.Ability a : aso.getAbilities()) {
            for (AbilityStreamObject.Modifier m : a.modifiers()) {
                TooltipItemDB.observe(itemId, rev, abilityKey(a, m), m.value());
            }
        }
    }

    /** Relative percent for an ability modifier from its item's known range, direction-aware; null = unknown. */
    @Nullable
    private static Double abilityPct(@Nullable TooltipItemDB.Entry known, String key, double value, boolean lowerBetter) {
        if (known == null) return null;
        TooltipItemDB.MinMax mm = known.stats.get(key);
        // A missing range, or one seen at a single value, gives no scale and would divide by zero.
        if (mm == null || mm.min == mm.max) return null;
        // Example: min 10, max 20, value 12 gives 0.2, which becomes 0.8 when lower is better.
        // Values outside the known range are not clamped, so 25 gives 1.5.
        double p = (value - mm.min) / (mm.max - mm.min);
        return lowerBetter ? 1.0 - p : p;
    }

    /** {@code ICE_BLOCK} -> {@code Ice Block}; already-readable ids pass through. */
    private static String prettyAbility(String id) {
        if (id == null) return "?";
        // Ids with no underscore that are not all upper case pass through unchanged. "FIREBALL"
        // becomes "Fireball"; "Fireball" stays as it is.
        if (!id.contains("_") && !id.equals(id.toUpperCase(Locale.ROOT))) return id;
        StringBuilder sb = new StringBuilder();
        for (String w : id.toLowerCase(Locale.ROOT).split("[_ ]+")) {
            if (w.isEmpty()) continue;
            if (sb.length() > 0) sb.append(' ');
            sb.append(Character.toUpperCase(w.charAt(0))).append(w.substring(1));
        }
        return sb.toString();
    }

    /** The item's socket/gemstone stream, or {@code null} when absent (also on a schema mismatch). */
    private static GemSocketStreamObject socketInfo(BGIData data) {
        try {
            return data.getStream(BGIField.GEM_SOCKETS).orElse(null) instanceof GemSocketStreamObject g ? g : null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The item's tier: the explicit {@code TIER} field if set, else a trailing {@code _N} on the
     * item id; {@code null} when neither is present.
     */
    private static String tierOf(BGIData data, String itemId) {
        String t = data.getString(BGIField.TIER).orElse(null);
        if (t != null && !t.isBlank()) return t.trim();
        // Only a trailing run of digits after an underscore matches; "RUNE_3" gives "3", "RUNE_3A"
        // gives null.
        Matcher m = Pattern.compile("_(\\d+)$").matcher(itemId);
        return m.find() ? m.group(1) : null;
    }

    /** Whether this stack is a rune: it has a gem color, or an {@code AUGMENT_}/{@code RUNECARVING_} id. */
    private static boolean isRune(BGIData data, String itemId) {
        return data.getString(BGIField.GEM_COLOR).isPresent()
                || itemId.startsWith("AUGMENT_")
                || itemId.startsWith("RUNECARVING_");
    }

    /**
     * Crafting-menu previews are recognized by their lore text, so their values never enter the
     * learned ranges.
     */
    private static boolean isRecipePreview(class_1799 stack) {
        class_9290 lore = stack.method_57824(class_9334.field_49632);
        if (lore == null) return false;
        for (class_2561 line : lore.comp_2400()) {
            String s = line.getString();
            if (s.contains("Left-Click to craft!") || s.contains("Conditions:") || s.contains("Ingredients:")) {
                return true;
            }
        }
        return false;
    }

    /** Learns from the stack and adds percentage chips and the Ctrl hint to its tooltip lines. */
    public static void augment(class_1799 stack, List<class_2561> lines) {
        ModConfig cfg = ModConfig.get();
        if (!cfg.itemTooltipsEnabled) return;
        if (!ServerGuard.isAllowed()) return;
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null) return;
        BGIParseResult<BGIData> result = BGIParser.parse(stack);
        if (!(result instanceof BGIParseResult.BGIParseSuccess<BGIData> success)) return;
        BGIData data = success.getValue();
        String itemId = data.getString(BGIField.ITEM_ID).orElse(null);
        Integer rev = data.getInt(BGIField.REVISION_ID).orElse(null);
        if (itemId == null) return;
        // Recipe previews are neither learned nor annotated.
        for (class_2561 line : lines) {
            String s = line.getString();
            if (s.contains("Left-Click to craft!") || s.contains("Conditions:") || s.contains("Ingredients:")) {
                return;
            }
        }
        List<StatObs> all = extractStats(data);
        // Learning runs before the lookup below, so the item's own values are already inside the
        // range it is compared against.
        learn(itemId, rev, all);
        learnAbilities(itemId, rev, data);
        // Abilities are learned even when no mapped stat is present, but chips and the hint need
        // stats.
        if (all.isEmpty()) return;
        TooltipItemDB.Entry known = TooltipItemDB.get(itemId, rev);

        // Only stats that rolled a non-zero value get chips.
        List<StatObs> active = new ArrayList<>();
        // Filtered on total, not base, so a stat whose value comes entirely from runes still gets
        // a chip attempt.
        for (StatObs so : all) if (so.total() != 0) active.add(so);
        addChips(lines, active, known);
        // The hint is suppressed while the panel is shown, since it would be redundant.
        if (!ctrlActive() && cfg.itemTooltipsHint && !active.isEmpty()) insertHint(lines);

    }

    /**
     * Builds the detail panel shown while Ctrl is active: the item's mapped stats with min-max ranges
     * and colored percentage bars, ability rolls, and rune sockets. Returns null when there is
     * nothing to show (no BGI data, feature toggled off, server not allowed).
     */
    @Nullable
    public static List<class_2561> buildPanel(class_1799 stack) {
        ModConfig cfg = ModConfig.get();
        if (!cfg.itemTooltipsEnabled) return null;
        if (!ctrlActive()) return null;
        if (!ServerGuard.isAllowed()) return null;
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null) return null;
        if (stack == null || stack.method_7960()) return null;
        BGIParseResult<BGIData> result = BGIParser.parse(stack);
        if (!(result instanceof BGIParseResult.BGIParseSuccess<BGIData> success)) return null;
        BGIData data = success.getValue();
        String itemId = data.getString(BGIField.ITEM_ID).orElse(null);
        Integer rev = data.getInt(BGIField.REVISION_ID).orElse(null);
        if (itemId == null || isRecipePreview(stack)) return null;
        List<StatObs> all = extractStats(data);
        AbilityStreamObject aso = abilityInfo(data);
        boolean hasAbilities = aso != null && aso.hasAbilities();
        // An item with only zero-valued stats still builds a panel, because zero stats stay in
        // all.
        if (all.isEmpty() && !hasAbilities) return null;
        TooltipItemDB.Entry known = TooltipItemDB.get(itemId, rev);
        List<StatObs> active = new ArrayList<>();
        List<StatObs> zeros = new ArrayList<>();
        for (StatObs so : all) (so.total() == 0 ? zeros : active).add(so);
        boolean shift = class_437.method_25442();

        List<class_2561> panel = new ArrayList<>();
        panel.add(class_2561.method_43470("Original Stats").method_27692(class_124.field_1065)
                .method_27694(s -> s.method_10978(false)));

        // Overall roll quality: the plain average of every known stat and ability percentage.
        double pctSum = 0;
        int pctCount = 0;
        for (StatObs so : active) {
            TooltipItemDB.MinMax mm = known == null ? null : known.stats.get(so.def().name);
            if (mm != null && mm.min != mm.max) {
                pctSum += TooltipStats.percentage(so.def().name, so.base(), mm.min, mm.max);
                pctCount++;
            }
        }
        if (hasAbilities) {
            for (AbilityStreamObject.Ability a : aso.getAbilities()) {
                for (AbilityStreamObject.Modifier m : a.modifiers()) {
                    Double pct = abilityPct(known, abilityKey(a, m), m.value(), lowerIsBetter(m.name()));
                    if (pct != null) { pctSum += pct; pctCount++; }
                }
            }
        }
        // With no usable range there is no verdict line, which also avoids dividing by zero.
        if (pctCount > 0) {
            panel.add(TooltipStats.verdictLine(pctSum / pctCount).method_27661()
                    .method_27694(s -> s.method_10978(false)));
        }

        for (StatObs so : active) {
            // Gem/corruption tags are secondary context appended to the stat line.
            class_2561 line = TooltipStats.statLine(so.def(), so.base());
            if (so.corr() != 0) {
                // The stat line shows base, so the corrupted tag shows total, the value currently
                // in effect.
                double now = TooltipStats.convert(so.def().name, so.total()); // total already includes corruption
                line = line.method_27661().method_10852(class_2561.method_43470(
                        String.format(Locale.ROOT, " (now %s%.2f corrupted)", now >= 0 ? "+" : "", now))
                        .method_27692(class_124.field_1079)).method_27694(s -> s.method_10978(false));
            }
            if (so.gems() != 0) {
                double g = TooltipStats.convert(so.def().name, so.gems());
                line = line.method_27661().method_10852(class_2561.method_43470(
                        String.format(Locale.ROOT, " (%s%.2f from runes)", g >= 0 ? "+" : "", g))
                        .method_27692(class_124.field_1063)).method_27694(s -> s.method_10978(false));
            }
            panel.add(line);

            TooltipItemDB.MinMax mm = known == null ? null : known.stats.get(so.def().name);
            if (mm != null && mm.min != mm.max) {
                double pct = TooltipStats.percentage(so.def().name, so.base(), mm.min, mm.max);
                panel.add(TooltipStats.barLine(pct).method_27661().method_27694(s -> s.method_10978(false)));
            }
            // Unlike the bar, the range line appears even for a single observed value.
            if (shift && mm != null) {
                panel.add(class_2561.method_43470("   range ").method_27692(class_124.field_1063)
                        .method_10852(TooltipStats.rangeText(so.def(), mm.min, mm.max))
                        .method_27694(s -> s.method_10978(false)));
            }
        }

        if (hasAbilities) {
            panel.add(class_2561.method_43470("Abilities").method_27692(class_124.field_1065)
                    .method_27694(s -> s.method_10978(false)));
            for (AbilityStreamObject.Ability a : aso.getAbilities()) {
                panel.add(class_2561.method_43470(" " + prettyAbility(a.id())).method_27692(class_124.field_1068)
                        .method_10852(class_2561.method_43470("  (" + a.castMode() + ")").method_27692(class_124.field_1063))
                        .method_27694(s -> s.method_10978(false)));
                for (AbilityStreamObject.Modifier m : a.modifiers()) {
                    String key = abilityKey(a, m);
                    boolean lower = lowerIsBetter(m.name());
                    panel.add(class_2561.method_43470("  " + m.name() + ": ").method_27692(class_124.field_1080)
                            .method_10852(class_2561.method_43470(String.format(Locale.ROOT, "%.2f", m.value()))
                                    .method_27692(class_124.field_1077))
                            .method_10852(lower ? class_2561.method_43470(" (lower = better)").method_27692(class_124.field_1063)
                                          : class_2561.method_43473())
                            .method_27694(s -> s.method_10978(false)));
                    // Relative bar, like stats: cooldowns and costs invert.
                    Double pct = abilityPct(known, key, m.value(), lower);
                    if (pct != null) {
                        panel.add(TooltipStats.barLine(pct).method_27661().method_27694(s -> s.method_10978(false)));
                    }
                    // For abilities a single observed value is printed once instead of as "x - x".
                    if (shift && known != null) {
                        TooltipItemDB.MinMax mm = known.stats.get(key);
                        if (mm != null) {
                            panel.add(class_2561.method_43470("   range ").method_27692(class_124.field_1063)
                                    .method_10852(class_2561.method_43470(mm.min == mm.max
                                            ? String.format(Locale.ROOT, "%.2f", mm.min)
                                            : String.format(Locale.ROOT, "%.2f - %.2f", mm.min, mm.max))
                                            .method_27692(class_124.field_1060))
                                    .method_27694(s -> s.method_10978(false)));
                        }
                    }
                }
            }
        }

        GemSocketStreamObject sockets = socketInfo(data);
        if (sockets != null && (!sockets.getGemstones().isEmpty() || !sockets.getEmptySlots().isEmpty())) {
            StringBuilder sb = new StringBuilder("Runes: ");
            if (sockets.getGemstones().isEmpty()) {
                sb.append(sockets.getEmptySlots().size()).append(" empty slot")
                        .append(sockets.getEmptySlots().size() == 1 ? "" : "s");
            } else {
                boolean first = true;
                for (GemSocketStreamObject.GemstoneEntry gem : sockets.getGemstones()) {
                    if (!first) sb.append(", ");
                    // Removes each section sign and the character after it, which drops Minecraft
                    // formatting codes from gem names.
                    sb.append(gem.name() == null ? "?" : gem.name().replaceAll("§.", ""));
                    first = false;
                }
                if (!sockets.getEmptySlots().isEmpty()) {
                    sb.append(" · ").append(sockets.getEmptySlots().size()).append(" empty");
                }
            }
            panel.add(class_2561.method_43470(sb.toString()).method_27692(class_124.field_1080)
                    .method_27694(s -> s.method_10978(false)));
        }

        // Runes show which gear tier they fit.
        if (isRune(data, itemId)) {
            String tier = tierOf(data, itemId);
            if (tier != null) {
                // A digits-only tier reads as a minimum gear tier; any other tier text is shown as
                // it is.
                String msg = tier.chars().allMatch(Character::isDigit)
                        ? "Fits Tier " + tier + "+ gear" : "Tier: " + tier;
                panel.add(class_2561.method_43470(msg).method_27692(class_124.field_1075)
                        .method_27694(s -> s.method_10978(false)));
            }
        }

        if (shift && !zeros.isEmpty()) {
            panel.add(class_2561.method_43470("Not rolled on this item:").method_27692(class_124.field_1063)
                    .method_27694(s -> s.method_10978(false)));
            for (StatObs so : zeros) {
                panel.add(class_2561.method_43470(" " + so.def().statName + ": 0").method_27692(class_124.field_1063)
                        .method_27694(s -> s.method_10978(false)));
            }
        } else if (!shift && (!zeros.isEmpty() || pctCount > 0)) {
            panel.add(class_2561.method_43470("[+Shift] ranges & unrolled stats")
                    .method_27692(class_124.field_1063).method_27694(s -> s.method_10978(false)));
        }

        return panel;
    }

    /**
     * Appends the colored percentage chip after each server stat line that we have a learned range
     * for. Each stat pairs with the first line (after the name line) containing its display name,
     * so stats sharing a display name each get their own line.
     */
    private static void addChips(List<class_2561> lines, List<StatObs> active, TooltipItemDB.Entry known) {
        if (known == null || active.isEmpty()) return;
        Set<String> done = new HashSet<>();
        // Starts at 1 so the item name line never receives a chip.
        for (int i = 1; i < lines.size(); i++) {
            String text = lines.get(i).getString();
            for (StatObs so : active) {
                // The done set lets each stat claim at most one line. The order of active decides
                // which stat wins when one display name contains another.
                if (done.contains(so.def().name) || so.def().statName == null || so.def().statName.isBlank()
                        || !text.contains(so.def().statName)) continue;
                TooltipItemDB.MinMax mm = known.stats.get(so.def().name);
                if (mm != null && mm.min != mm.max) {
                    double pct = TooltipStats.percentage(so.def().name, so.base(), mm.min, mm.max);
                    lines.set(i, lines.get(i).method_27661()
                            .method_10852(class_2561.method_43470(" ").method_27694(s -> s.method_10978(false)))
                            .method_10852(TooltipStats.percentText(pct).method_27661()
                                    .method_27694(s -> s.method_10978(false))));
                    done.add(so.def().name);
                    break;
                }
                done.add(so.def().name);
                // Claiming the line without a range still matters: the next line with the same
                // display name goes to the next stat.
                break; // the line is this stat's, range or not
            }
        }
    }

    private static int anchorIndex(List<class_2561> lines) {
        for (int i = 0; i < lines.size(); i++) {
            String s = lines.get(i).getString().trim();
            if (s.startsWith("Tier:") || s.startsWith(">| ")) return i;
        }
        return lines.size();
    }

    /** Puts a [Left Ctrl] / [Tap Ctrl] hint above the Tier line. */
    private static void insertHint(List<class_2561> lines) {
        String label = ModConfig.get().itemTooltipsToggleCtrl ? "[Tap Ctrl] roll details" : "[Left Ctrl] roll details";
        class_2561 hint = class_2561.method_43470(label).method_27692(class_124.field_1080)
                .method_27694(s -> s.method_10978(false));
        // With no Tier line, no hint is added.
        for (int i = 0; i < lines.size(); i++) {
            if (lines.get(i).getString().trim().startsWith("Tier:")) {
                // The hint is inserted at the same index afterwards, so the order becomes hint,
                // blank, Tier.
                lines.add(i, class_2561.method_43473());  // blank line between the hint and the Tier line
                lines.add(i, hint);
                return;
            }
        }
    }

}
