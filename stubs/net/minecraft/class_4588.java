// Stand-in for Minecraft 1.21.3's net.minecraft.client.render.VertexConsumer (intermediary class_4588):
// receives the blocks rendered into it.
package net.minecraft;

public interface class_4588 {
    void block(class_2680 state, class_2338 pos);
}
