// Stand-in for Minecraft 1.21.3's net.minecraft.entity.LivingEntity (intermediary class_1309).
package net.minecraft;

public abstract class class_1309 extends class_1297 {
    public float health = 20f;

    protected class_1309(class_1299 type, class_1937 world) { super(type, world); }

    public float method_6032() { return health; }

    /**
     * Fixed at 20, not the max-health attribute.
     */
    public final float method_6063() { return 20f; }

    public boolean method_29504() { return health <= 0; }
}
