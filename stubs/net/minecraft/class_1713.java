// Stand-in for Minecraft 1.21.3's net.minecraft.screen.slot.SlotActionType (intermediary class_1713).
package net.minecraft;

public enum class_1713 {
    field_7790
}
