// Stand-in for Minecraft 1.21.3's net.minecraft.entity.projectile.FishingBobberEntity (intermediary class_1536).
package net.minecraft;

public class class_1536 extends class_1297 {
    public class_1536(class_1937 world) { super(class_7923.field_41177.getOrCreate(class_2960.method_60654("fishing_bobber")), world); }
}
