// Stand-in for Minecraft 1.21.3's net.minecraft.screen.ScreenHandlerType (intermediary class_3917): the generic 9xN chests.
package net.minecraft;

public final class class_3917 {
    private static final class_3917[] GENERIC = new class_3917[7];
    public static final class_3917 field_17327 = generic(6);
    public final int rows;

    private class_3917(int rows) { this.rows = rows; }

    /** GENERIC_9X1 .. GENERIC_9X6. */
    public static synchronized class_3917 generic(int rows) {
        if (GENERIC[rows] == null) GENERIC[rows] = new class_3917(rows);
        return GENERIC[rows];
    }
}
