package cody.bgplus.client;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1799;

/**
 * Running item cooldowns, fed by the server's "[CD]  4.8s  Cooldown Remaining" chat line
 * (ChatInterceptMixin). Keyed by item name; a new line for the same item restarts it.
 * Read by the cooldown widget and by the spell cycler's "respect cooldown" mode.
 */
@Environment(EnvType.CLIENT)
public final class CooldownTracker {

    private CooldownTracker() {}

    /** One running cooldown: the item, its display name and when it ends (epoch ms). */
    @Environment(EnvType.CLIENT)
    public record Entry(class_1799 stack, String name, long endMs) {
        public float remainingSecs(long nowMs) { return Math.max(0L, endMs - nowMs) / 1000f; }
    }

    /** Name -> cooldown, oldest first. Client thread only. */
    private static final Map<String, Entry> ACTIVE = new LinkedHashMap<>();

    /** Starts (or restarts) the cooldown of {@code stack}; an empty stack counts as "Cooldown". */
    public static void set(class_1799 stack, float secs) {
        String name = nameOf(stack);
        ACTIVE.remove(name);
        ACTIVE.put(name, new Entry(stack == null ? class_1799.field_8037 : stack, name,
                System.currentTimeMillis() + (long) (secs * 1000f)));
    }

    /** True while any cooldown is still running. */
    public static boolean hasActive() {
        return !active().isEmpty();
    }

    /** The running cooldowns, oldest first; finished ones are dropped. */
    public static List<Entry> active() {
        long now = System.currentTimeMillis();
        ACTIVE.values().removeIf(e -> e.endMs() <= now);
        return new ArrayList<>(ACTIVE.values());
    }

    /** Seconds left on this item's cooldown, 0 when it is ready. */
    public static float remaining(class_1799 stack) {
        Entry e = ACTIVE.get(nameOf(stack));
        return e == null ? 0f : e.remainingSecs(System.currentTimeMillis());
    }

    private static String nameOf(class_1799 stack) {
        return stack == null || stack.method_7960() ? "Cooldown" : stack.method_7964().getString();
    }
}
