/*
 * Parses one item lore line of the shape sign and number, optional percent sign, a name, then a
 * parenthesised second number, into a record of the name, the leading value, whether that value
 * was a percentage, and a category looked up from the exact name. fromLore returns null for null,
 * empty or non-matching text, so callers must check the result. fmt turns a value back into
 * display text with at most two decimals.
 */
package cody.bgplus.client.talents;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.jetbrains.annotations.Nullable;

/**
 * One modifier parsed from an item's lore line, grouped by a simple category.
 */
@Environment(EnvType.CLIENT)
public record TalentModifier(String name, double value, boolean relative, Category category) {

    @Environment(EnvType.CLIENT)
    public enum Category {
        OFFENSE("Offense"), DEFENSE("Defense"), PROFESSION("Profession"), OTHER("Other");

        public final String title;

        Category(String t) {
            this.title = t;
        }
    }

    // lore shape: "... +12% Critical Strike Chance (+5%) ..."
    private static final Pattern LORE_PATTERN =
            Pattern.compile(".*([+-][0-9.]+)(%?) (.+) \\(([+-]?[0-9.]+)(%?)\\).*");

    @Nullable
    public static TalentModifier fromLore(String lore) {
        if (lore == null || lore.isEmpty()) {
            return null;
        }
        // For "+12% Critical Strike Chance (+5%)" the groups give value 12.0, relative true and
        // the name "Critical Strike Chance"; the parenthesised number in groups 4 and 5 must be
        // present for a match but is never read.
        Matcher m = LORE_PATTERN.matcher(lore);
        if (!m.matches()) {
            return null;
        }
        String name = m.group(3);
        // The character class admits runs such as "1.2.3" or ".", which pass the pattern but make
        // parseDouble throw NumberFormatException, and nothing here catches it.
        double value = Double.parseDouble(m.group(1));
        boolean relative = "%".equals(m.group(2));
        return new TalentModifier(name, value, relative, categoryOf(name));
    }

    private static Category categoryOf(String name) {
        // Matching is exact and case-sensitive, so a name with different casing or extra text
        // falls to OTHER.
        return switch (name) {
            case "Critical Strike Chance", "Critical Strike Power", "All Damage",
                    "Weapon Damage", "Magic Damage", "Projectile Damage", "Thaumaturgy Power",
                    "Backstab Damage", "PVE Damage", "PVP Damage", "AOE Size Amplifier",
                    "Cooldown Reduction", "Movement Speed", "Threat" -> Category.OFFENSE;
            case "Max Health", "Health Regeneration", "Healing Received", "Defense",
                    "Block Rating", "Block Power", "Block Cooldown Reduction",
                    "Knockback Resistance", "Damage Reduction", "PVE Damage Reduction",
                    "PVP Damage Reduction" -> Category.DEFENSE;
            case "Mining Skill", "Logging Skill", "Archaeology Skill", "Fishing Skill",
                    "Herbalism Skill", "Hunting Skill" -> Category.PROFESSION;
            default -> Category.OTHER;
        };
    }

    public static String fmt(double v, boolean relative) {
        // Locale.ROOT keeps the decimal separator a dot, which the trimming below depends on.
        String s = String.format(Locale.ROOT, "%.2f", v);
        if (s.contains(".")) {
            // Only zeros after the last digit are stripped and they stop at the dot: 12.50 becomes
            // "12.5", 100.00 becomes "100." and then "100".
            s = s.replaceAll("0*$", "");
            if (s.endsWith(".")) {
                s = s.substring(0, s.length() - 1);
            }
        }
        // Only positive values gain a "+"; negatives keep their own minus and zero stays unsigned,
        // so fmt(3, true) gives "+3%" and fmt(-1.25, false) gives "-1.25".
        if (v > 0) {
            s = "+" + s;
        }
        return relative ? s + "%" : s;
    }

}
