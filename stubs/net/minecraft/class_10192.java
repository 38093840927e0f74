// Stand-in for Minecraft 1.21.3's net.minecraft.component.type.EquippableComponent (intermediary class_10192).
package net.minecraft;

public record class_10192(class_1304 comp_3174) {
}
