// Stand-in for Minecraft 1.21.3's net.minecraft.client.color.block.BlockColors (intermediary class_324): no tints registered.
package net.minecraft;

public class class_324 {
    public int method_1697(class_2680 state, class_1920 world, class_2338 pos, int tintIndex) { return -1; }
}
