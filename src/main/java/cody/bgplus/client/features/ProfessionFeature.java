package cody.bgplus.client.features;

import cody.bgplus.client.ContainerGuard;
import cody.bgplus.client.NetGuard;
import cody.bgplus.client.ProfessionTracker;
import cody.bgplus.client.ServerGuard;
import cody.bgplus.client.config.ModConfig;
import cody.bgplus.client.mixin.BossHealthOverlayAccessor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_345;
import net.minecraft.class_4587;
import net.minecraft.class_9290;
import net.minecraft.class_9296;
import net.minecraft.class_9334;

@Environment(EnvType.CLIENT)
public class ProfessionFeature {

    /**
     * Group 1 is the name; it is lazy so it stops before " +". Group 2 is the whole XP number and
     * group 3 the percent. "Mining +120 EXP - 45.5%" gives Mining, 120 and 45.5, which becomes
     * 0.455 after dividing by 100. The pattern is anchored at both ends, so the text is trimmed
     * first.
     */
    private static final Pattern XP_BAR_PATTERN =
            Pattern.compile("^([\\w ]+?) \\+(\\d+) EXP - ([\\d.]+)%$");

    /**
     * Stored in lower case; every lookup lower-cases the name first.
     */
    private static final Set<String> KNOWN_PROFICIENCIES = Set.of(
            "healing", "melee", "magic", "ranged");

    // Baseline tracking for XP delta computation while the HUD overlay is running.
    private static final Map<UUID, String> lastSeenBossBarText = new HashMap<>();
    private static final Map<UUID, Integer> lastSeenXpValue    = new HashMap<>();

    /**
     * UUIDs of XP boss bars whose vanilla boss-bar overlay rendering
     * we should swallow. Populated each tick when {@code xpTrackerSuppressBossBars}
     * is on, cleared when off.
     */
    public static final Set<UUID> suppressedBossBarUuids = new HashSet<>();

