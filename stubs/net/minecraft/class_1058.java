// Stand-in for Minecraft 1.21.3's net.minecraft.client.texture.Sprite (intermediary class_1058).
package net.minecraft;

public record class_1058(class_7764 method_45851) {
}
