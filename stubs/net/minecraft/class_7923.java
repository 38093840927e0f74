// Stand-in for Minecraft 1.21.3's net.minecraft.registry.Registries (intermediary class_7923).
// Entries are made on first use of their id, so any "minecraft:foo" is a block, an item and an entity type.
package net.minecraft;

public final class class_7923 {
    public static final class_7922<class_2248> field_41175 = new class_7922<>("minecraft:air",
            id -> id.method_12832().equals("barrel") ? new class_3708() : new class_2248(id.method_12832()));
    public static final class_7922<class_1792> field_41178 = new class_7922<>("minecraft:air",
            id -> id.method_12832().equals("fishing_rod") ? new class_1787() : new class_1792());
    public static final class_7922<class_1299> field_41177 = new class_7922<>("minecraft:pig", id -> new class_1299());

    /**
     * An unknown id gets a new entry here; Minecraft returns the default, air.
     */
    public static class_2248 block(String id) { return field_41175.getOrCreate(class_2960.method_60654(id)); }

    public static class_1792 item(String id) { return field_41178.getOrCreate(class_2960.method_60654(id)); }

    /** "diamond_sword" -> "Diamond Sword": the English name, as the vanilla language file would give it. */
    static String words(String path) {
        StringBuilder sb = new StringBuilder();
        for (String w : path.split("_")) {
            if (w.isEmpty()) continue;
            if (sb.length() > 0) sb.append(' ');
            sb.append(Character.toUpperCase(w.charAt(0))).append(w.substring(1));
        }
        return sb.toString();
    }
}
