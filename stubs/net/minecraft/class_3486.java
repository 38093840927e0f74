// Stand-in for Minecraft 1.21.3's net.minecraft.registry.tag.FluidTags (intermediary class_3486).
package net.minecraft;

public final class class_3486 {
    public static final class_6862<class_3610> field_15517 = new class_6862<>(class_2960.method_60654("water"));
    public static final class_6862<class_3610> field_15518 = new class_6862<>(class_2960.method_60654("lava"));
}
