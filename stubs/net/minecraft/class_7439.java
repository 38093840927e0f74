// Stand-in for Minecraft 1.21.3's net.minecraft.network.packet.s2c.play.GameMessageS2CPacket (intermediary class_7439).
package net.minecraft;

public record class_7439(class_2561 comp_763, boolean comp_906) implements class_2596<class_634> {
    @Override public void apply(class_634 l) { l.method_43596(this); }
}
