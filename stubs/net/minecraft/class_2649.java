// Stand-in for Minecraft 1.21.3's net.minecraft.network.packet.s2c.play.InventoryS2CPacket (intermediary class_2649).
package net.minecraft;

import java.util.List;

public final class class_2649 implements class_2596<class_634> {
    private final int syncId;
    private final List<class_1799> contents;

    /**
     * Unlike the game's packet, this carries no revision and no cursor stack.
     */
    public class_2649(int syncId, List<class_1799> contents) { this.syncId = syncId; this.contents = contents; }

    public int method_11440() { return syncId; }

    public List<class_1799> method_11441() { return contents; }

    @Override public void apply(class_634 l) { l.method_11153(this); }
}
