// Stand-in for Minecraft 1.21.3's net.minecraft.item.ItemStack (intermediary class_1799): an item, a count and components.
package net.minecraft;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class class_1799 {
    public static final class_1799 field_8037 = new class_1799(class_7923.item("minecraft:air"), 0);

    private final class_1792 item;
    private final int count;
    private final Map<class_9331<?>, Object> components = new LinkedHashMap<>();

    public class_1799(class_1935 item) { this(item, 1); }

    /** Armour carries its default equippable component (feet, legs, chest, head). */
    public class_1799(class_1935 item, int count) {
        this.item = item.method_8389();
        this.count = count;
        int i = List.of("_boots", "_leggings", "_chestplate", "_helmet").indexOf(id().replaceAll(".*(_[a-z]+)$", "$1"));
        // Only ids ending in _boots, _leggings, _chestplate or _helmet get an equippable component
        // here; in the game it comes from the item's default components.
        if (i >= 0) components.put(class_9334.field_54196, new class_10192(class_1304.values()[i + 2]));
    }

    public class_1792 method_7909() { return item; }

    /** The item's registry id, e.g. minecraft:diamond_sword. */
    public String id() { return class_7923.field_41178.method_10221(item).toString(); }

    public int method_7947() { return count; }

    public boolean method_7960() { return this == field_8037 || count <= 0 || id().equals("minecraft:air"); }

    public boolean method_31574(class_1792 i) { return item == i; }

    @SuppressWarnings("unchecked")
    public <T> T method_57824(class_9331<? extends T> type) { return (T) components.get(type); }

    @SuppressWarnings("unchecked")
    public <T> T method_57825(class_9331<? extends T> type, T fallback) { return components.containsKey(type) ? (T) components.get(type) : fallback; }

    @SuppressWarnings("unchecked")
    public <T> T method_57379(class_9331<? super T> type, T value) { return (T) components.put(type, value); }

    public class_2561 method_7964() {
        class_2561 custom = method_57824(class_9334.field_49631);
        return custom != null ? custom : item.getName();
    }

    public class_1799 method_7972() {
        if (method_7960()) return field_8037;
        class_1799 c = new class_1799(item, count);
        c.components.putAll(components);
        return c;
    }

    public static boolean method_7973(class_1799 a, class_1799 b) {
        return a == b || (a.item == b.item && a.count == b.count && a.components.equals(b.components));
    }

    /**
     * With no max-damage component set this gives 0; a game stack reads the item's default
     * durability.
     */
    public int method_7936() { return method_57825(class_9334.field_50072, 0); }

    public int method_7919() { return method_57825(class_9334.field_49629, 0); }

    public boolean method_7963() { return method_7936() > 0; }

    public boolean method_7986() { return method_7963() && method_7919() > 0; }

    /** Green at full durability through to red. */
    public int method_31580() {
        float f = Math.max(0f, (method_7936() - method_7919()) / (float) method_7936());
        return java.awt.Color.HSBtoRGB(f / 3f, 1f, 1f) & 0xFFFFFF;
    }

    public class_1839 method_7976() { return item.useAction; }

    /** The tooltip lines: the name, then the lore. */
    public List<class_2561> method_7950(class_1792.class_9635 context, class_1657 player, class_1836 type) {
        // Only name and lore are listed; the game adds lines such as enchantments.
        List<class_2561> lines = new ArrayList<>();
        lines.add(method_7964());
        class_9290 lore = method_57824(class_9334.field_49632);
        if (lore != null) lines.addAll(lore.comp_2400());
        return lines;
    }
}
