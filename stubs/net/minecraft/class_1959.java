// Stand-in for Minecraft 1.21.3's net.minecraft.world.biome.Biome (intermediary class_1959).
package net.minecraft;

public record class_1959(int waterColor) {
}
