// Stand-in for Minecraft 1.21.3's net.minecraft.network.listener.PacketListener (intermediary class_2547).
package net.minecraft;

public interface class_2547 {
}
