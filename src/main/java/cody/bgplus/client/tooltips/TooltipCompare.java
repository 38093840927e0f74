package cody.bgplus.client.tooltips;

import cody.bgplus.client.ServerGuard;
import cody.bgplus.client.config.ModConfig;

import dev.bnjc.bglib.BGIData;
import dev.bnjc.bglib.BGIField;
import dev.bnjc.bglib.BGIParseResult;
import dev.bnjc.bglib.BGIParser;
import dev.bnjc.bglib.stream.object.AbilityStreamObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10192;
import net.minecraft.class_124;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_437;
import net.minecraft.class_9334;

import org.jetbrains.annotations.Nullable;

/**
 * Alt-hover item tooltip compare. Default target is the item equipped in the
 * hovered item's equipment slot (or the main hand item). A pinned item
 * overrides that for every comparison until the pin key is pressed on it again.
 *
 * The panel shows base-stat deltas and ability modifier deltas.
 */
@Environment(EnvType.CLIENT)
public final class TooltipCompare {

    private TooltipCompare() {
    }

    // ── pinning ───────────────────────────────────────────────────────────────

    private static class_1799 pinned = class_1799.field_8037;

    /**
     * Toggle pin on the given item: if it is already pinned (same item and
     * components) the pin is removed; otherwise it becomes the pin. Empty or
     * missing stacks are ignored.
     */
    public static void togglePin(class_1799 hovered) {
        class_310 mc = class_310.method_1551();
        // A null or empty hover is ignored, so pressing the pin key over an empty slot leaves any
        // existing pin in place.
        if (hovered == null || hovered.method_7960()) {
            return;
        }
        // re-pressing on the pinned item removes the pin so compares go back to the equipped item
        if (!pinned.method_7960() && class_1799.method_7973(pinned, hovered)) {
            pinned = class_1799.field_8037;
            if (mc.field_1724 != null) {
                mc.field_1724.method_7353(class_2561.method_43470("§7[Blockgame+] Compare pin cleared."), true);
            }
            return;
        }
        pinned = hovered.method_7972();
        if (mc.field_1724 != null) {
            mc.field_1724.method_7353(class_2561.method_43470("§e[Blockgame+] Pinned for compare: §f"
                    + hovered.method_7964().getString() + " §7(Alt-hover another item)"), true);
        }
    }

    // ── panel ─────────────────────────────────────────────────────────────────

    /**
     * Builds the compare panel, or null when nothing should render: Alt not held,
     * no hovered item / parse failure, no comparison target, or no data on either side.
     */
    @Nullable
    public static List<class_2561> buildPanel(class_1799 hovered) {
        ModConfig cfg = ModConfig.get();
        if (!cfg.itemTooltipsEnabled || !cfg.tooltipCompareEnabled) return null;
        if (!class_437.method_25443()) return null;
        if (!ServerGuard.isAllowed()) return null;
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null || mc.field_1724 == null || hovered == null || hovered.method_7960()) return null;

        BGIData left = parse(hovered);
        if (left == null) return null;

        // target: pinned item wins; otherwise the equipped item the hovered one would replace
        boolean usePin = !pinned.method_7960() && !class_1799.method_7973(pinned, hovered);
        class_1799 compareTo = usePin ? pinned : equippedCounterpart(hovered);
        // No panel when the target equals the hovered stack, e.g. when hovering the item that is
        // already equipped.
        if (compareTo == null || compareTo.method_7960() || class_1799.method_7973(compareTo, hovered)) {
            return null;
        }
        BGIData target = parse(compareTo);
        if (target == null) return null;

        Map<String, Double> leftBase = baseStats(left);
        Map<String, Double> targetBase = baseStats(target);
        Map<String, double[]> abil = abilityUnion(left, target);
        // Empty stat maps on both sides and no abilities means there is nothing to compare, so no
        // panel rather than a header with no rows.
        if (leftBase.isEmpty() && targetBase.isEmpty() && abil.isEmpty()) return null;

        List<class_2561> out = new ArrayList<>();
        out.add(class_2561.method_43470("Compared to ").method_27692(class_124.field_1065)
                .method_10852(class_2561.method_43470(compareTo.method_7964().getString()).method_27692(class_124.field_1068))
                .method_10852(class_2561.method_43470(usePin ? " (pinned)" : " (equipped)").method_27692(class_124.field_1063))
                .method_27694(s -> s.method_10978(false)));

        // numeric base-stat deltas — only populated stats on either side
        for (TooltipStats.Def def : TooltipStats.defs().values()) {
            Double lraw = leftBase.get(def.name);
            Double traw = targetBase.get(def.name);
            if (lraw == null && traw == null) continue;
            // A side that lacks the stat counts as 0 for the delta. For example, hovered without
            // the stat against a target at 5 gives "-" and a red "▼ -5.00". Values are converted
            // before subtracting, so movement speeds 0.010 and 0.005 show "+10.00 ▲ +5.00".
            double l = lraw == null ? 0d : TooltipStats.convert(def.name, lraw);
            double t = traw == null ? 0d : TooltipStats.convert(def.name, traw);
            out.add(deltaLine(" " + def.statName + ": ", l, t, lraw != null, false));
        }

