// Stand-in for Minecraft 1.21.3's net.minecraft.client.gui.hud.BossBarHud (intermediary class_337).
package net.minecraft;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class class_337 {
    final Map<UUID, class_345> field_2060 = new LinkedHashMap<>();

    /** Shows or updates the boss bar with that key (its name unless given; percent 0..1). */
    public void set(String key, String name, float percent) {
        field_2060.put(id(key), new class_345(id(key), class_2561.method_43470(name), percent));
    }

    public void remove(String key) { field_2060.remove(id(key)); }

    /** Each bar's name, centred, one row each from y 3 (the bars themselves are not drawn). */
    public void method_1796(class_332 ctx) {
        int y = 12;
        for (class_345 bar : field_2060.values()) {
            ctx.method_27534(class_310.method_1551().field_1772, bar.method_5414(), ctx.method_51421() / 2, y - 9, 0xFFFFFF);
            // Unlike the game, this stub never stops listing bars past a third of the screen
            // height.
            y += 19;
        }
    }

    private static UUID id(String name) { return UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)); }
}
