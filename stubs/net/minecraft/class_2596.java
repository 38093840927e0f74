// Stand-in for Minecraft 1.21.3's net.minecraft.network.packet.Packet (intermediary class_2596).
// Packets from the server are applied to the client's network handler; packets to it print as "[packet] <toString>".
package net.minecraft;

public interface class_2596<T extends class_2547> {
    /**
     * Does nothing by default in this stub, unlike the game, where every packet must implement
     * apply.
     */
    default void apply(T listener) {}
}
