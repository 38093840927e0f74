// Stand-in for Minecraft 1.21.3's net.minecraft.util.ActionResult (intermediary class_1269).
package net.minecraft;

public enum class_1269 {
    PASS
}
