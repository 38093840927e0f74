// Stand-in for Minecraft 1.21.3's net.minecraft.block.MapColor (intermediary class_3620): a few of its colours.
package net.minecraft;

public final class class_3620 {
    public static final class_3620 field_16008 = new class_3620(0, 0);
    private static final class_3620 GRASS = new class_3620(1, 0x7FB238), SAND = new class_3620(2, 0xF7E9A3),
            LAVA = new class_3620(4, 0xFF0000), DIRT = new class_3620(10, 0x976D4D), STONE = new class_3620(11, 0x707070),
            WATER = new class_3620(12, 0x4040FF), WOOD = new class_3620(13, 0x8F7748);

    public final int field_16021;
    private final int color;

    private class_3620(int id, int color) { this.field_16021 = id; this.color = color; }

    /** The colour a block of that id shows on maps. */
    static class_3620 of(String path) {
        if (path.equals("air") || path.endsWith("_air") || path.contains("glass")) return field_16008;
        if (path.equals("grass_block")) return GRASS;
        if (path.equals("water")) return WATER;
        if (path.equals("lava")) return LAVA;
        if (path.equals("dirt")) return DIRT;
        if (path.contains("sand")) return SAND;
        if (path.contains("chest") || path.equals("barrel") || path.contains("planks") || path.contains("log")) return WOOD;
        return STONE;
    }

    /** ARGB of the colour at a brightness (0 for CLEAR). */
    public int method_15820(class_6594 b) {
        if (field_16021 == 0) return 0;
        int r = (color >> 16 & 0xFF) * b.f / 255, g = (color >> 8 & 0xFF) * b.f / 255, bl = (color & 0xFF) * b.f / 255;
        return 0xFF000000 | r << 16 | g << 8 | bl;
    }

    /** MapColor.Brightness: LOW, NORMAL, HIGH, LOWEST. */
    public enum class_6594 {
        field_34759(180), field_34760(220), field_34761(255), field_34762(135);

        final int f;

        class_6594(int f) { this.f = f; }
    }
}
