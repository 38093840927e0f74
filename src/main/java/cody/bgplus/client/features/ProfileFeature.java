/*
 * Registers client callbacks that request the "profile" view on a timer and after certain item
 * use, copy nine slots from a container screen whose title contains profileScreenTitle into
 * ProfileTracker, parse each stack's name and lore into ActiveBuff and BuffEffect records, and
 * draw them as a HUD list. The join handler, the timed refresh and the post-use refresh each stamp
 * ProfileTracker.lastAutoProfileTime and raise pendingAutoClose before passing "profile" to
 * method_45730. renderWidget and getWidgetBounds walk parsedBuffs with the same skip rules, so the
 * measured box matches the drawn one. The static item-use fields are reset on disconnect.
 */
package cody.bgplus.client.features;

import cody.bgplus.client.ContainerGuard;
import cody.bgplus.client.ProfileTracker;
import cody.bgplus.client.ServerGuard;
import cody.bgplus.client.config.ModConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;

@Environment(EnvType.CLIENT)
public class ProfileFeature {

    /**
     * Matches a lore line of leading whitespace, a non-space token, a label, then "for <digits>s";
     * e.g. "  X Speed +5 for 120s" yields token "X", label "Speed +5" and 120. Lines without the
     * leading whitespace or the trailing duration are ignored by parseSlots.
     */
    private static final Pattern EFFECT_LINE = Pattern.compile(
            "^\\s+(\\S+)\\s+(.+?)\\s+for\\s+(\\d+)s\\s*$");

    /**
     * Entry order matters for the prefix pass in abbreviateLabel: "Health Regeneration" comes
     * before "Health", so "Health Regeneration II" becomes "HR II" rather than "H Regeneration
     * II".
     */
    private static final String[][] ABBREV_TABLE = {
            {"Health Regeneration", "HR"},
            {"Water Breathing",      "WB"},
            {"Health",               "H"},
            {"Hunger",               "HG"},
    };

    /**
     * Item-use state from the previous tick, compared with the current tick to find the tick on
     * which use stops.
     */
    private static boolean wasUsingItem = false;

    /**
     * Reset to field_8952 once use ends and on disconnect, so an old animation cannot start a
     * refresh later.
     */
    private static net.minecraft.class_1839 lastItemUseAnimation = net.minecraft.class_1839.field_8952;

    /**
     * Ticks left before the post-use profile refresh; 0 means none is pending.
     */
    private static int eatRefreshCountdown = 0;

    /**
     * Decremented once per client tick, so the refresh follows 40 ticks after use ends.
     */
    private static final int EAT_REFRESH_DELAY_TICKS = 40;

    /**
     * Each call adds another set of the four handlers, so it is meant to run once.
     */
    public void register() {
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> {
            if (!ServerGuard.isAllowed()) return;
            // Stamping the time here makes the tick handler's interval count from the join, so it
            // does not issue its own request during the 3-second wait below unless the interval is
            // shorter than that.
            ProfileTracker.lastAutoProfileTime = System.currentTimeMillis();
            // The wait runs on a daemon thread so the connection callback returns at once; the
            // work then goes back to the client thread through client.execute, where config,
            // player and guard are checked again because they may have changed during the wait.
            Thread t = new Thread(() -> {
                // An interrupt only shortens the wait; the request still goes ahead.
                try { Thread.sleep(3000); } catch (InterruptedException ignored) {}
                client.execute(() -> {
                    ModConfig config = ModConfig.get();

                    if (!config.profileBuffEnabled && !ProfessionFeature.dataReadsWanted(config)) return;
                    if (client.field_1724 == null) return;
                    if (!ContainerGuard.canSendBackgroundCommand()) return;
                    ProfileTracker.pendingAutoClose = true;
                    client.field_1724.field_3944.method_45730("profile");
                });
            }, "bgplus-autoprofile");
            t.setDaemon(true);
            t.start();
        });

