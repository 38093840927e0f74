// Stand-in for Minecraft 1.21.3's net.minecraft.component.DataComponentTypes (intermediary class_9334).
package net.minecraft;

/**
 * Each type here holds only its id; the game's types also carry codecs.
 */
public final class class_9334 {
    public static final class_9331<class_9279> field_49628 = new class_9331<>("minecraft:custom_data");
    public static final class_9331<Integer> field_50072 = new class_9331<>("minecraft:max_damage");
    public static final class_9331<Integer> field_49629 = new class_9331<>("minecraft:damage");
    public static final class_9331<class_2561> field_49631 = new class_9331<>("minecraft:custom_name");
    public static final class_9331<class_9290> field_49632 = new class_9331<>("minecraft:lore");
    public static final class_9331<class_9296> field_49617 = new class_9331<>("minecraft:profile");
    public static final class_9331<class_10192> field_54196 = new class_9331<>("minecraft:equippable");
}