    /**
     * Each call registers another full set of listeners, so it should run once.
     */
    public void register() {
        // Load persisted per-profession rates.
        ProfessionTracker.loadRates();

        // HUD widget - renders read-only data every frame.
        HudRenderCallback.EVENT.register((context, tickCounter) -> {
            class_310 mc = class_310.method_1551();
            if (mc.field_1724 == null) return;
            ModConfig cfg = ModConfig.get();
            if (!cfg.xpTrackerEnabled || !cfg.xpTrackerWidgetEnabled) return;
            if (!ServerGuard.isAllowed()) return;
            renderWidget(context, mc, cfg);
        });

        // Client tick - parse boss bars + fire interval auto-refresh.
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            if (client.field_1724 == null) return;
            if (!ServerGuard.isAllowed()) return;
            ModConfig cfg = ModConfig.get();

            // Track whatever container is open so the auto-refresh can skip
            // automatically if the player is mid-interaction (e.g. browsing
            // their inventory). Cheap enough to poll per tick.
            ContainerGuard.note(client);

            // ── Boss bar parsing (for the "+N EXP" XP gain hint row) ─────────
            // The bars are always scanned; XP deltas are only tracked when
            // xpTrackerEnabled is on, suppression only when the user opted in.
            Map<UUID, class_345> events = ((BossHealthOverlayAccessor) client.field_1705.method_1740()).bgplus_getEvents();
            for (Map.Entry<UUID, class_345> entry : events.entrySet()) {
                String text = entry.getValue().method_5414().getString().trim();
                Matcher m = XP_BAR_PATTERN.matcher(text);
                if (!m.find()) continue;

                UUID uuid = entry.getKey();

                // XP-delta / rate tracking — only when the local widget is on.
                if (cfg.xpTrackerEnabled && !text.equals(lastSeenBossBarText.get(uuid))) {
                    lastSeenBossBarText.put(uuid, text);

                    int rawXp        = Integer.parseInt(m.group(2));
                    // A bar with no baseline counts from 0, so the first sighting reports its
                    // whole value as a gain. For example, a bar that appears showing +120 yields a
                    // delta of 120.
                    int lastXp       = lastSeenXpValue.getOrDefault(uuid, 0);
                    lastSeenXpValue.put(uuid, rawXp);

                    // A drop in the bar's number (for example 120, then 30) reports nothing but
                    // still moves the baseline. A following 50 then reports 20.
                    int delta = rawXp - lastXp;
                    if (delta > 0)
                        ProfessionTracker.onXpGain(m.group(1).trim(), delta,
                                rawXp, Float.parseFloat(m.group(3)) / 100f);
                }

                // Boss-bar suppression — only when the user opted in.
                if (cfg.xpTrackerSuppressBossBars) {
                    suppressedBossBarUuids.add(uuid);
                }
            }

            // ── Flash on completion (bar disappeared while we had baseline) ───
            // Only runs when the local widget is enabled.
            if (cfg.xpTrackerEnabled) {
                // This has to run before the retainAll calls below, which drop the baselines of
                // bars that have vanished. Removing entries inside this loop instead would throw
                // ConcurrentModificationException.
                for (UUID uuid : lastSeenBossBarText.keySet()) {
                    if (events.containsKey(uuid)) continue;
                    String finalText = lastSeenBossBarText.get(uuid);
                    if (finalText == null) continue;
                    Matcher m = XP_BAR_PATTERN.matcher(finalText);
                    if (!m.find()) continue;
                    int finalXp = lastSeenXpValue.getOrDefault(uuid, 0);
                    // A bar whose last parsed value was 0, or that was never parsed, gives no
                    // flash.
                    if (finalXp <= 0) continue;
                    ProfessionTracker.onXpFlash(
                            m.group(1).trim(), finalXp, Float.parseFloat(m.group(3)) / 100f);
                }
                // Pruning only happens while xpTrackerEnabled is on. With it off, these maps keep
                // their contents until disconnect.
                lastSeenBossBarText.keySet().retainAll(events.keySet());
                lastSeenXpValue.keySet().retainAll(events.keySet());
            }

            // Keep suppressed set in sync — clear stale entries when the user
            // turns suppression off or when boss bars disappear.  Always runs
            // so toggling the setting takes effect immediately regardless of
            // xpTrackerEnabled.
            if (!cfg.xpTrackerSuppressBossBars) {
                suppressedBossBarUuids.clear();
            } else {
                // Keeps only UUIDs of bars that still exist.
                suppressedBossBarUuids.retainAll(events.keySet());
            }

            // ── XP-rate snapshot roll (configured interval length) ────────────
            if (cfg.xpTrackerEnabled) {
                long now = System.currentTimeMillis();
                // Only bookkeep XP-rate snapshots when the user opted in AND
                // is in Manual display mode; Auto mode never shows the rate line.
                if (cfg.xpTrackerShowXpRate
                        && cfg.xpTrackerDisplayMode == ModConfig.XpDisplayMode.MANUAL) {
                    // Multiplying as long keeps large minute values from overflowing int. For
                    // example, 5 minutes is 300,000 ms.
                    long xpRateUpdateMs = cfg.xpRateUpdateMinutes * 60_000L;
                    for (ProfessionTracker.Entry e : ProfessionTracker.professions) {
                        if (now - e.lastXpRateUpdateTime < xpRateUpdateMs) continue;
                        // Between one and two intervals since the last roll, all XP collected so
                        // far is still booked as exactly one interval of time. Past two intervals
                        // (for example 12 minutes with a 5-minute interval), the counters reset
                        // instead. A last update time of 0 (no baseline yet) always lands here,
                        // because now minus 0 is far beyond any interval.
                        if (e.lastXpRateUpdateTime == 0L || now - e.lastXpRateUpdateTime > xpRateUpdateMs * 2)
                        {
                            // First baseline for this profession, or the
                            // interval has been skipped for so long that one
                            // accumulated count no longer fits a single
                            // interval. Reset so the new sample doesn't get
                            // mis-averaged across many periods.
                            e.xpRateSnapshots.clear();
                            e.xpSinceLastSnapshot = 0L;
                            // -1 means no rate yet. The widget only draws the rate line when the
                            // value is above 0.
                            e.cachedXpRatePerMs = -1f;
                            e.lastXpRateUpdateTime = now;
                            continue;
                        }
                        long xpThisInterval = e.xpSinceLastSnapshot;
                        // xpThisInterval is the XP collected since the last
                        // snapshot. Normalise to a single-interval rate so it
                        // buckets into the snapshot deque consistently.
                        float intervalRatePerMs = xpRateUpdateMs > 0
                                ? (float) xpThisInterval / xpRateUpdateMs
                                : 0f;
                        // Roll this interval into the all-time total before
                        // resetting. "Average" stats are derived from totals.
                        e.allTimeTotalXp += xpThisInterval;
                        e.allTimeTotalMs += xpRateUpdateMs;
                        // Peak is observed at interval boundaries — coarser
                        // than per-gain but keeps the hot path cheap.
                        if (intervalRatePerMs > e.peakXpRatePerMs) {
                            e.peakXpRatePerMs = intervalRatePerMs;
                        }
                        // Persist the new totals + peak so historical
                        // average/peak survives across sessions.
                        ProfessionTracker.updateStoredRate(
                                e.name, xpThisInterval, xpRateUpdateMs,
                                intervalRatePerMs);
                        // Writes once for every profession that rolls on this tick.
                        ProfessionTracker.saveRates();
                        e.xpRateSnapshots.addLast(xpThisInterval);
                        e.xpSinceLastSnapshot = 0L;
                        e.lastXpRateUpdateTime = now;
                        // Drops the oldest snapshots first. A backlog of 0 or less leaves the
                        // deque empty, and the rate becomes 0.
                        while (e.xpRateSnapshots.size() > cfg.xpRateBacklog)
                            e.xpRateSnapshots.pollFirst();
                        long totalXp = 0L;
                        for (long s : e.xpRateSnapshots) totalXp += s;
                        // Assumes every snapshot spans exactly one interval. For example,
                        // snapshots 600, 0 and 300 with a 5-minute interval give 900 / 900,000 ms
                        // = 0.001 XP/ms, shown as 60/min.
                        long window = e.xpRateSnapshots.size() * xpRateUpdateMs;
                        // The zero check also covers an empty deque, where the window is 0 and the
                        // division would be 0/0.
                        e.cachedXpRatePerMs = totalXp == 0L ? 0f : (float) totalXp / window;
                    }
                }
            }

            // ── Silent data auto-refresh ──────────────────────────────────────
            // Gate: if neither the local widget nor community contribution
            // applies, there is no reason to send /professions at all.
            if (!dataReadsWanted(cfg)) return;

            long now = System.currentTimeMillis();
            if (ProfessionTracker.lastAutoTime != 0L
                    && (now - ProfessionTracker.lastAutoTime) <= cfg.xpTrackerRefreshSeconds * 1000L) return;
            // Hard skip — we don't want a silent /professions read stealing
            // focus if the player is mid-interaction with a GUI.
            if (!ContainerGuard.canSendBackgroundCommand()) return;
            // The time is stored only after the GUI guard passes, so a blocked attempt retries on
            // the next tick.
            ProfessionTracker.lastAutoTime = now;

            // The flag is armed before the command is sent, so it is already set when the response
            // comes back.
            ProfessionTracker.pendingAutoClose = true;
            client.field_1724.field_3944.method_45730("professions");

            // Also read proficiencies and reputations, a few seconds apart.
            scheduleRefresh(client, "proficiencies", 3_000L, () -> ProfessionTracker.pendingProficiencyClose = true);
            scheduleRefresh(client, "reputations",   6_000L, () -> ProfessionTracker.pendingReputationClose   = true);
        });

        // Initial data fetch on server join.
        // Sequence: /professions (+5 s) → /proficiencies (+8 s) → /reputations (+11 s)
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> {
            // The tick's periodic refresh waits: these are the first reads.
            ProfessionTracker.lastAutoTime = System.currentTimeMillis();
            // Professions: 5 s after join
            scheduleRefresh(client, "professions", 5_000L, () -> {
                ProfessionTracker.lastAutoTime = System.currentTimeMillis();
                ProfessionTracker.pendingAutoClose = true;
            });
            // Proficiencies: 8 s after join
            scheduleRefresh(client, "proficiencies", 8_000L, () -> {
                ProfessionTracker.pendingProficiencyClose = true;
            });
            // Reputations: 11 s after join
            scheduleRefresh(client, "reputations", 11_000L, () -> {
                ProfessionTracker.pendingReputationClose = true;
            });
        });

        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            // -1 is the container-id value for "none pending".
            ProfessionTracker.pendingAutoClose          = false;
            ProfessionTracker.pendingContainerId        = -1;
            ProfessionTracker.pendingProficiencyClose   = false;
            ProfessionTracker.pendingProficiencyContainerId = -1;
            ProfessionTracker.pendingReputationClose    = false;
            ProfessionTracker.pendingReputationContainerId  = -1;

            // Reset rate state so old snapshots and baselines don't carry
            // over into the next session.
            for (ProfessionTracker.Entry e : ProfessionTracker.professions) {
                e.xpRateSnapshots.clear();
                e.xpSinceLastSnapshot  = 0L;
                e.cachedXpRatePerMs    = -1f;
                // 0 makes the first roll of the next session a fresh baseline (see the reset
                // branch above). Stored all-time totals and peak are not touched here.
                e.lastXpRateUpdateTime = 0L;
            }
            lastSeenBossBarText.clear();
            lastSeenXpValue.clear();
            suppressedBossBarUuids.clear();
            // Reset container tracking as well.
            ContainerGuard.reset();
        });
    }

    /**
     * Spawns a one-shot background thread that waits {@code delayMs} then sends
     * {@code command} on the game thread after arming a pending flag.
     */
    private static void scheduleRefresh(class_310 client, String command,
                                         long delayMs, Runnable setFlag) {
        // One thread per call. Only the sleep runs off the game thread; the command is sent
        // through client.execute on the game thread.
        Thread t = new Thread(() -> {
            // An interrupt ends the wait early, and the command is still queued.
            try { if (delayMs > 0) Thread.sleep(delayMs); } catch (InterruptedException ignored) {}
            client.execute(() -> {
                if (client.field_1724 == null) return;
                // Re-read config at fire time so toggling features off
                // after scheduling but before the timer elapses still
                // suppresses the command.
                if (!dataReadsWanted(ModConfig.get())) return;
                // GUI re-check: if the player opened something during the
                // delay window, we could interrupt them by sending a command
                // that races with the screen-open transition.
                if (!ContainerGuard.canSendBackgroundCommand()) return;
                // Flags are armed only when the command is really sent, never for a send that was
                // skipped.
                setFlag.run();
                client.field_1724.field_3944.method_45730(command);
            });
        }, "bgplus-" + command + "-refresh");
        // A daemon thread, so a pending timer cannot keep the JVM alive on exit.
        t.setDaemon(true);
        t.start();
    }

    // ── Inventory parser (stateless — no screen-ID binding) ──────────────────

    /** Data parsed from one menu slot. */
    @Environment(EnvType.CLIENT)
    private record SlotData(String name, int level, int prestige,
                            long current, long max, float percent, class_1799 icon) {}

    /**
     * Parses a list of item stacks from any screen that looks like /professions output.
     * No container-ID binding — works whether the menu was opened by the
     * auto-refresh or by the player.
     */
    public static void parseSlots(List<class_1799> items) {
        // Collect all class-slot data
        List<SlotData> slots = new ArrayList<>();
        // Only the first 54 slots are read, or fewer when the list is shorter.
        for (int i = 0; i < Math.min(items.size(), 54); i++) {
            class_1799 stack = items.get(i);
            if (stack.method_7960()) continue;
            class_9290 lore = stack.method_57824(class_9334.field_49632);
            if (lore == null || lore.comp_2400().isEmpty()) continue;

            int level = -1, prestige = 0; long current = 0, max = 0;
            for (class_2561 line : lore.comp_2400()) {
                String text = line.getString().trim();
                if (text.startsWith("Level: ")) {
                    // 7 is the length of "Level: ". If parsing fails, level stays -1 and the slot
                    // is skipped below.
                    try { level = Integer.parseInt(text.substring(7)); } catch (NumberFormatException ignored) {}
                } else if (text.startsWith("Prestige: ")) {
                    try { prestige = Integer.parseInt(text.substring(10)); } catch (NumberFormatException ignored) {}
                } else if (text.startsWith("Progression: ")) {
                    // "Progression: 1,234 / 5,000" gives current 1234, max 5000 and percent
                    // 0.2468. Anything other than exactly two parts leaves both values at 0, so
                    // the percent is 0.
                    String[] parts = text.substring(13).split(" / ");
                    if (parts.length == 2) {
                        try {
                            current = Long.parseLong(parts[0].trim().replace(",", ""));
                            max     = Long.parseLong(parts[1].trim().replace(",", ""));
                        } catch (NumberFormatException ignored) {}
                    }
                }
            }
            if (level < 0) continue;

            String name = stack.method_7964().getString().trim();
            float percent = max > 0 ? (float) current / max : 0f;
            slots.add(new SlotData(name, level, prestige, current, max, percent, stack.method_7972()));
        }
        // With no skill slots the tracker is left untouched, including lastReadTime.
        if (slots.isEmpty()) return;

        Set<String> parsedNames = new HashSet<>();
        for (SlotData s : slots) parsedNames.add(s.name.toLowerCase());

        List<ProfessionTracker.Entry> parsed = new ArrayList<>();
        Set<ProfessionTracker.Entry> claimed = new HashSet<>();
        Map<SlotData, ProfessionTracker.Entry> resolved = new HashMap<>();

        // Pass 1: exact name match
        for (SlotData s : slots) {
            for (ProfessionTracker.Entry e : ProfessionTracker.professions) {
                // Each tracker entry can be claimed once. When two slots share a name, the second
                // one finds no exact match unless the tracker holds a second entry with that name.
                if (!claimed.contains(e) && e.name.trim().equalsIgnoreCase(s.name)) {
                    resolved.put(s, e);
                    claimed.add(e);
                    break;
                }
            }
        }

        // Pass 2: percent fallback (for rename scenarios)
        for (SlotData s : slots) {
            if (resolved.containsKey(s)) continue;
            // A 0% slot is never matched by percent, because many entries can sit at 0.
            if (s.percent <= 0f) continue;

            ProfessionTracker.Entry fuzzy = null;
            int matchCount = 0;
            // 0.002 is 0.2 percentage points. The match is taken only when exactly one unclaimed
            // entry falls inside it.
            float tol = 0.002f;
            for (ProfessionTracker.Entry e : ProfessionTracker.professions) {
                if (claimed.contains(e)) continue;
                // Entries whose names appear in this read are left for exact matching, so only an
                // entry that has been renamed away can match by percent.
                if (parsedNames.contains(e.name.trim().toLowerCase())) continue;
                if (Math.abs(e.percent - s.percent) < tol) {
                    fuzzy = e;
                    matchCount++;
                }
            }

            if (fuzzy != null && matchCount == 1) {
                resolved.put(s, fuzzy);
                claimed.add(fuzzy);
            }
        }

        // Apply data to resolved or new entries
        for (SlotData s : slots) {
            ProfessionTracker.Entry entry = resolved.get(s);
            if (entry == null) {
                entry = new ProfessionTracker.Entry();
            }

            entry.name = s.name;
            entry.icon = s.icon;
            entry.level = s.level;
            entry.prestige = s.prestige;
            entry.currentXP = s.current;
            entry.maxXP = s.max;
            entry.percent = s.percent;
            ProfessionTracker.applyStoredRates(entry);
            parsed.add(entry);
        }

        // Remove all old entries whose names match parsed names (prevents unmatched leftovers)
        ProfessionTracker.professions.removeIf(e -> parsedNames.contains(e.name.trim().toLowerCase()));
        ProfessionTracker.professions.addAll(parsed);
        ProfessionTracker.dedupeByName();

        ProfessionTracker.lastReadTime = System.currentTimeMillis();
    }

    // ── HUD Overlay ──────────────────────────────────────────────────────────

    public static void renderWidget(class_332 context, class_310 mc, ModConfig cfg) {
        List<ProfessionTracker.Entry> visible = visibleEntries(cfg);
        if (visible.isEmpty()) return;

        int screenW = mc.method_22683().method_4486();
        int screenH = mc.method_22683().method_4502();
        // The widget position is stored as a fraction of the scaled screen size. For example, 0.5
        // on a 480-px-wide screen gives 240.
        int baseX = (int) (cfg.xpTrackerWidgetX * screenW);
        int baseY = (int) (cfg.xpTrackerWidgetY * screenH);
        float scale = cfg.xpTrackerWidgetScale;

        // When XP rate AND the user picked Manual display mode are both on,
        // two lines per row (name, level and percent above, ~xprate below).
        // Auto mode hides the XP-rate line so the row stays compact.
        boolean showRate = cfg.xpTrackerShowXpRate
                && cfg.xpTrackerDisplayMode == ModConfig.XpDisplayMode.MANUAL;
        // Two text lines plus padding are packed into one row when XP rate is shown.
        int lineH = mc.field_1772.field_2000;
        // With a line height of 9 this gives 24 px when the rate line is shown, otherwise 20.
        // getWidgetBounds computes the same value.
        int ROW_H = showRate ? (lineH * 2 + 6) : 20; // per-row height incl. padding
        final int ICON_SZ = 16; // px - scaled below
        final int GAP     = 4;  // px

        // Measure max row width including the optional XP-rate line so the
        // background panel fits both lines cleanly.
        int maxTextW = 0;
        for (ProfessionTracker.Entry e : visible) {
            int w = mc.field_1772.method_1727(rowText(e));
            if (showRate && e.cachedXpRatePerMs > 0f) {
                w = Math.max(w, mc.field_1772.method_1727(xpRateText(e, cfg)) + 2);
            }
            if (w > maxTextW) maxTextW = w;
        }
        int totalW = ICON_SZ + GAP + maxTextW + 2;
        int totalH = ROW_H * visible.size();

        class_4587 pose = context.method_51448();
        pose.method_22903();
        // Translates first, then scales, so the base position stays in unscaled screen pixels
        // while everything drawn after it is scaled.
        pose.method_46416(baseX, baseY, 200f);
        pose.method_22905(scale, scale, 1f);

        // Single background
        context.method_25294(-2, -2, totalW + 4, totalH + 2, 0x60000000);

        long now = System.currentTimeMillis();
        for (int i = 0; i < visible.size(); i++) {
            ProfessionTracker.Entry entry = visible.get(i);
            int rowY = i * ROW_H;
            // Main line sits near the top of the row when XP rate is shown
            // (so the rate line has some breathing room below). Otherwise
            // the main line is vertically centred in the 20-px row.
            int mainY = showRate ? rowY + 1 : rowY + (ROW_H - lineH) / 2;

            // Icon - vertically centred in the row
            if (!entry.icon.method_7960())
                context.method_51427(entry.icon, 0, rowY + (ROW_H - ICON_SZ) / 2);

            // Main text: name, level and percent
            int tx = ICON_SZ + GAP;
            String main = rowText(entry);
            context.method_51433(mc.field_1772, main, tx, mainY, 0xFFFFFFFF, true);

            // XP flash floats to the side chosen in the config so it
            // does not fight for the same space as the main text.
            if (entry.lastXpGainMs > 0 && entry.lastXpGain > 0) {
                long displayMs = cfg.xpFlashDisplaySeconds * 1_000L;
                long fadeMs    = cfg.xpFlashFadeSeconds    * 1_000L;
                long elapsed   = now - entry.lastXpGainMs;

                if (elapsed < displayMs + fadeMs) {
                    // For example, with display 3 s, fade 2 s and elapsed 4 s, the factor is 1 -
                    // 1000/2000 = 0.5, so alpha is 127. The fadeMs check only guards the division.
                    int alpha = elapsed < displayMs
                            ? 0xFF
                            : fadeMs > 0
                                ? (int)(0xFF * (1f - (float)(elapsed - displayMs) / fadeMs))
                                : 0;
                    if (alpha > 0) {
                        // Alpha goes in the top byte above the fixed RGB.
                        int color = (alpha << 24) | 0x55FF55;
                        String xpStr = buildFlashText(entry, cfg);
                        int flashX = cfg.xpFlashSide == ModConfig.XpFlashSide.RIGHT
                                ? tx + mc.field_1772.method_1727(main) + 4
                                : -(mc.field_1772.method_1727(xpStr) + 4);
                        context.method_51433(mc.field_1772, xpStr, flashX, mainY, color, true);
                    }
                }
            }

            // XP-rate hint below the main text.
            if (showRate && entry.cachedXpRatePerMs > 0f) {
                int subY = mainY + lineH + 2;
                context.method_51433(mc.field_1772, xpRateText(entry, cfg), tx + 2, subY,
                        0xFFAAAAAA, true);
            }
        }

        pose.method_22909();
    }

    /** Returns {x, y, w, h} of the widget bounding box in screen pixels. */
    public static int[] getWidgetBounds(class_310 mc, ModConfig cfg) {
        int screenW = mc.method_22683().method_4486();
        int screenH = mc.method_22683().method_4502();
        int bx = (int)(cfg.xpTrackerWidgetX * screenW);
        int by = (int)(cfg.xpTrackerWidgetY * screenH);
        float scale = cfg.xpTrackerWidgetScale;
        boolean showRate = cfg.xpTrackerShowXpRate
                && cfg.xpTrackerDisplayMode == ModConfig.XpDisplayMode.MANUAL;

        int lineH = mc.field_1772.field_2000;
        int ROW_H = showRate ? (lineH * 2 + 6) : 20;
        List<ProfessionTracker.Entry> visible = visibleEntries(cfg);
        // With nothing to show, the bounds are still one 160-px row, so the box never has zero
        // size.
        if (visible.isEmpty()) return new int[]{bx, by, (int)(160 * scale), (int)(ROW_H * scale)};

        int maxW = 0;
        for (ProfessionTracker.Entry e : visible) {
            // 20 is the 16-px icon plus the 4-px gap used by renderWidget.
            int w = 20 + mc.field_1772.method_1727(rowText(e)) + 6;
            if (showRate && e.cachedXpRatePerMs > 0f) {
                w = Math.max(w, 22 + mc.field_1772.method_1727(xpRateText(e, cfg)) + 6);
            }
            if (w > maxW) maxW = w;
        }
        int totalH = ROW_H * visible.size();
        // +4 matches the background, which spans from -2 to totalH + 2.
        return new int[]{bx, by, (int)(maxW * scale), (int)((totalH + 4) * scale)};
    }

    /**
     * Entries the HUD shows: in Manual mode those passing the per-type
     * toggles, in Auto mode those that gained XP within the active window.
     */
    private static List<ProfessionTracker.Entry> visibleEntries(ModConfig cfg) {
        if (ProfessionTracker.professions.isEmpty()) return List.of();
        if (cfg.xpTrackerDisplayMode == ModConfig.XpDisplayMode.MANUAL) {
            // Filter by the per-type toggles. Every entry in this list came
            // from a real /professions / /proficiencies / /reputations read
            // so no tracked-list gate is needed.
            List<ProfessionTracker.Entry> manual = new ArrayList<>();
            for (ProfessionTracker.Entry e : ProfessionTracker.professions) {
                if (isEntryVisible(e, cfg)) manual.add(e);
            }
            return manual;
        }
        // Auto mode: only entries with an XP gain inside the active window.
        long cutoff = System.currentTimeMillis() - cfg.xpTrackerActiveSeconds * 1_000L;
        List<ProfessionTracker.Entry> active = new ArrayList<>();
        for (ProfessionTracker.Entry e : ProfessionTracker.professions) {
            if (e.lastXpGainMs >= cutoff) active.add(e);
        }
        return active;
    }

    /**
     * Visibility gate for Manual mode, based on the per-type toggles.
     */
    private static boolean isEntryVisible(ProfessionTracker.Entry e, ModConfig cfg) {
        String lower = e.name.trim().toLowerCase();
        if (KNOWN_PROFICIENCIES.contains(lower)) {
            return isProficiencyEnabled(lower, cfg);
        }
        // This single name is governed by the class-level toggle, not by the profession or
        // reputation toggles.
        if (lower.equals("einherjar")) {
            return cfg.xpTrackerShowClassLevel;
        }
        if (isProfessionName(lower)) {
            return isProfessionEnabled(lower, cfg);
        }
        // Everything else is a reputation - shown when reputations are
        // enabled, unless the name appears in the user's hidden list.
        if (!cfg.xpTrackerShowReputations) return false;
        for (String hidden : cfg.xpTrackerHiddenReputations) {
            // The hidden list is matched trimmed and case-insensitively.
            if (hidden.trim().equalsIgnoreCase(e.name.trim())) return false;
        }
        return true;
    }

    /**
     * True when sending data-read commands is warranted: either the local
     * tracker is enabled, or community contribution is configured and online.
     */
    public static boolean dataReadsWanted(ModConfig cfg) {
        // Local widget running - always needs fresh data because the DRAW
        // paths will actually paint it to the player's screen.
        if (cfg.xpTrackerEnabled) return true;
        // Community contribution is explicit opt-in; reading server data is
        // the point of that feature, so state probes are expected.
        if (!cfg.communityEndpointUrl.isBlank()
                && !cfg.communityToken.isBlank()
                && NetGuard.online()) return true;
        return false;
    }

    /** True for non-blank names that are neither a proficiency, the class
     *  level nor a known profession. */
    public static boolean isReputationName(String name) {
        if (name == null || name.isBlank()) return false;
        String lower = name.trim().toLowerCase();
        if (KNOWN_PROFICIENCIES.contains(lower)) return false;
        if (lower.equals("einherjar")) return false;
        return !isProfessionName(lower);
    }

    /**
     * Every reputation name among the tracked entries, sorted
     * case-insensitively without duplicates.
     */
    public static List<String> knownReputationNames() {
        Set<String> seen = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        for (ProfessionTracker.Entry e : ProfessionTracker.professions) {
            if (isReputationName(e.name)) seen.add(e.name.trim());
        }
        return new ArrayList<>(seen);
    }

    /** Classifies a skill name. Returns
     *  one of "profession" / "proficiency" / "reputation". */
    public static String skillKind(String name) {
        // Null is classified as a reputation here, while isReputationName(null) returns false.
        if (name == null) return "reputation";
        String lower = name.trim().toLowerCase();
        if (isProfessionName(lower)) return "profession";
        if (KNOWN_PROFICIENCIES.contains(lower)) return "proficiency";
        return "reputation";
    }

    /** True for the lower-case profession names the user toggles individually. */
    private static boolean isProfessionName(String lower) {
        return switch (lower) {
            case "mining", "logging", "archaeology", "fishing",
                 "herbalism", "hunting", "cooking", "runecarving",
                 "alchemy" -> true;
            default -> false;
        };
    }

    private static boolean isProfessionEnabled(String lower, ModConfig cfg) {
        return switch (lower) {
            case "mining"      -> cfg.xpTrackerShowMining;
            case "logging"     -> cfg.xpTrackerShowLogging;
            case "archaeology" -> cfg.xpTrackerShowArchaeology;
            case "fishing"     -> cfg.xpTrackerShowFishing;
            case "herbalism"   -> cfg.xpTrackerShowHerbalism;
            case "hunting"     -> cfg.xpTrackerShowHunting;
            case "cooking"     -> cfg.xpTrackerShowCooking;
            case "runecarving" -> cfg.xpTrackerShowRunecarving;
            case "alchemy"     -> cfg.xpTrackerShowAlchemy;
            // Callers reach this only for names that isProfessionName accepted, so the default
            // case is not hit from isEntryVisible.
            default -> true;
        };
    }

    private static boolean isProficiencyEnabled(String lower, ModConfig cfg) {
        return switch (lower) {
            case "healing" -> cfg.xpTrackerShowHealing;
            case "melee"   -> cfg.xpTrackerShowMelee;
            case "magic"   -> cfg.xpTrackerShowMagic;
            case "ranged"  -> cfg.xpTrackerShowRanged;
            default -> true;
        };
    }

    /**
     * Parses the "class level" item in the /professions menu into a
     * {@link ProfessionTracker.Entry} flagged {@code isClassLevel = true}.
     * The icon is replaced with the player's own head when a player is present.
     */
    public static void parseClassLevelSlot(class_1799 stack) {
        if (stack.method_7960()) return;
        class_9290 lore = stack.method_57824(class_9334.field_49632);
        if (lore == null) return;

        String className = null;
        int level = -1, prestige = 0;
        long current = 0, max = 0;
        for (class_2561 line : lore.comp_2400()) {
            String text = line.getString().trim();
            if (text.startsWith("Class: ")) {
                className = text.substring(7).trim();
            } else if (text.startsWith("Level: ")) {
                try { level = Integer.parseInt(text.substring(7)); } catch (NumberFormatException ignored) {}
            } else if (text.startsWith("Prestige: ")) {
                try { prestige = Integer.parseInt(text.substring(10)); } catch (NumberFormatException ignored) {}
            } else if (text.startsWith("Progression: ")) {
                String[] parts = text.substring(13).split(" / ");
                if (parts.length == 2) {
                    try {
                        current = Long.parseLong(parts[0].trim().replace(",", ""));
                        max     = Long.parseLong(parts[1].trim().replace(",", ""));
                    } catch (NumberFormatException ignored) {}
                }
            }
        }
        if (className == null || level < 0) return;
        float percent = max > 0 ? (float) current / max : 0f;

        ProfessionTracker.Entry entry = null;
        for (ProfessionTracker.Entry e : ProfessionTracker.professions)
            if (e.name.equalsIgnoreCase(className)) { entry = e; break; }
        // Unlike parseSlots, this takes the closest entry within 0.002 rather than requiring a
        // single candidate. On a tie, the first entry found wins.
        if (entry == null && percent > 0f) { // as parseSlots: no percent match at 0%
            float bestDiff = 0.002f;
            for (ProfessionTracker.Entry e : ProfessionTracker.professions) {
                // Only entries with no known maximum, or ones already marked as class level, can
                // be picked by percent.
                if (e.maxXP > 0 && !e.isClassLevel) continue; // a skill read from its menu keeps its own name
                float diff = Math.abs(e.percent - percent);
                if (diff < bestDiff) { bestDiff = diff; entry = e; }
            }
        }
        if (entry == null) {
            entry = new ProfessionTracker.Entry();
            // Added directly, with no dedupe pass in this method.
            ProfessionTracker.professions.add(entry);
        }

        // Swap the item-based icon for the player's head so the widget draws
        // the skin model instead of the generic item sprite.
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 != null) {
            class_1799 playerHead = new class_1799(class_1802.field_8575);
            playerHead.method_57379(class_9334.field_49617,
                    new class_9296(mc.field_1724.method_7334()));
            entry.icon = playerHead;
        } else {
            entry.icon = stack.method_7972();
        }
        entry.name       = className;
        entry.level      = level;
        entry.prestige   = prestige;
        entry.currentXP  = current;
        entry.maxXP      = max;
        entry.percent    = percent;
        entry.isClassLevel = true;
        ProfessionTracker.applyStoredRates(entry);

        ProfessionTracker.lastReadTime = System.currentTimeMillis();
    }

    /** Returns the primary text of each HUD row: {@code "Name  Lv.N  X.X%"}. */
    public static String rowText(ProfessionTracker.Entry e) {
        // Uses the default locale, so the decimal separator follows it. The other formatters here
        // pin Locale.US.
        String pct = String.format("%.1f%%", e.percent * 100f);
        return e.name + "  Lv." + e.level + "  " + pct;
    }

    /** Builds the per-skill XP-gain flash line according to
     *  {@link ModConfig#xpFlashContent}. When no gain percentage can be
     *  computed (no maximum known), the raw XP value is shown instead. */
    private static String buildFlashText(ProfessionTracker.Entry e, ModConfig cfg) {
        // For example, a gain of 50 with a maximum of 2000 gives +2.50%. With no known maximum the
        // percent is 0, and the raw XP is shown instead.
        float gainPct = e.maxXP > 0 ? e.lastXpGain * 100f / e.maxXP : 0f;
        return switch (cfg.xpFlashContent) {
            case PERCENT_ONLY -> gainPct > 0f
                    ? String.format(java.util.Locale.US, "+%.2f%%", gainPct)
                    : "+" + e.lastXpGain + " XP";
            case XP_AND_PERCENT -> gainPct > 0f
                    ? String.format(java.util.Locale.US, "+%d XP  +%.2f%%", e.lastXpGain, gainPct)
                    : "+" + e.lastXpGain + " XP";
            default -> "+" + e.lastXpGain + " XP";
        };
    }

    /**
     * Renders the per-row XP-rate hint line, rounded to whole XP per
     * minute or per hour depending on the configured unit.
     */
    private static String xpRateText(ProfessionTracker.Entry e, ModConfig cfg) {
        // Convert the per-ms rate to the chosen unit.
        float unitMultiplier = cfg.xpRateUnit == ModConfig.XpRateUnit.PER_HOUR
                ? 3_600_000f   // ms in hour
                : 60_000f;     // ms in minute
        // For example, 0.002 XP/ms becomes 120 per minute or 7,200 per hour. %,d adds grouping,
        // giving "~7,200 XP/hr".
        long rate = Math.round(e.cachedXpRatePerMs * unitMultiplier);
        String unit = cfg.xpRateUnit == ModConfig.XpRateUnit.PER_HOUR ? "/hr" : "/min";
        return String.format(java.util.Locale.US, "~%,d XP%s", rate, unit);
    }

}
