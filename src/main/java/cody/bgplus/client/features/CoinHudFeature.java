package cody.bgplus.client.features;

import cody.bgplus.client.CoinTracker;
import cody.bgplus.client.ContainerGuard;
import cody.bgplus.client.ServerGuard;
import cody.bgplus.client.SessionTracker;
import cody.bgplus.client.config.ModConfig;

import java.util.Locale;
import java.util.regex.Pattern;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.minecraft.class_310;
import net.minecraft.class_332;

/**
 * HUD widget and feature registration for the coin counter and balance display.
 *
 * <h3>State machine</h3>
 * <ol>
 *   <li>{@code IDLE}       – nothing; periodic {@code /bal} refresh every {@code balanceRefreshSeconds}
 *   <li>{@code COLLECTING} – coin pickups detected; coins accumulate; debounce timer counts down
 *   <li>{@code ANIMATING}  – debounce expired; 650 ms smooth slide animation
 *   <li>{@code DONE}       – animation finished; balance shown; widget holds
 *   <li>{@code FADING}     – fade-out expired; widget fades over 1 s
 * </ol>
 */
@Environment(EnvType.CLIENT)
public class CoinHudFeature {

    public static final Pattern COIN_PATTERN = Pattern.compile("You found (\\d+) coin!");
    /**
     * Accepts grouped and decimal amounts such as "Balance: 1,234.56$". Group 1 is the raw number
     * text.
     */
    public static final Pattern BALANCE_PATTERN = Pattern.compile("Balance:\\s*([\\d,]+(?:\\.\\d+)?)\\$");
    public static final Pattern QUEST_COIN_PATTERN = Pattern.compile("^-\\s*([\\d,]+)\\s+Coins?\\b");
    /**
     * Group 1 is the depositing name and group 2 the amount, still containing commas.
     */
    public static final Pattern BANK_DEPOSIT_PATTERN = Pattern.compile("^\\[.+?\\] ([A-Za-z0-9_]+) deposited ([\\d,]+) into the (?:Town|Nation) bank\\.");

    // ─── Registration ────────────────────────────────────────────────────────

