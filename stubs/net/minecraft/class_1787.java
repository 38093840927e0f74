// Stand-in for Minecraft 1.21.3's net.minecraft.item.FishingRodItem (intermediary class_1787).
package net.minecraft;

public class class_1787 extends class_1792 {
}
