/*
 * Loads stat definitions from a bundled JSON resource into a name-keyed map, then turns raw stat
 * values into tooltip text. The load method has to run before defs or get return anything. Every
 * formatter first passes values through convert, so scaled stats are shown, ranged and rounded in
 * display units. The percentage method places a roll inside its known range, and colorFor,
 * percentText, barLine and verdictLine turn that fraction into colored text.
 */
package cody.bgplus.client.tooltips;

import cody.bgplus.BlockgamePlus;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_124;
import net.minecraft.class_2561;

import org.jetbrains.annotations.Nullable;

/**
 * Tooltip stat registry. The bundled stats.json is the stat definition layer:
 * names, display names and value types. Min/max ranges live in
 * {@link TooltipItemDB}.
 */
@Environment(EnvType.CLIENT)
public final class TooltipStats {
    private TooltipStats() {
    }

    @Environment(EnvType.CLIENT)
    public static final class Def {
        public String name; // stat name
        public String statNameRaw; // raw display name, used in stat lines
        public String statName; // display name
        public String valueType; // PERCENTAGE gets a "%" suffix
    }

    /**
     * Insertion-ordered, so iterating defs() follows the order of the JSON file. Each load clears
     * it first; if parsing fails partway, only the entries put before the failure remain.
     */
    private static final Map<String, Def> DEFS = new LinkedHashMap<>();

    public static void load() {
        DEFS.clear();
        try (InputStream in = TooltipStats.class.getResourceAsStream("/assets/bgplus/tooltips/stats.json")) {
            if (in == null) {
                BlockgamePlus.LOGGER.warn("[Blockgame+] Bundled tooltip stats.json missing");
                return;
            }
            List<Def> list = new Gson().fromJson(
                    new InputStreamReader(in, StandardCharsets.UTF_8), new TypeToken<List<Def>>() {
                    }.getType());
            for (Def d : list) {
                // UNKNOWN entries are skipped
                if (d == null || d.name == null || "UNKNOWN".equals(d.name))
                    continue;
                // A repeated name replaces the earlier definition but keeps the earlier entry's
                // position in the map.
                DEFS.put(d.name, d);
            }
            BlockgamePlus.LOGGER.info("[Blockgame+] Loaded {} tooltip stat definitions", DEFS.size());
        } catch (Exception e) {
            BlockgamePlus.LOGGER.warn("[Blockgame+] Failed to load tooltip stats: {}", e.getMessage());
        }
    }

    /**
     * Returns the live map rather than a copy, so callers see the contents of the most recent
     * load.
     */
    public static Map<String, Def> defs() {
        return DEFS;
    }

    @Nullable
    public static Def get(String name) {
        return DEFS.get(name);
    }

    /** Display scaling: movement speed is shown x1000, knockback resistance x100. */
    public static double convert(String statName, double v) {
        // The constant is on the left of equals, so a null stat name just falls through and the
        // value is returned unscaled.
        if ("MOVEMENT_SPEED".equals(statName))
            return v * 1000;
        if ("KNOCKBACK_RESISTANCE".equals(statName))
            return v * 100;
        return v;
    }

    /** Converted value -> display string ("+13.00%", "+0.85"). */
    public static String fmtValue(Def def, double converted) {
        String s = String.format(Locale.ROOT, "%.2f", converted);
        // Only non-negative values get a sign added; format already writes the minus, so -1.5
        // becomes "-1.50".
        if (converted >= 0)
            s = "+" + s;
        if ("PERCENTAGE".equals(def.valueType))
            s += "%";
        return s;
    }

    /** Classic per-stat tooltip line: "  Strength: +13.00%". */
    public static class_2561 statLine(Def def, double rawValue) {
        double v = convert(def.name, rawValue);
        // The color is picked from the converted value's sign, with zero getting its own neutral
        // color.
        class_124 color = v < 0 ? class_124.field_1079 : v > 0 ? class_124.field_1077 : class_124.field_1080;
        return class_2561.method_43470("  " + def.statNameRaw + ": ")
                .method_27692(class_124.field_1080)
                .method_10852(class_2561.method_43470(fmtValue(def, v)).method_27692(color))
                .method_27694(s -> s.method_10978(false));
    }

