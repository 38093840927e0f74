package cody.bgplus.client;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.class_2815;

/**
 * Closes, on the server's side, containers the mod opened in the background
 * and never showed: a close packet for that sync id is sent on the next client
 * tick. The player's own screen and screen handler are left alone.
 * {@link #requestClose} may be called from the network thread.
 */
@Environment(EnvType.CLIENT)
public final class SilentReadCloser {
    private static final Queue<Integer> PENDING = new ConcurrentLinkedQueue<>();

    private SilentReadCloser() {}

    public static void register() {
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            Integer syncId;
            while ((syncId = PENDING.poll()) != null) {
                if (client.field_1724 != null) client.field_1724.field_3944.method_52787(new class_2815(syncId));
            }
        });
    }

    public static void requestClose(int syncId) {
        PENDING.add(syncId);
    }
}
