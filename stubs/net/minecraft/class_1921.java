// Stand-in for Minecraft 1.21.3's net.minecraft.client.render.RenderLayer (intermediary class_1921).
package net.minecraft;

public record class_1921(String name, class_2960 texture) {
    public static class_1921 method_62277(class_2960 texture) { return new class_1921("gui_textured", texture); }
}
