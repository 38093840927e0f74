// Stand-in for Minecraft 1.21.3's net.minecraft.client.option.GameOptions (intermediary class_315).
package net.minecraft;

public class class_315 {
    public final class_304 field_1886 = new class_304("key.attack", class_3675.class_307.field_1672, 0, "key.categories.gameplay");
    public final class_304 field_1904 = new class_304("key.use", class_3675.class_307.field_1672, 1, "key.categories.gameplay");
    public final class_304 field_1890 = new class_304("key.chat", class_3675.class_307.field_1668, 84, "key.categories.multiplayer");
    public final class_304 field_1832 = new class_304("key.sneak", class_3675.class_307.field_1668, 340, "key.categories.movement");
    public final class_7172<Integer> field_1868 = new class_7172<>(0);
    public int viewDistance = 12;

    /**
     * Returns it unclamped; Minecraft also caps it at the server's view distance.
     */
    public int method_38521() { return viewDistance; }
}
