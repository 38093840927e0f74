// Stand-in for Minecraft 1.21.3's net.minecraft.client.gui.hud.BossBarHud (intermediary class_337).
package net.minecraft;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class class_337 {
    final Map<UUID, class_345> field_2060 = new LinkedHashMap<>();

    /** Shows or updates the boss bar of that name (percent 0..1). */
    public void set(String name, float percent) {
        field_2060.put(id(name), new class_345(id(name), class_2561.method_43470(name), percent));
    }

    public void remove(String name) { field_2060.remove(id(name)); }

    private static UUID id(String name) { return UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)); }
}
