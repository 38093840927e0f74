// Stand-in for Minecraft 1.21.3's net.minecraft.network.packet.c2s.play.ClientStatusC2SPacket (intermediary class_2799).
package net.minecraft;

public record class_2799(class_2800 mode) implements class_2596<class_2547> {
    @Override public String toString() { return mode == class_2800.field_12774 ? "respawn" : "request_stats"; }

    /** Mode: PERFORM_RESPAWN, REQUEST_STATS. */
    public enum class_2800 { field_12774, field_12775 }
}
