// Stand-in for Minecraft 1.21.3's net.minecraft.client.gui.hud.ClientBossBar (intermediary class_345).
package net.minecraft;

import java.util.UUID;

/**
 * Drops the given UUID, which Minecraft's ClientBossBar keeps.
 */
public class class_345 {
    private final class_2561 name;
    private final float percent;

    public class_345(UUID uuid, class_2561 name, float percent) { this.name = name; this.percent = percent; }

    public class_2561 method_5414() { return name; }

    public float method_5412() { return percent; }
}
