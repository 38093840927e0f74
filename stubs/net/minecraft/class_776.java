// Stand-in for Minecraft 1.21.3's net.minecraft.client.render.block.BlockRenderManager (intermediary class_776).
package net.minecraft;

public class class_776 {
    private final class_773 models = new class_773();

    public class_773 method_3351() { return models; }

    public void method_3355(class_2680 state, class_2338 pos, class_1920 world, class_4587 matrices, class_4588 consumer,
                            boolean cull, class_5819 random) {
        // Records the block rather than rendering its model.
        consumer.block(state, pos);
    }
}
