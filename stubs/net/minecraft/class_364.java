// Stand-in for Minecraft 1.21.3's net.minecraft.client.gui.Element (intermediary class_364).
package net.minecraft;

public interface class_364 {
    default boolean method_25402(double x, double y, int button) { return false; }

    default boolean method_25406(double x, double y, int button) { return false; }

    default boolean method_25403(double x, double y, int button, double dx, double dy) { return false; }

    default boolean method_25401(double x, double y, double h, double v) { return false; }

    default boolean method_25404(int key, int scan, int mods) { return false; }

    default boolean method_16803(int key, int scan, int mods) { return false; }

    default boolean method_25400(char c, int mods) { return false; }

    /** Whether the point is over this element (Element.isMouseOver). */
    default boolean isMouseOver(double x, double y) { return false; }

    void method_25365(boolean focused);

    boolean method_25370();
}
