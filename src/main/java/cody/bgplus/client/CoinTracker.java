package cody.bgplus.client;

import java.util.ArrayDeque;
import java.util.Deque;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Shared state of the coin counter: the widget's state machine, the last
 * known balance ("---" until a {@code Balance:} line is seen), coin and spend
 * counters, their timestamps and the coin-rate snapshots. Driven by
 * {@code CoinHudFeature}; read by the layout editor and the leaderboard.
 */
@Environment(EnvType.CLIENT)
public final class CoinTracker {
    @Environment(EnvType.CLIENT)
    public enum State { IDLE, COLLECTING, ANIMATING, DONE, FADING }

    public static State state = State.IDLE;
    public static String balance = "---";

    public static int pendingCoins = 0;
    public static int coinsSinceLastSnapshot = 0;
    public static int spendDelta = 0;

    public static long lastAutoBalTime = 0L;
    public static long lastCoinTime = 0L;
    public static long spendDeltaStartTime = 0L;
    public static long flashStartTime = 0L;
    public static long animStartTime = 0L;
    public static long doneTime = 0L;
    public static long fadeStartTime = 0L;
    public static long lastRateUpdateTime = 0L;

    public static boolean balanceFlashing = false;
    /** Coins per rate interval, oldest first. */
    public static final Deque<Integer> rateSnapshots = new ArrayDeque<>();
    public static float cachedRatePerMs = 0f;

    private CoinTracker() {}
}
