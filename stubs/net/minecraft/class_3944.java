// Stand-in for Minecraft 1.21.3's net.minecraft.network.packet.s2c.play.OpenScreenS2CPacket (intermediary class_3944).
package net.minecraft;

public final class class_3944 implements class_2596<class_634> {
    private final int syncId;
    private final class_3917 type;
    private final class_2561 name;

    public class_3944(int syncId, class_3917 type, class_2561 name) { this.syncId = syncId; this.type = type; this.name = name; }

    public int method_17592() { return syncId; }

    public class_3917 method_17593() { return type; }

    public class_2561 method_17594() { return name; }

    @Override public void apply(class_634 l) { l.method_17587(this); }
}
