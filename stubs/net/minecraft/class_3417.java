// Stand-in for Minecraft 1.21.3's net.minecraft.sound.SoundEvents (intermediary class_3417): the sounds the mod names.
package net.minecraft;

public final class class_3417 {
    public static final class_3414 field_14627 = class_3414.method_47908(class_2960.method_60654("entity.experience_orb.pickup"));
}
