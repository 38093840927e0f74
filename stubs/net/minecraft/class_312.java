// Stand-in for Minecraft 1.21.3's net.minecraft.client.Mouse (intermediary class_312): the pointer in window pixels.
package net.minecraft;

public class class_312 {
    public double x, y;

    public double method_1603() { return x; }

    public double method_1604() { return y; }
}
