// Stand-in for Minecraft 1.21.3's net.minecraft.item.consume.UseAction (intermediary class_1839): NONE, EAT, DRINK.
package net.minecraft;

public enum class_1839 {
    field_8952, field_8950, field_8946
}
