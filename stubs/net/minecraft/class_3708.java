// Stand-in for Minecraft 1.21.3's net.minecraft.block.BarrelBlock (intermediary class_3708).
package net.minecraft;

/**
 * Has no facing property, unlike Minecraft's barrel.
 */
public class class_3708 extends class_2248 {
    public static final class_2746 field_18006 = new class_2746("open");
    private final class_2680 closed = super.getDefaultState().method_11657(field_18006, false);

    class_3708() { super("barrel"); }

    @Override public class_2680 getDefaultState() { return closed; }
}
