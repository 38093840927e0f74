// Stand-in for Minecraft 1.21.3's net.minecraft.util.Formatting (intermediary class_124): the colours the mod uses
// (dark green, dark aqua, dark red, gold, gray, dark gray, green, aqua, red, light purple, yellow, white).
package net.minecraft;

public enum class_124 {
    field_1077, field_1062, field_1079, field_1065, field_1080, field_1063,
    field_1060, field_1075, field_1061, field_1076, field_1054, field_1068
}
