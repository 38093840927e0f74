// Stand-in for Minecraft 1.21.3's net.minecraft.client.render.Camera (intermediary class_4184): the player's eyes.
package net.minecraft;

public class class_4184 {
    private class_1297 e() { return class_310.method_1551().field_1724; }

    public class_243 method_19326() { return e().method_33571(); }

    public float method_19329() { return e().pitch; }

    public float method_19330() { return e().yaw; }
}
