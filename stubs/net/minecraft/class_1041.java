// Stand-in for Minecraft 1.21.3's net.minecraft.client.util.Window (intermediary class_1041): 854x480, GUI scale auto (2).
package net.minecraft;

public class class_1041 {
    private final int width = 854, height = 480;
    private int scale;

    class_1041() { setScaleFactor(0); }

    /** The scale for a GUI scale option (0 = the largest that leaves at least 320x240). */
    void setScaleFactor(int option) {
        int i = 1;
        while (i != option && i < width && i < height && width / (i + 1) >= 320 && height / (i + 1) >= 240) i++;
        scale = i;
    }

    public int method_4480() { return width; }

    public int method_4507() { return height; }

    public int method_4489() { return width; }

    public int method_4506() { return height; }

    public double method_4495() { return scale; }

    public int method_4486() { return (width + scale - 1) / scale; }

    public int method_4502() { return (height + scale - 1) / scale; }

    /** No native window here. */
    public long method_4490() { return 0L; }
}
