// Stand-in for Minecraft 1.21.3's net.minecraft.client.render.RenderTickCounter (intermediary class_9779).
package net.minecraft;

public interface class_9779 {
}
