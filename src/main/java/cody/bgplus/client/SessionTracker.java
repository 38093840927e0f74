package cody.bgplus.client;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Per-game-session counters for {@code /bgplus session}: when the session
 * started, coins found and XP gained per skill. Reset on every join; coins
 * come from the coin HUD, XP from {@link ProfessionTracker#onXpGain}.
 */
@Environment(EnvType.CLIENT)
public final class SessionTracker {
    private static long startMs = System.currentTimeMillis();
    private static long coins = 0L;
    private static final Map<String, Long> xp = new HashMap<>();

    private SessionTracker() {}

    public static void reset() {
        startMs = System.currentTimeMillis();
        coins = 0L;
        xp.clear();
    }

    public static long startMs() {
        return startMs;
    }

    public static long coins() {
        return coins;
    }

    public static void addCoins(int n) {
        coins += n;
    }

    static void addXp(String skill, long delta) {
        xp.merge(skill, delta, Long::sum);
    }

    /** Skill -> XP gained this session, largest first. */
    public static Map<String, Long> xpDescending() {
        Map<String, Long> out = new LinkedHashMap<>();
        xp.entrySet().stream()
                .sorted(Map.Entry.<String, Long>comparingByValue().reversed())
                .forEach(e -> out.put(e.getKey(), e.getValue()));
        return out;
    }
}
