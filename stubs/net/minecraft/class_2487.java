// Stand-in for Minecraft 1.21.3's net.minecraft.nbt.NbtCompound (intermediary class_2487): byte arrays.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

public final class class_2487 {
    private final Map<String, Object> values = new LinkedHashMap<>();

    public void method_10570(String key, byte[] value) { values.put(key, value.clone()); }

    public byte[] method_10547(String key) { return values.get(key) instanceof byte[] b ? b.clone() : new byte[0]; }

    /** Whether the key holds a value of the NBT type (7 = byte array). */
    public boolean method_10573(String key, int type) { return type == 7 && values.get(key) instanceof byte[]; }

    public class_2487 method_10553() {
        class_2487 c = new class_2487();
        c.values.putAll(values);
        return c;
    }
}
