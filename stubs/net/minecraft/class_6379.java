// Stand-in for Minecraft 1.21.3's net.minecraft.client.gui.Selectable (intermediary class_6379): a marker here.
package net.minecraft;

public interface class_6379 {
}
