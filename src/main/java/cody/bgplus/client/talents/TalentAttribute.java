package cody.bgplus.client.talents;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_9290;
import net.minecraft.class_9334;

import org.jetbrains.annotations.Nullable;

/**
 * One attribute item of the server's Talents menu, read from its lore:
 * <pre>
 *   Points Spent: 3/10
 *   +0.5% Critical Strike Chance (+1.5%)     (one line per buff, see {@link TalentModifier})
 *   Click to level up for 1 attribute point.
 *   Available Points: 12
 * </pre>
 * The item's name is the attribute's name; its category is that of its first buff.
 */
@Environment(EnvType.CLIENT)
public class TalentAttribute {

    /** Groups of the attribute list, in display order. */
    @Environment(EnvType.CLIENT)
    public enum Category {
        OFFENSE("Offense"), DEFENSE("Defense"), PROFESSION("Profession"), OTHER("Other");

        public final String title;

        Category(String t) {
            this.title = t;
        }
    }

    private static final Pattern SPENT = Pattern.compile("Points Spent: (\\d+) ?/ ?(\\d+)");
    private static final Pattern COST = Pattern.compile("level up for (\\d+) attribute points?");
    private static final Pattern AVAILABLE = Pattern.compile("Available Points: (\\d+)");

    public String name;
    public int spent;
    public int max;
    /** Points one level costs. */
    public int cost = 1;
    public int slot;
    public class_1799 stack;
    public Category category = Category.OTHER;
    /** What one level gives. */
    public final List<TalentModifier> buffs = new ArrayList<>();

    private static List<String> lore(class_1799 stack) {
        List<String> out = new ArrayList<>();
        class_9290 lore = stack.method_57824(class_9334.field_49632);
        if (lore != null) {
            for (class_2561 line : lore.comp_2400()) out.add(line.getString().replaceAll("§.", "").trim());
        }
        return out;
    }

    /** The attribute shown by this item, or null when the item is not one. */
    @Nullable
    public static TalentAttribute fromItem(class_1799 stack, int slot) {
        TalentAttribute a = null;
        List<String> lines = lore(stack);
        for (String line : lines) {
            Matcher m = SPENT.matcher(line);
            if (m.find()) {
                a = new TalentAttribute();
                a.spent = Integer.parseInt(m.group(1));
                a.max = Integer.parseInt(m.group(2));
                break;
            }
        }
        if (a == null) return null;
        a.name = stack.method_7964().getString().trim();
        a.slot = slot;
        a.stack = stack;
        for (String line : lines) {
            Matcher c = COST.matcher(line);
            if (c.find()) a.cost = Math.max(1, Integer.parseInt(c.group(1)));
            TalentModifier mod = TalentModifier.fromLore(line);
            if (mod != null) a.buffs.add(mod);
        }
        if (!a.buffs.isEmpty()) a.category = Category.valueOf(a.buffs.get(0).category().name());
        return a;
    }

    /** The "Available Points" readout in the item's lore, or -1. */
    public static int availablePointsFrom(class_1799 stack) {
        for (String line : lore(stack)) {
            Matcher m = AVAILABLE.matcher(line);
            if (m.find()) return Integer.parseInt(m.group(1));
        }
        return -1;
    }
}