    public void register() {
        // Auto-balance on world join: fire once 2 s after JOIN.
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> {
            if (!ServerGuard.isAllowed()) return;
            // Stamped right away so the IDLE refresh does not send its own /bal before the delayed
            // one.
            CoinTracker.lastAutoBalTime = System.currentTimeMillis();
            // The 2 s wait runs on its own daemon thread, so the join callback returns at once and
            // the thread never keeps the JVM alive. The send itself is handed back through
            // client.execute.
            Thread t = new Thread(() -> {
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException ignored) {
                }
                client.execute(() -> sendBal(client));
            }, "bgplus-autobal");
            t.setDaemon(true);
            t.start();
        });

        // Drive the state machine every client tick
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            if (client.field_1724 == null) return;
            ModConfig config = ModConfig.get();
            if (!config.coinCounterEnabled) return;
            if (!ServerGuard.isAllowed()) return; // don't send /bal if not on the server

            ContainerGuard.note(client);

            // Execute any postponed /bal once background commands are allowed again
            if (balRequeryPending && ContainerGuard.canSendBackgroundCommand()) {
                sendBal(client);
            }

            tickStateMachine(config);
        });

        // Render the widget into the HUD
        HudRenderCallback.EVENT.register((guiGraphics, delta) -> {
            class_310 mc = class_310.method_1551();
            if (mc.field_1724 == null) return;
            ModConfig config = ModConfig.get();
            if (!config.coinCounterEnabled) return;
            if (!ServerGuard.isAllowed()) return; // widget is invisible outside the server
            renderWidget(guiGraphics, mc, config);
        });
    }

    // ─── Event hooks ─────────────────────────────────────────────────────────

    /**
     * Called when a coin pickup message is detected. Accumulates coins and starts
     * (or extends) the collection window.
     * Also updates session tracking and lifetime coin total.
     */
    public static void onCoinFound(int coins) {
        CoinTracker.pendingCoins += coins;
        CoinTracker.lastCoinTime = System.currentTimeMillis();
        // A coin arriving during ANIMATING drops back to COLLECTING, so the debounce and then the
        // 650 ms slide start over with the larger total.
        CoinTracker.state = CoinTracker.State.COLLECTING;
        CoinTracker.coinsSinceLastSnapshot += coins;
        SessionTracker.addCoins(coins);
        // Pending and session counts take any value; the lifetime total takes only positive ones.
        if (coins > 0) {
            ModConfig.get().lifetimeCoinsCollected += coins;
        }
    }

    /**
     * Called when a {@code Balance: X$} message is received. Updates the cached balance
     * and records a spend delta if the balance dropped.
     * After the session is finished it also triggers the balance flash effect.
     */
    public static void onBalanceReceived(String raw) {
        float oldBal = parseBalance(CoinTracker.balance);
        float newBal = parseBalance(raw);
        if (oldBal >= 0 && newBal >= 0 && newBal < oldBal) {
            // Only a drop between two parseable balances records a spend. "---" or unparseable
            // text on either side gives -1 and skips it. Example: "1,250.75" down to "1,000"
            // records a delta of 251 after rounding.
            CoinTracker.spendDelta = Math.round(oldBal - newBal);
            CoinTracker.spendDeltaStartTime = System.currentTimeMillis();
        }

        CoinTracker.balance = raw;
        CoinTracker.lastAutoBalTime = System.currentTimeMillis();

        boolean afterSession = CoinTracker.state == CoinTracker.State.DONE
                || CoinTracker.state == CoinTracker.State.ANIMATING
                || CoinTracker.state == CoinTracker.State.FADING;
        if (afterSession) {
            CoinTracker.balanceFlashing = true;
            CoinTracker.flashStartTime = System.currentTimeMillis();
        }
    }

    /**
     * Requests a balance refresh via {@code /bal}.
     */
    public static void requestBalance() {
        sendBal(class_310.method_1551());
    }

    // Set when sendBal is postponed; cleared once Bal is actually sent.
    private static boolean balRequeryPending = false;

    private static void sendBal(class_310 mc) {
        if (mc == null || mc.field_1724 == null) return;
        if (!ContainerGuard.canSendBackgroundCommand()) {
            // The request is postponed, not dropped: the tick handler retries while this flag is
            // set. lastAutoBalTime is left unchanged, so in IDLE the refresh keeps asking each
            // tick until sending is allowed.
            balRequeryPending = true;
            return;
        }
        balRequeryPending = false;
        mc.field_1724.field_3944.method_45730("bal");
        CoinTracker.lastAutoBalTime = System.currentTimeMillis();
    }

    // ─── Logic helpers ───────────────────────────────────────────────────────

    /**
     * Returns the pixel offsets {@code [dx, dy]} at which the coin badge should
     * rest relative to the balance element, on the configured side.
     */
    public static float[] restOffset(ModConfig config, int balW, int balH, int coinW, int coinH) {
        // Example with a gap of 5: RIGHT with balW 80 gives (85, 0); LEFT with coinW 40 gives
        // (-45, 0).
        int gap = 5;
        return switch (config.coinCounterSide) {
            case RIGHT -> new float[]{balW + gap, 0f};
            case LEFT -> new float[]{-(coinW + gap), 0f};
            case TOP -> new float[]{0f, -(coinH + gap)};
            case BOTTOM -> new float[]{0f, balH + gap};
        };
    }

    private static float parseBalance(String raw) {
        // "---" marks a balance not yet received. It and any unparseable text map to -1, which
        // callers treat as unknown. Example: "1,234.5" parses to 1234.5.
        if (raw.equals("---")) return -1;
        try {
            return Float.parseFloat(raw.replace(",", ""));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    // ─── State machine ───────────────────────────────────────────────────────

    private static void tickStateMachine(ModConfig config) {
        long now = System.currentTimeMillis();

        switch (CoinTracker.state) {
            case COLLECTING -> {
                long debounceMs = config.coinDebounceSeconds * 1000L;
                // Every pickup moves lastCoinTime forward, so the window ends coinDebounceSeconds
                // after the last coin. A value of 0 animates on the next tick.
                if (now - CoinTracker.lastCoinTime >= debounceMs) {
                    CoinTracker.state = CoinTracker.State.ANIMATING;
                    CoinTracker.animStartTime = now;
                }
            }
            case ANIMATING -> {
                if (now - CoinTracker.animStartTime >= 650) {
                    CoinTracker.state = CoinTracker.State.DONE;
                    CoinTracker.doneTime = now;
                    // Clearing the pending coins hides the badge from DONE onwards. The /bal reply
                    // then arrives in DONE and starts the balance flash.
                    CoinTracker.pendingCoins = 0;
                    sendBal(class_310.method_1551());
                }
            }
            case DONE -> {
                if (!config.alwaysVisible) {
                    long waitMs = config.fadeOutSeconds * 1000L;
                    if (now - CoinTracker.doneTime >= waitMs) {
                        CoinTracker.state = CoinTracker.State.FADING;
                        CoinTracker.fadeStartTime = now;
                    }
                } else if (now - CoinTracker.doneTime >= config.fadeOutSeconds * 1000L) {
                    CoinTracker.state = CoinTracker.State.IDLE; // stays shown; the idle refresh runs again
                }
            }
            case FADING -> {
                float elapsed = (float) (now - CoinTracker.fadeStartTime);
                if (elapsed >= 1000f) {
                    CoinTracker.state = CoinTracker.State.IDLE;
                }
            }
            case IDLE -> {
                // Periodic automatic refresh so the balance stays accurate while idle.
                long refreshMs = config.balanceRefreshSeconds * 1000L;
                if (now - CoinTracker.lastAutoBalTime >= refreshMs) {
                    sendBal(class_310.method_1551());
                }
            }
        }

        // Coin-rate snapshot: roll the coin bucket into the backlog buffer.
        long rateUpdateMs = config.coinRateUpdateMinutes * 60_000L;
        if (now - CoinTracker.lastRateUpdateTime >= rateUpdateMs) {
            // Each period closes one bucket, even an empty one, so idle stretches lower the
            // average.
            CoinTracker.rateSnapshots.addLast(CoinTracker.coinsSinceLastSnapshot);
            CoinTracker.coinsSinceLastSnapshot = 0;
            CoinTracker.lastRateUpdateTime = now;
            // Trim to backlog size
            while (CoinTracker.rateSnapshots.size() > config.coinRateBacklog) {
                CoinTracker.rateSnapshots.pollFirst();
            }
            // Recompute cached rate (coins per millisecond)
            long totalCoins = 0;
            for (int s : CoinTracker.rateSnapshots) totalCoins += s;
            // Average over every kept bucket, in coins per millisecond. Example: three 5-minute
            // buckets of 30, 0 and 60 coins give 90 / (3 × 300000) = 0.0001, shown as 6/min or
            // 360/hr. A zero total gives 0, which hides the rate line and also covers an empty
            // deque when the backlog size is 0.
            CoinTracker.cachedRatePerMs = totalCoins == 0 ? 0f
                    : (float) totalCoins / (CoinTracker.rateSnapshots.size() * rateUpdateMs);
        }
    }

    // ─── Rendering ───────────────────────────────────────────────────────────

    private static void renderWidget(class_332 g,
                                      class_310 mc,
                                      ModConfig config) {
        boolean hasBalance = !CoinTracker.balance.equals("---");
        boolean alwaysShow = config.alwaysVisible && hasBalance;
        boolean active = CoinTracker.state != CoinTracker.State.IDLE;

        // Outside a session the widget shows only when alwaysVisible is on and a balance other
        // than "---" has been received.
        if (!alwaysShow && !active) return;

        // Compute fade opacity
        float opacity = 1.0f;
        if (CoinTracker.state == CoinTracker.State.FADING) {
            long elapsed = System.currentTimeMillis() - CoinTracker.fadeStartTime;
            opacity = Math.max(0f, 1.0f - elapsed / 1000f);
        }
        // Example: halfway through FADING, opacity 0.5 gives a text alpha of 127 and a background
        // alpha of 48.
        int alpha = Math.max(4, (int) (opacity * 255)); // below 4 the text renderer draws opaque

        // Gold flash on the balance after the collection session ends
        long now = System.currentTimeMillis();
        boolean flashing = CoinTracker.balanceFlashing
                && (now - CoinTracker.flashStartTime < 500);
        // The 500 ms flash is switched off from the render path, not from the tick.
        if (CoinTracker.balanceFlashing && !flashing) {
            CoinTracker.balanceFlashing = false;
        }
        int balColor = (alpha << 24) | (flashing ? 0xFFD700 : 0xFFFFFF);
        int bgColor  = ((int) (opacity * 96)) << 24;

        // Anchor coordinates (fraction-based so they survive resolution/scale changes)
        int screenW = mc.method_22683().method_4486();
        int screenH = mc.method_22683().method_4502();
        // Example: balanceWidgetX 0.25 on a width of 480 puts the widget at x 120.
        int baseX = (int) (config.balanceWidgetX * screenW);
        int baseY = (int) (config.balanceWidgetY * screenH);
        float scale = config.widgetScale;

        String balText = "Balance: " + CoinTracker.balance + "$";
        int balW = mc.field_1772.method_1727(balText);
        int balH = mc.field_1772.field_2000;

        // ── Coin-rate sub-element ─────────────────────────────────────────────
        // Appears above or below the balance depending on coinRateAbove.
        String rateText = null;
        if (config.showCoinRate && CoinTracker.cachedRatePerMs > 0f) {
            long rate = Math.round(CoinTracker.cachedRatePerMs
                    * (config.coinRateUnit == ModConfig.CoinRateUnit.PER_HOUR
                       ? 3_600_000f : 60_000f));
            String unit = config.coinRateUnit == ModConfig.CoinRateUnit.PER_HOUR ? "/hr" : "/min";
            // Locale.US fixes the comma grouping, e.g. "~1,234 coins/hr", whatever the system
            // locale.
            rateText = String.format(Locale.US, "~%,d coins%s", rate, unit);
        }
        int rateH = mc.field_1772.field_2000;
        int totalW = rateText != null ? Math.max(balW, mc.field_1772.method_1727(rateText)) : balW;
        // The 2 px line gap matches the one used for balY and rateY below. With a line height of 9
        // the block is 20 px high.
        int totalH = rateText != null ? balH + 2 + rateH : balH;

        var pose = g.method_51448();
        // Every push here has a matching pop. The badge and spend text push their own nested
        // offsets on top of this scaled origin.
        pose.method_22903();
        pose.method_46416(baseX, baseY, 200f);
        pose.method_22905(scale, scale, 1f);

        // Balance text X starts at 0. Shift down if the rate line sits above it.
        int balX = 0, balY = 0, rateX = 0, rateY = 0;
        if (rateText != null && config.coinRateAbove) {
            // Rate above balance: balance drops by rate line height + gap
            rateY = 0;
            balY = rateH + 2;
        } else {
            // Rate below balance (or no rate): balance at top
            balY = 0;
            rateY = balH + 2;
        }

        // Background covering the full widget block
        g.method_25294(-2, -2, totalW + 2, totalH + 2, bgColor);

        // Balance text (always present)
        g.method_51433(mc.field_1772, balText, balX, balY, balColor, true);

        // Coin-rate text
        if (rateText != null) {
            int rateColor = (alpha << 24) | 0xAAAAAA;
            g.method_51433(mc.field_1772, rateText, rateX, rateY, rateColor, true);
        }

        // ── Coin-pending badge (side of balance) ──────────────────────────────
        boolean showCoins = CoinTracker.state == CoinTracker.State.COLLECTING
                || CoinTracker.state == CoinTracker.State.ANIMATING;

        if (showCoins && CoinTracker.pendingCoins > 0) {
            String coinText = "+" + CoinTracker.pendingCoins + " coin";
            int coinW = mc.field_1772.method_1727(coinText);
            int coinH = mc.field_1772.field_2000;

            // Animation: t goes 0 → 1 over the ANIMATING state
            float animT = 0f;
            if (CoinTracker.state == CoinTracker.State.ANIMATING) {
                float rawT = Math.min(1f, (now - CoinTracker.animStartTime) / 650f);
                // easeInOutQuad
                animT = rawT < 0.5f ? 2f * rawT * rawT
                                    : 1f - (float) Math.pow(-2f * rawT + 2f, 2.0) / 2f;
            }

            // Interpolate from rest position toward origin (0, 0)
            float[] rest = restOffset(config, totalW, totalH, coinW, coinH);
            // At animT 1 the badge sits on the balance origin at minimum alpha, just before DONE
            // removes it.
            float cx = rest[0] * (1f - animT);
            float cy = rest[1] * (1f - animT);

            // Simple fade on the coin element as it arrives
            int coinAlpha = Math.max(4, (int) (opacity * (1f - animT) * 255)); // below 4 the text renderer draws opaque
            int coinColor = (coinAlpha << 24) | 0x55FF55;
            int coinBg = ((int) (opacity * (1f - animT) * 96)) << 24;

            pose.method_22903();
            pose.method_46416(cx, cy, 0f);
            g.method_25294(-2, -2, coinW + 2, coinH + 2, coinBg);
            g.method_51433(mc.field_1772, coinText, 0, 0, coinColor, true);
            pose.method_22909();
        }

        // ── Spend-delta indicator ──────────────────────────────────────────────
        if (CoinTracker.spendDelta > 0) {
            long spendElapsed = now - CoinTracker.spendDeltaStartTime;
            if (spendElapsed < 3000L) {
                float prog = spendElapsed / 3000f;
                // Over 3 s the figure rises 20 px and fades out. At 1.5 s it is 10 px up at half
                // alpha.
                float driftY = -20f * prog;
                int spendAlpha = Math.max(4, (int) ((1f - prog) * opacity * 255));
                int spendColor = (spendAlpha << 24) | 0xFF5555;
                int spendBg = ((int) ((1f - prog) * opacity * 96)) << 24;
                String spendText = String.format(Locale.US, "-%,d", CoinTracker.spendDelta);
                int spendW = mc.field_1772.method_1727(spendText);
                int spendH = mc.field_1772.field_2000;
                pose.method_22903();
                pose.method_46416(0f, driftY, 1f);
                g.method_25294(-2, -2, spendW + 2, spendH + 2, spendBg);
                g.method_51433(mc.field_1772, spendText, 0, 0, spendColor, true);
                pose.method_22909();
            } else {
                // spendDelta is only cleared here, so it stays set until a frame draws the widget
                // after the 3 s are up.
                CoinTracker.spendDelta = 0;
            }
        }

        pose.method_22909();
    }
}
