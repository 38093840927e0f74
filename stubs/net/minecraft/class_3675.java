// Stand-in for Minecraft 1.21.3's net.minecraft.client.util.InputUtil (intermediary class_3675).
package net.minecraft;

public final class class_3675 {
    public static final class_306 field_16237 = new class_306(class_307.field_1668, -1);

    /** InputUtil.Type: KEYSYM, SCANCODE, MOUSE. */
    public enum class_307 { field_1668, field_1671, field_1672 }

    /** InputUtil.Key. */
    public record class_306(class_307 type, int code) {
        public int method_1444() { return code; }
    }
}
