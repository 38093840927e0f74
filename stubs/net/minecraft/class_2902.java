// Stand-in for Minecraft 1.21.3's net.minecraft.world.Heightmap (intermediary class_2902).
package net.minecraft;

public final class class_2902 {
    /** Heightmap.Type: WORLD_SURFACE (one above the highest non-air block). */
    public enum class_2903 { field_13202 }
}
