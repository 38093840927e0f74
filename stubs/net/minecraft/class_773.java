// Stand-in for Minecraft 1.21.3's net.minecraft.client.render.block.BlockModels (intermediary class_773):
// no block textures are loaded here, so every model has no quads.
package net.minecraft;

import java.util.List;

public class class_773 {
    public class_1087 method_3335(class_2680 state) { return (s, face, random) -> List.of(); }
}
