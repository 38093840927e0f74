// Stand-in for Minecraft 1.21.3's net.minecraft.client.session.Session (intermediary class_320).
package net.minecraft;

public record class_320(String method_1676) {
}