        // Clears only the item-use tracking; data held in ProfileTracker is left as it is.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            wasUsingItem = false;
            lastItemUseAnimation = net.minecraft.class_1839.field_8952;
            eatRefreshCountdown = 0;
        });

        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            if (client.field_1724 == null) return;
            ModConfig config = ModConfig.get();
            if (!ServerGuard.isAllowed()) return;
            // ContainerGuard sees the client on every allowed tick before the timed refresh, the
            // post-use refresh and the screen read run, in that order.
            ContainerGuard.note(client);

            if (config.profileBuffEnabled || ProfessionFeature.dataReadsWanted(config)) {
                long now = System.currentTimeMillis();
                // Widening to long before multiplying keeps large settings from overflowing int;
                // e.g. 300 gives 300000 ms.
                long refreshMs = config.profileRefreshSeconds * 1000L;
                // When the guard refuses, the timestamp stays old, so the request is tried again
                // on the next tick the guard allows.
                if (now - ProfileTracker.lastAutoProfileTime >= refreshMs
                        && ContainerGuard.canSendBackgroundCommand()) {
                    ProfileTracker.lastAutoProfileTime = now;
                    ProfileTracker.pendingAutoClose = true;
                    client.field_1724.field_3944.method_45730("profile");
                }
            }

            if (config.profileBuffEnabled) {
                // The animation is captured while use is ongoing so it is still known on the first
                // tick after use ends.
                boolean isUsingItem = client.field_1724.method_6115();

                if (isUsingItem) {
                    lastItemUseAnimation = client.field_1724.method_6030()
                                                             .method_7976();
                }

                // Falling edge: in use last tick, not now. Only the animations field_8950 and
                // field_8946 start the countdown; any other one is discarded without a refresh.
                if (wasUsingItem && !isUsingItem) {
                    if (lastItemUseAnimation == net.minecraft.class_1839.field_8950
                                 || lastItemUseAnimation == net.minecraft.class_1839.field_8946) {
                        eatRefreshCountdown = EAT_REFRESH_DELAY_TICKS;
                    }
                    lastItemUseAnimation = net.minecraft.class_1839.field_8952;
                }
                wasUsingItem = isUsingItem;

                // The pre-decrement fires the request on the tick the counter reaches 0, e.g. 40
                // ticks after it is set to 40; a counter already at 0 is left alone.
                if (eatRefreshCountdown > 0 && --eatRefreshCountdown == 0) {

                    if (ContainerGuard.canSendBackgroundCommand()) {
                        ProfileTracker.lastAutoProfileTime = System.currentTimeMillis();
                        ProfileTracker.pendingAutoClose = true;
                        client.field_1724.field_3944.method_45730("profile");
                    } else {

                        // When the guard blocks, the refresh is retried 20 ticks later instead of
                        // being dropped.
                        eatRefreshCountdown = 20;
                    }
                }

                net.minecraft.class_437 currentScreen = client.field_1755;

                // The read repeats on every tick the matching screen is open, so parsedBuffs
                // follows changes made while it is shown; the title test is a substring match.
                if (currentScreen instanceof net.minecraft.class_465<?> profileScreen
                        && profileScreen.method_25440().getString().contains(config.profileScreenTitle)) {

                    net.minecraft.class_1703 menu = client.field_1724.field_7512;

                    // Indices 45 to 53 are read, so menus with fewer than 54 slots are skipped.
                    if (menu.field_7761.size() >= 54) {

                        for (int i = 0; i < 9; i++) {
                            // Slot 45 + i goes to buffSlots[i], filling indices 0 to 8.
                            ProfileTracker.buffSlots[i] = menu.field_7761.get(45 + i)
                                                                  .method_7677().method_7972();
                        }
                        // Stamped before parsing; renderWidget treats 0 as never read, and this
                        // time is passed with the current time to remainingSecs for every
                        // countdown.
                        ProfileTracker.lastReadTime    = System.currentTimeMillis();
                        ProfileTracker.parsedBuffs = parseSlots();
                    }
                }
            }
        });

        // Only a player and the two config flags gate drawing; ServerGuard is not checked here, so
        // buffs parsed earlier still draw.
        HudRenderCallback.EVENT.register((guiGraphics, delta) -> {
            net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
            if (mc.field_1724 == null) return;
            ModConfig config = ModConfig.get();
            if (!config.profileBuffEnabled || !config.profileWidgetEnabled) return;
            renderWidget(guiGraphics, mc, config);
        });
    }

    /**
     * Builds a new list from buffSlots, skipping null, empty, "No Buff" and blank-named stacks. A
     * stack with no lore or no matching lines still yields an ActiveBuff with no effects, which
     * the widget shows without a timer. Each matching line becomes a BuffEffect whose label is the
     * token, a space, then the label with § colour codes removed, e.g. token "X" and "§aSpeed"
     * give "X Speed".
     */
    public static List<ProfileTracker.ActiveBuff> parseSlots() {
        List<ProfileTracker.ActiveBuff> result = new ArrayList<>();
        for (net.minecraft.class_1799 stack : ProfileTracker.buffSlots) {
            if (stack == null || stack.method_7960()) continue;

            String name = stack.method_7964().getString();
            if (name.equals("No Buff") || name.isBlank()) continue;

            List<ProfileTracker.BuffEffect> effects = new ArrayList<>();
            net.minecraft.class_9290 lore =
                    stack.method_57824(net.minecraft.class_9334.field_49632);
            if (lore != null) {
                for (net.minecraft.class_2561 line : lore.comp_2400()) {
                    Matcher m = EFFECT_LINE.matcher(line.getString());
                    if (!m.matches()) continue;

                    String emoji   = m.group(1);
                    String label   = m.group(2)
                                              .replaceAll("§[0-9a-fk-orA-FK-OR]", "");
                    // Group 3 holds only digits, but a value past int range makes parseInt throw;
                    // that effect is dropped and the other lines are kept.
                    try {
                        int durSecs = Integer.parseInt(m.group(3));
                        effects.add(new ProfileTracker.BuffEffect(emoji + " " + label, durSecs));
                    } catch (NumberFormatException ignored) {}
                }
            }
            result.add(new ProfileTracker.ActiveBuff(name, effects));
        }
        return result;
    }

    /**
     * Works in two passes over parsedBuffs: the first counts lines and finds the widest text to
     * size the background, the second draws with the same skip rules. A buff with effects is
     * hidden once all of them have run out (maxRemaining 0); a buff without effects always shows,
     * with no timer. Expired effects inside a shown buff are skipped.
     */
    public static void renderWidget(net.minecraft.class_332 g,
                                   net.minecraft.class_310 mc,
                                   ModConfig config) {

        // Nothing is drawn before the first screen read.
        if (ProfileTracker.parsedBuffs.isEmpty() || ProfileTracker.lastReadTime == 0) return;

        long now      = System.currentTimeMillis();
        long readTime = ProfileTracker.lastReadTime;
        // Line height is the font's field_2000 plus 2 pixels of spacing.
        int lineH   = mc.field_1772.field_2000 + 2;
        ModConfig.ProfileTextAlign align = config.profileTextAlign;

        int lineCount = 0;
        int maxW      = 0;

        for (ProfileTracker.ActiveBuff buff : ProfileTracker.parsedBuffs) {
            int maxRem = maxRemaining(buff, now, readTime);
            if (!buff.effects.isEmpty() && maxRem == 0) continue;

            String timeStr = buff.effects.isEmpty() ? "" : formatTime(maxRem);
            maxW = Math.max(maxW,
                    mc.field_1772.method_1727(buff.name + "  " + timeStr));
            lineCount++;

            if (config.profileShowEffectDetails) {
                if (buff.effects.isEmpty()) {
                    lineCount++;
                } else {
                    for (ProfileTracker.BuffEffect e : buff.effects) {
                        if (e.remainingSecs(now, readTime) <= 0) continue;
                        String label = config.profileAbbreviateEffects
                                ? abbreviateLabel(e.label) : e.label;
                        maxW = Math.max(maxW, mc.field_1772.method_1727("  " + label));
                        lineCount++;
                    }
                }
            }
        }
        // When every buff has expired, even the background is skipped.
        if (lineCount == 0) return;

        int screenW = mc.method_22683().method_4486();
        int screenH = mc.method_22683().method_4502();
        // profileWidgetX and profileWidgetY are fractions of the window size from method_4486 and
        // method_4502; e.g. 0.5 on a width of 480 gives x 240.
        int baseX   = (int) (config.profileWidgetX * screenW);
        int baseY   = (int) (config.profileWidgetY * screenH);
        float scale = config.profileWidgetScale;

        net.minecraft.class_4587 pose = g.method_51448();
        // method_46416 places the origin at the anchor with z 200 and method_22905 applies the
        // scale, so all drawing below uses local coordinates from 0,0; method_22909 at the end
        // pairs with this method_22903.
        pose.method_22903();
        pose.method_46416(baseX, baseY, 200.0f);
        pose.method_22905(scale, scale, 1.0f);

        // The background reaches 2 pixels left of and above the text, 4 past maxW on the right and
        // 2 below the last line.
        g.method_25294(-2, -2, maxW + 4, lineCount * lineH + 2, 0x60000000);

        int y = 0;
        for (ProfileTracker.ActiveBuff buff : ProfileTracker.parsedBuffs) {
            int maxRem = maxRemaining(buff, now, readTime);
            if (!buff.effects.isEmpty() && maxRem == 0) continue;

            String namePart = buff.name + "  ";
            String timePart = buff.effects.isEmpty() ? "" : formatTime(maxRem);

            int totalLineW = mc.field_1772.method_1727(namePart)
                                     + mc.field_1772.method_1727(timePart);
            int lineX = alignedX(maxW, totalLineW, align);
            // Timer colour by remaining seconds: above 300, from 61 to 300, and 60 or less each
            // get their own colour; e.g. 90 s takes the middle one.
            int timeColor = maxRem > 300 ? 0xFFFFFFFF
                          : maxRem > 60  ? 0xFFFFAA00
                          :               0xFFFF5555;

            // Name and timer are drawn separately so the timer can take its own colour; the timer
            // starts at the measured width of the name with its two spaces.
            g.method_51433(mc.field_1772, namePart, lineX, y, 0xFFFFD700, true);
            if (!timePart.isEmpty()) {
                g.method_51433(mc.field_1772, timePart,
                        lineX + mc.field_1772.method_1727(namePart), y, timeColor, true);
            }
            y += lineH;

            if (config.profileShowEffectDetails) {
                if (buff.effects.isEmpty()) {
                    // A buff with no parsed effects gets an "(active)" line, matching the extra
                    // line counted in the first pass.
                    String placeholder = "  (active)";
                    g.method_51433(mc.field_1772, placeholder,
                            alignedX(maxW, mc.field_1772.method_1727(placeholder), align),
                            y, 0xFF888888, true);
                    y += lineH;
                } else {
                    for (ProfileTracker.BuffEffect e : buff.effects) {
                        if (e.remainingSecs(now, readTime) <= 0) continue;
                        String label = config.profileAbbreviateEffects
                                ? abbreviateLabel(e.label) : e.label;
                        String effectTxt = "  " + label;
                        g.method_51433(mc.field_1772, effectTxt,
                                alignedX(maxW, mc.field_1772.method_1727(effectTxt), align),
                                y, 0xFFAAAAAA, true);
                        y += lineH;
                    }
                }
            }
        }

        pose.method_22909();
    }

    /**
     * Clamped at 0 so a line wider than maxW never starts left of the background. E.g. maxW 100
     * and textW 60 give 20 for CENTER, 40 for RIGHT and 0 for any other alignment.
     */
    private static int alignedX(int maxW, int textW,
                                ModConfig.ProfileTextAlign align) {
        return switch (align) {
            case CENTER -> Math.max(0, (maxW - textW) / 2);
            case RIGHT  -> Math.max(0, maxW - textW);
            default     -> 0;
        };
    }

    /**
     * Returns {x, y, width, height} in screen pixels, counting lines and width as renderWidget
     * does but multiplying sizes by the scale. Before the first read it returns a box 130 scaled
     * pixels wide and 2 or 4 lines tall, so the widget keeps an area while it has nothing to show.
     */
    public static int[] getWidgetBounds(net.minecraft.class_310 mc, ModConfig config) {
        int screenW = mc.method_22683().method_4486();
        int screenH = mc.method_22683().method_4502();
        int bx = (int) (config.profileWidgetX * screenW);
        int by = (int) (config.profileWidgetY * screenH);
        float scale = config.profileWidgetScale;
        // The scaled line height is truncated once per line, so the total can be a few pixels off
        // the drawn height lines × (font height + 2) × scale.
        int lineH = (int) ((mc.field_1772.field_2000 + 2) * scale);

        if (ProfileTracker.parsedBuffs.isEmpty() || ProfileTracker.lastReadTime == 0) {

            return new int[]{ bx, by, (int) (130 * scale),
                    lineH * (config.profileShowEffectDetails ? 4 : 2) };
        }

        long now      = System.currentTimeMillis();
        long readTime = ProfileTracker.lastReadTime;
        int lines   = 0;
        int maxW    = 0;
        for (ProfileTracker.ActiveBuff buff : ProfileTracker.parsedBuffs) {
            int maxRem = maxRemaining(buff, now, readTime);
            if (!buff.effects.isEmpty() && maxRem == 0) continue;
            String timeStr = buff.effects.isEmpty() ? "" : formatTime(maxRem);
            maxW = Math.max(maxW, mc.field_1772.method_1727(buff.name + "  " + timeStr));
            lines++;
            if (config.profileShowEffectDetails) {
                if (buff.effects.isEmpty()) {
                    lines++;
                } else {
                    for (ProfileTracker.BuffEffect e : buff.effects) {
                        if (e.remainingSecs(now, readTime) <= 0) continue;
                        String label = config.profileAbbreviateEffects
                            ? abbreviateLabel(e.label) : e.label;
                        maxW = Math.max(maxW, mc.field_1772.method_1727("  " + label));
                        lines++;
                    }
                }
            }
        }
        // When everything has expired it uses the same width but always two lines.
        if (lines == 0) return new int[]{ bx, by, (int)(130 * scale), lineH * 2 };
        // Adds 6 scaled pixels of width and 4 of height, the background's margins; e.g. scale 2
        // adds 12 and 8.
        return new int[]{ bx, by, (int) (maxW * scale) + (int)(6*scale), lines * lineH + (int)(4*scale) };
    }

    /**
     * Expects the "<token> <name>[:value]" form built by parseSlots. Keeps everything up to and
     * including the first space, shortens the name before any colon, and puts the colon part back.
     * Exact matches win; otherwise the first entry the name starts with is replaced and the rest
     * kept. E.g. "X Health Regeneration: 5" gives "X HR: 5", and "X Hunger II" gives "X HG II". A
     * label without a space, or with no matching name, comes back unchanged.
     */
    static String abbreviateLabel(String label) {

        int spaceIdx = label.indexOf(' ');
        if (spaceIdx < 0) return label;
        String emojiPrefix = label.substring(0, spaceIdx + 1);
        String rest = label.substring(spaceIdx + 1);
        int colonIdx = rest.indexOf(':');
        // The name is trimmed so "Health : 5" still matches exactly; the value part keeps its
        // colon.
        String namePart  = (colonIdx >= 0 ? rest.substring(0, colonIdx) : rest).trim();
        String valuePart = colonIdx >= 0 ? rest.substring(colonIdx) : "";

        for (String[] pair : ABBREV_TABLE) {
            if (namePart.equals(pair[0])) {
                return emojiPrefix + pair[1] + valuePart;
            }
        }

        for (String[] pair : ABBREV_TABLE) {
            if (namePart.startsWith(pair[0])) {
                String levelSuffix = namePart.substring(pair[0].length());
                return emojiPrefix + pair[1] + levelSuffix + valuePart;
            }
        }
        return label;
    }

    /**
     * Longest remaining time among the effects, never below 0; an empty list also gives 0, which
     * is why callers test effects.isEmpty() before treating 0 as expired.
     */
    private static int maxRemaining(ProfileTracker.ActiveBuff buff, long nowMs, long readTimeMs) {
        int max = 0;
        for (ProfileTracker.BuffEffect e : buff.effects)
            max = Math.max(max, e.remainingSecs(nowMs, readTimeMs));
        return max;
    }

    /**
     * E.g. 0 gives "expired", 45 gives "45s", 125 gives "2m 05s", and 3725 gives "1h 02m", since
     * seconds are dropped once an hour is reached.
     */
    public static String formatTime(int secs) {
        if (secs <= 0) return "expired";
        if (secs < 60) return secs + "s";
        int m = secs / 60, s = secs % 60;
        if (m < 60) return m + "m " + String.format("%02d", s) + "s";
        int h = m / 60, mm = m % 60;
        return h + "h " + String.format("%02d", mm) + "m";
    }
}
