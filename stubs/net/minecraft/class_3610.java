// Stand-in for Minecraft 1.21.3's net.minecraft.fluid.FluidState (intermediary class_3610).
package net.minecraft;

public record class_3610(String fluid) {
    public boolean method_15769() { return fluid.equals("empty"); }

    public boolean method_15767(class_6862<?> tag) { return tag.id().method_12832().equals(fluid); }
}
