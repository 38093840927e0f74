// Stand-in for Minecraft 1.21.3's net.minecraft.network.packet.c2s.play.CloseHandledScreenC2SPacket (intermediary class_2815).
package net.minecraft;

public record class_2815(int syncId) implements class_2596<class_2547> {
    @Override public String toString() { return "close_container " + syncId; }
}
