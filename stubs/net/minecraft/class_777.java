// Stand-in for Minecraft 1.21.3's net.minecraft.client.render.model.BakedQuad (intermediary class_777):
// a face of a block model with its sprite and tint index (-1 = untinted).
package net.minecraft;

public record class_777(class_2350 method_3358, int method_3359, class_1058 method_35788) {
    public boolean method_3360() { return method_3359 != -1; }
}
