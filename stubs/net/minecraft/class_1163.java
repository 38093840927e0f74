// Stand-in for Minecraft 1.21.3's net.minecraft.client.color.world.BiomeColors (intermediary class_1163).
package net.minecraft;

public final class class_1163 {
    public static final class_6539 field_5666 = (biome, x, z) -> biome.waterColor();
}
