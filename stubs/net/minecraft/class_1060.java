// Stand-in for Minecraft 1.21.3's net.minecraft.client.texture.TextureManager (intermediary class_1060).
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public class class_1060 {
    private final Map<class_2960, class_1044> textures = new HashMap<>();

    public void method_4616(class_2960 id, class_1044 tex) {
        class_1044 old = textures.put(id, tex);
        if (old != null && old != tex) old.close();
    }

    public void method_4615(class_2960 id) {
        class_1044 old = textures.remove(id);
        if (old != null) old.close();
    }
}