    /**
     * Position of a roll inside its known range, 0..1 (values outside the range
     * are possible). Ranges with both bounds negative flip, so 1 is always "best".
     */
    public static double percentage(String statName, double rawValue, double min, double max) {
        // Equal raw bounds mean there is nothing to place the roll between, so it counts as a full
        // roll and no division happens.
        if (min == max)
            return 1d;
        // All three values are rounded to two decimals in display units, matching what the tooltip
        // prints.
        double cur = Math.round(convert(statName, rawValue) * 100d) / 100d;
        double lo = Math.round(convert(statName, min) * 100d) / 100d;
        double hi = Math.round(convert(statName, max) * 100d) / 100d;
        // Catches bounds that only collapse after rounding, for example MOVEMENT_SPEED bounds 0.1
        // and 0.100004, which both become 100.0.
        if (hi == lo)
            return 1d;
        // Example: cur 1.5 with lo 1.2 and hi 2.0 gives 0.375. For lo -4, hi -2 and cur -3.5, p is
        // 0.25 and the flip returns 0.75.
        double p = (cur - lo) / (hi - lo);
        // both bounds negative - more negative is better
        return lo < 0 && hi < 0 ? 1d - p : p;
    }

    public static class_124 colorFor(double percentage) {
        // Below 0 falls into the lowest band, exactly 1 gets its own color, and anything above 1
        // (a roll outside the known range) gets a further distinct color.
        return percentage < 0.25d ? class_124.field_1061
                : percentage < 0.5d ? class_124.field_1065
                        : percentage < 0.75d ? class_124.field_1054
                                : percentage < 1d ? class_124.field_1075
                                        : percentage <= 1d ? class_124.field_1076 : class_124.field_1062;
    }

    /** "[37%]" colored by roll quality. */
    public static class_2561 percentText(double percentage) {
        // The cast truncates, so 0.379 shows "37%"; values above 1 print past 100%.
        return class_2561.method_43470("[").method_27692(class_124.field_1063)
                .method_10852(class_2561.method_43470((int) (percentage * 100) + "%").method_27692(colorFor(percentage)))
                .method_10852(class_2561.method_43470("]")).method_27692(class_124.field_1063);
    }

    /** "  ▰▰▰▱▱▱▱▱▱▱ 30%" - 10-cell roll-quality bar. */
    public static class_2561 barLine(double percentage) {
        // Clamping only affects the cell count; for example 0.34 fills 3 cells. The color and the
        // printed percent still use the unclamped value.
        int filled = (int) Math.round(Math.max(0d, Math.min(1d, percentage)) * 10d);
        class_124 color = colorFor(percentage);
        return class_2561.method_43470("  ")
                .method_10852(class_2561.method_43470("▰".repeat(filled)).method_27692(color))
                .method_10852(class_2561.method_43470("▱".repeat(10 - filled)).method_27692(class_124.field_1063))
                .method_10852(class_2561.method_43470(" " + (int) (percentage * 100) + "%").method_27692(color));
    }

    /** " ◆ Roll 30% - Fair". */
    public static class_2561 verdictLine(double percentage) {
        // Same bands as colorFor up to 0.75, then split further. A value of 0.995 reads "Perfect",
        // and only values above 1 read "Beyond known".
        String grade = percentage < 0.25d ? "Poor" : percentage < 0.5d ? "Fair"
                : percentage < 0.75d ? "Good" : percentage < 0.9d ? "Great"
                        : percentage < 0.99d ? "Excellent" : percentage <= 1d ? "Perfect" : "Beyond known";
        return class_2561.method_43470(" ◆ Roll " + (int) (percentage * 100) + "% - " + grade)
                .method_27692(colorFor(percentage));
    }

    /** "[1.20 - 2.00]" - green known min-max range line. */
    public static class_2561 rangeText(Def def, double rawMin, double rawMax) {
        double lo = convert(def.name, rawMin);
        double hi = convert(def.name, rawMax);
        // Bounds that are equal after conversion print once instead of as "x - x".
        String body = lo == hi ? fmtRange(def, lo) : fmtRange(def, lo) + " - " + fmtRange(def, hi);
        return class_2561.method_43470("[").method_27692(class_124.field_1063)
                .method_10852(class_2561.method_43470(body).method_27692(class_124.field_1060))
                .method_10852(class_2561.method_43470("]")).method_27692(class_124.field_1063);
    }

    /**
     * Unlike fmtValue this adds no plus sign, so a positive bound prints as "1.20" and a negative
     * one keeps its minus.
     */
    private static String fmtRange(Def def, double v) {
        String s = String.format(Locale.ROOT, "%.2f", v);
        if ("PERCENTAGE".equals(def.valueType))
            s += "%";
        return s;
    }
}
