package cody.bgplus.client;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1799;

/**
 * Buff data read from the server's {@code /profile} menu (its bottom row of
 * nine buff slots) and the state of the silent profile read
 * (container id -1 = none pending).
 */
@Environment(EnvType.CLIENT)
public final class ProfileTracker {
    public static volatile boolean pendingAutoClose = false;
    public static volatile int pendingProfileContainerId = -1;
    public static long lastAutoProfileTime = 0L;

    public static final class_1799[] buffSlots = new class_1799[9];
    /** When buffSlots were read; remaining times count down from here. */
    public static volatile long lastReadTime = 0L;
    public static volatile List<ActiveBuff> parsedBuffs = List.of();

    private ProfileTracker() {}

    /** One active buff item and its timed effects. */
    @Environment(EnvType.CLIENT)
    public static class ActiveBuff {
        public final String name;
        public final List<BuffEffect> effects;

        public ActiveBuff(String name, List<BuffEffect> effects) {
            this.name = name;
            this.effects = effects;
        }
    }

    /** One effect line: label and the seconds left when it was read. */
    @Environment(EnvType.CLIENT)
    public static class BuffEffect {
        public final String label;
        public final int secs;

        public BuffEffect(String label, int secs) {
            this.label = label;
            this.secs = secs;
        }

        /** Seconds left now; 0 or less once expired. */
        public int remainingSecs(long nowMs, long readTimeMs) {
            return secs - (int) ((nowMs - readTimeMs) / 1000L);
        }
    }
}
