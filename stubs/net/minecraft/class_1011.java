// Stand-in for Minecraft 1.21.3's net.minecraft.client.texture.NativeImage (intermediary class_1011): ARGB pixels.
package net.minecraft;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.imageio.ImageIO;

public class class_1011 implements AutoCloseable {
    private final int width, height;
    private int[] pixels;

    private class_1011(int width, int height) {
        this.width = width; this.height = height; this.pixels = new int[width * height];
    }

    public static class_1011 method_4309(InputStream in) throws IOException {
        BufferedImage img = ImageIO.read(in);
        if (img == null) throw new IOException("Bad image");
        class_1011 n = new class_1011(img.getWidth(), img.getHeight());
        img.getRGB(0, 0, n.width, n.height, n.pixels, 0, n.width);
        return n;
    }

    public static class_1011 method_49277(byte[] bytes) throws IOException { return method_4309(new ByteArrayInputStream(bytes)); }

    public int method_4307() { return width; }

    public int method_4323() { return height; }

    /**
     * No bounds check: an x past the row end reads the next row, unlike NativeImage, which throws
     * for outside coordinates.
     */
    public int method_61940(int x, int y) { return pixels[y * width + x]; }

    public void method_61941(int x, int y, int argb) { pixels[y * width + x] = argb; }

    @Override public void close() { pixels = new int[0]; }
}
