// Stand-in for Minecraft 1.21.3's net.minecraft.item.Items (intermediary class_1802): the items the mod names.
package net.minecraft;

public final class class_1802 {
    public static final class_1792 field_8106 = class_7923.item("minecraft:chest");
    public static final class_1792 field_8477 = class_7923.item("minecraft:diamond");
    public static final class_1792 field_8575 = class_7923.item("minecraft:player_head");
}
