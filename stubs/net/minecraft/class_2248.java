// Stand-in for Minecraft 1.21.3's net.minecraft.block.Block (intermediary class_2248).
package net.minecraft;

public class class_2248 {
    final class_3620 mapColor;
    final class_3610 fluid;
    final boolean air;
    private final String path;
    private final class_2680 defaultState;

    class_2248(String path) {
        this.path = path;
        this.air = path.equals("air") || path.endsWith("_air");
        this.mapColor = class_3620.of(path);
        this.fluid = new class_3610(path.equals("water") || path.equals("lava") ? path : "empty");
        this.defaultState = new class_2680(this, java.util.Map.of());
    }

    public class_2680 getDefaultState() { return defaultState; }

    /**
     * Gives a literal name, unlike Minecraft, which returns a translatable text.
     */
    public class_5250 method_9518() { return class_2561.method_43470(class_7923.words(path)); }
}
