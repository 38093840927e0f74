package cody.bgplus.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.minecraft.class_465;

/**
 * Holds off background GUI-scraping commands while a container GUI is open,
 * so their response GUI can't replace one the player is using.
 *
 * <p>While any container is open, and for a short {@link #BUFFER_MS} buffer
 * after it closes, {@link #canSendBackgroundCommand()} returns false.
 *
 * <p>Detection combines the current screen ({@code HandledScreen}) with the
 * player's open {@code ScreenHandler} being a real container (not the inventory).
 * Periodic {@link #note(class_310)} calls keep the timestamp fresh.
 */
@Environment(EnvType.CLIENT)
public final class ContainerGuard {
    private ContainerGuard() {}

    /** Time after the last container was seen open during which background commands hold off. */
    public static final long BUFFER_MS = 2000L;

    /** System.currentTimeMillis() of the last time a container was seen open; 0 = none. */
    private static volatile long lastContainerOpenMs = 0;

    /** Refresh the container-open timestamp if a container is open. */
    public static void note(class_310 mc) {
        boolean screenOpen = mc.field_1755 instanceof class_465;
        // Either condition alone refreshes the stamp.
        boolean containerOpen = mc.field_1724 != null
                && mc.field_1724.field_7512 != mc.field_1724.field_7498; // handler is a container, not inventory
        // Only note() advances the stamp. If calls stop while a container is open, the hold-off
        // still ends BUFFER_MS after the last call.
        if (screenOpen || containerOpen) lastContainerOpenMs = System.currentTimeMillis();
    }

    /** True if it's safe to fire a background (GUI-scraping) command now. */
    public static boolean canSendBackgroundCommand() {
        // With the stamp at 0 the difference is the whole epoch time, so this is true until a
        // container is seen. For example, seen at t: false at t+1999, true at t+2000.
        return System.currentTimeMillis() - lastContainerOpenMs >= BUFFER_MS;
    }

    /** Forget any recorded "a container was open" moment. */
    public static void reset() { lastContainerOpenMs = 0; }
}
