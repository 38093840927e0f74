// Stand-in for Minecraft 1.21.3's net.minecraft.entity.player.HungerManager (intermediary class_1702).
package net.minecraft;

public class class_1702 {
    public float saturation = 5f;

    public float method_7589() { return saturation; }
}