        // ability modifier deltas from either item
        for (var e : abil.entrySet()) {
            double[] ab = e.getValue();
            // For lower-is-better keys the color and arrow are flipped; the sign of the number is
            // not.
            boolean lower = ItemTooltips.lowerIsBetterKey(e.getKey());
            double l = Double.isNaN(ab[0]) ? 0d : ab[0];
            double t = Double.isNaN(ab[1]) ? 0d : ab[1];
            out.add(deltaLine(" " + abilityLabel(e.getKey()) + ": ", l, t, !Double.isNaN(ab[0]), lower));
        }

        out.add(class_2561.method_43470(usePin ? "vs pinned item - pin key again to clear"
                        : "vs your equipped item - pin key sets a custom baseline")
                .method_27692(class_124.field_1063).method_27694(s -> s.method_10978(false)));
        return out;
    }

    /**
     * One comparison row: label, this item's value ("-" when absent) and the
     * delta against the other item, colored by direction.
     */
    private static class_2561 deltaLine(String label, double left, double right, boolean onLeft, boolean lowerBetter) {
        double delta = left - right;
        boolean good = lowerBetter ? delta < 0 : delta > 0;
        // Deltas under 0.005 would print as 0.00 at two decimals, so they are treated as equal and
        // shown grey with "=".
        class_124 dCol = Math.abs(delta) < 0.005 ? class_124.field_1063
                : good ? class_124.field_1060 : class_124.field_1061;
        String arrow = Math.abs(delta) < 0.005 ? "=" : good ? "▲" : "▼";
        String dTxt = Math.abs(delta) < 0.005 ? " ="
                : String.format(Locale.ROOT, " %s %s%.2f", arrow, delta >= 0 ? "+" : "", delta);
        return class_2561.method_43470(label).method_27692(class_124.field_1080)
                .method_10852(class_2561.method_43470(onLeft
                        ? String.format(Locale.ROOT, "%s%.2f", left >= 0 ? "+" : "", left)
                        : "-").method_27692(onLeft ? class_124.field_1068 : class_124.field_1063))
                .method_10852(class_2561.method_43470(dTxt).method_27692(dCol))
                .method_27694(s -> s.method_10978(false));
    }

    // ── target resolution ────────────────────────────────────────────────────

    /**
     * The item this hovered stack would swap out: whatever is equipped in its
     * equippable slot, or the main hand item when it has none.
     */
    @Nullable
    private static class_1799 equippedCounterpart(class_1799 hovered) {
        var player = class_310.method_1551().field_1724;
        if (player == null) return null;
        // Items with this component are compared against that equipment slot; every other item is
        // compared against the main hand.
        class_10192 eq = hovered.method_57824(class_9334.field_54196);
        if (eq != null) return player.method_6118(eq.comp_3174());
        return player.method_6047();
    }

    @Nullable
    private static BGIData parse(class_1799 stack) {
        // Only a successful parse that has an ITEM_ID counts; anything else leaves that side null,
        // and the panel is skipped.
        return BGIParser.parse(stack) instanceof BGIParseResult.BGIParseSuccess<BGIData> s
                && s.getValue().getString(BGIField.ITEM_ID).isPresent() ? s.getValue() : null;
    }

    // ── extraction helpers ───────────────────────────────────────────────────

    /** Base value of every stat with a nonzero total on the data. */
    private static Map<String, Double> baseStats(BGIData data) {
        Map<String, Double> out = new LinkedHashMap<>();
        for (ItemTooltips.StatObs so : ItemTooltips.extractStats(data)) {
            // Stats whose total is zero are left out even if their base is not, and the map stores
            // the base, not the total.
            if (so.total() == 0)
                continue;
            out.put(so.def().name, so.base());
        }
        return out;
    }

    /**
     * Union of ability modifiers — "ABIL:abilityId:modifierName" → {left,
     * right} (NaN = absent on that side).
     */
    private static Map<String, double[]> abilityUnion(BGIData left, BGIData right) {
        Map<String, double[]> out = new LinkedHashMap<>();
        // Index 0 is always the hovered item and index 1 the target. If a modifier repeats on one
        // side, the later value overwrites the earlier one.
        collectAbilities(left, out, 0);
        collectAbilities(right, out, 1);
        return out;
    }

    private static void collectAbilities(BGIData data, Map<String, double[]> out, int side) {
        AbilityStreamObject aso = ItemTooltips.abilityInfoPublic(data);
        if (aso == null)
            return;
        for (AbilityStreamObject.Ability ab : aso.getAbilities()) {
            for (AbilityStreamObject.Modifier m : ab.modifiers()) {
                // New slots start as NaN on both sides, so a modifier found on only one item stays
                // NaN on the other.
                out.computeIfAbsent("ABIL:" + ab.id() + ":" + m.name(), k -> new double[] { Double.NaN, Double.NaN })[side] = m.value();
            }
        }
    }

    /** "ABIL:LEAP:movementSpeedMod" → "Leap movementSpeedMod". */
    private static String abilityLabel(String key) {
        // The limit of 3 keeps any ':' inside the modifier name in p[2].
        String[] p = key.split(":", 3);
        if (p.length < 3)
            return key;
        StringBuilder sb = new StringBuilder();
        // Words split on '_' or spaces are title-cased, e.g. "DOUBLE_JUMP" becomes "Double Jump".
        // Empty pieces from leading or repeated separators are skipped.
        for (String w : p[1].toLowerCase(Locale.ROOT).split("[_ ]+")) {
            if (w.isEmpty())
                continue;
            if (!sb.isEmpty())
                sb.append(' ');
            sb.append(Character.toUpperCase(w.charAt(0))).append(w.substring(1));
        }
        return sb + " " + p[2];
    }
}
