// Stand-in for Minecraft 1.21.3's net.minecraft.network.packet.c2s.play.ClickSlotC2SPacket (intermediary class_2813).
package net.minecraft;

public record class_2813(int syncId, int slot, int button, class_1713 action) implements class_2596<class_2547> {
    @Override public String toString() { return "click_slot " + syncId + " " + slot + " " + button + " " + (action == class_1713.field_7790 ? "PICKUP" : action); }
}
