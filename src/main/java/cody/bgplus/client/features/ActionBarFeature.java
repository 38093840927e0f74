package cody.bgplus.client.features;

import cody.bgplus.client.ActionBarTracker;
import cody.bgplus.client.ServerGuard;
import cody.bgplus.client.config.ModConfig;
import cody.bgplus.client.gui.HudLayoutScreen;
import cody.bgplus.client.mixin.ChatScreenAccessor;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_408;
import net.minecraft.class_437;
import net.minecraft.class_4587;

/**
 * Renders the action-bar stats as a HUD widget and draws the current chat-channel label.
 * Layout chosen via {@link ModConfig.ActionBarMode}:
 *  - WHOLE: the entire bar as one widget (segments joined by " | ", optional background strip).
 *  - otherwise: each segment ("❤ 20/20") at its own position and scale.
 * Both widgets and the chat-channel label are positioned in the {@link HudLayoutScreen}.
 */
@Environment(EnvType.CLIENT)
public class ActionBarFeature {

    /** A single rendered segment: the formatted styled component plus its plain text. */
    public record Stat(class_2561 component, String text) {}

    /** Placeholder shown on the editor when no bar is live yet. Index-stable: 0=❤, 1=🧪, 2=⚔/misc. */
    public static final String EDITOR_PLACEHOLDER = "❤ 20/20 | 🧪 11/20 | ⚔ 5";

    /**
     * Captures the first run of digits, so "❤ 17/20" yields 17 and the maximum after the slash is
     * ignored.
     */
    private static final Pattern FIRST_NUM = Pattern.compile("(\\d+)");
    /** Translucent black backdrop so stat text reads on busy backgrounds. */
    private static final int PANEL_ARGB = 0x90000000;

    /** Last seen flash-stat value and time the recolor started. */
    private static int lastFlashValue = Integer.MIN_VALUE;
    private static long flashStartMs = 0L;
    /**
     * Zero means no flash has started yet; resolveColor treats it as "no flash".
     */
    private static int flashColorArgb = 0;
    /** Position in the channel-cycle list; -1 before the first cycle. */
    private static int channelCycleIndex = -1;

    /**
     * Each call adds another render listener and another tick listener, so call this once.
     */
    public void register() {
        HudRenderCallback.EVENT.register((g, delta) -> {
            class_310 mc = class_310.method_1551();
            if (mc.field_1724 == null) return;
            if (!ServerGuard.isAllowed()) return;
            if (mc.field_1755 instanceof HudLayoutScreen) return; // the editor draws its own preview
            ModConfig config = ModConfig.get();
            if (config.actionBarEnabled) renderWidget(g, mc, config, false);
            // The channel label is independent of actionBarEnabled and can show while the bar is
            // off.
            if (config.chatChannelEnabled
                    && (!config.chatChannelOnlyWhenChatOpen || mc.field_1755 instanceof class_408)) {
                renderChannel(g, mc, config, false);
            }
        });

        // While the chat input is open, recolor its text by the current channel. Re-applied each tick.
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            ModConfig config = ModConfig.get();
            if (!config.chatChannelColorInput) return;
            if (!ServerGuard.isAllowed()) return;
            class_437 screen = client.field_1755;
            if (screen instanceof class_408 chatScreen) {
                class_342 input = ((ChatScreenAccessor) chatScreen).bgplus_getInput();
                if (input != null) input.method_1868(currentChannelColor(config, 0xE0E0E0));
            }
        });
    }

    /** The shared styled-stat renderer: right color per stat, transient flash, with shadow. */
    private static void drawStat(class_332 g, class_310 mc, Stat s, int x, int y, ModConfig config) {
        int color = resolveColor(s, config);
        // A color of 0 means "no override", so the component keeps the server's own styling on a
        // white base.
        if (color != 0) g.method_51433(mc.field_1772, s.text(), x, y, color, true);
        else g.method_51439(mc.field_1772, s.component(), x, y, -1, true);
    }

    /** Right color for a stat: a transient flash if it just changed, else a match in the color map, else none (0). */
    private static int resolveColor(Stat s, ModConfig config) {
        // The flash only recolors segments that contain the flash match text. Other stats fall
        // through to the color map.
        if (config.actionBarFlashEnabled && flashColorArgb != 0
                && config.actionBarFlashMatch != null && !config.actionBarFlashMatch.isBlank()
                && s.text().contains(config.actionBarFlashMatch)
                && System.currentTimeMillis() - flashStartMs < config.actionBarFlashSeconds * 1000L) {
            return flashColorArgb;
        }
        // First matching entry wins, so list order matters. Matching is case-sensitive.
        for (String entry : config.actionBarStatColors) {
            int eq = entry.indexOf('=');
            // Entries with no '=' or with nothing before it are skipped.
            if (eq <= 0) continue;
            String match = entry.substring(0, eq).trim();
            // An unparsable color yields 0, which leaves the component's own styling.
            if (!match.isEmpty() && s.text().contains(match)) return parseColor(entry.substring(eq + 1), 0);
        }
        return 0;
    }

    /** Track the flash stat each frame; on a change start a timed recolor (red dip / green rise). */
    private static void updateFlash(ModConfig config) {
        if (!config.actionBarFlashEnabled || config.actionBarFlashMatch == null || config.actionBarFlashMatch.isBlank()) return;
        Integer cur = null;
        for (Stat s : currentStats(config)) {
            // Only the first segment containing the match is read. If it has no number, cur stays
            // null.
            if (!s.text().contains(config.actionBarFlashMatch)) continue;
            Matcher m = FIRST_NUM.matcher(s.text());
            // Digits too large for an int fail to parse, so that frame leaves the tracked value
            // unchanged.
            if (m.find()) try { cur = Integer.parseInt(m.group(1)); } catch (Exception ignored) {}
            break;
        }
        if (cur == null) return;
        // The first reading only sets the baseline. After that, 20 then 17 starts the hurt color
        // and 17 then 20 starts the heal color.
        if (lastFlashValue != Integer.MIN_VALUE && cur != lastFlashValue) {
            boolean hurt = cur < lastFlashValue;
            flashColorArgb = parseColor(hurt ? config.actionBarHurtColor : config.actionBarHealColor,
                    hurt ? 0xFF8B0000 : 0xFF55FF55);
            flashStartMs = System.currentTimeMillis();
        }
        lastFlashValue = cur;
    }

    /** Parses a hex color ("#ff8800", "ff8800", or 8-digit ARGB) to ARGB; up to 6 digits are made opaque. */
    public static int parseColor(String hex, int fallback) {
        if (hex == null) return fallback;
        String s = hex.trim().replace("#", "");
        if (s.isEmpty()) return fallback;
        try {
            long v = Long.parseLong(s, 16);
            // Up to 6 digits are forced opaque: "ff8800" gives 0xFFFF8800 and "88" gives
            // 0xFF000088. Longer input is taken as ARGB, so "80ff8800" gives 0x80FF8800.
            return s.length() <= 6 ? 0xFF000000 | (int) (v & 0xFFFFFFL) : (int) v;
        } catch (Exception e) { return fallback; }
    }

    /**
     * The live stat segments. Prefers the styled component siblings (which carry the server's own
     * per-segment colors), filtered by the exclude regex and skipping " | " separators. Falls back to
     * splitting the flattened text on the configurable regex when no sibling yields a stat.
     */
    public static List<Stat> currentStats(ModConfig config) {
        List<Stat> out = new ArrayList<>();
        Pattern exclude = compileExclude(config);
        class_2561 root = ActionBarTracker.lastComponent;
        // If siblings exist but every one is filtered out, the flattened-text split below is used
        // instead.
        if (root != null && !root.method_10855().isEmpty()) {
            for (class_2561 sib : root.method_10855()) {
                String t = sib.getString().trim();
                if (t.isEmpty() || isSeparator(t)) continue;
                if (exclude != null && exclude.matcher(t).find()) continue;
                out.add(new Stat(sib, t));
            }
            if (!out.isEmpty()) return out;
        }
        // Fallback: split the flattened text (single-component server configs).
        String text = ActionBarTracker.lastText;
        if (text == null || text.isBlank()) return out;
        String[] parts;
        // An invalid split regex turns the whole text into one segment instead of throwing.
        try { parts = text.trim().split(config.actionBarSplitRegex); }
        catch (Exception badRegex) { parts = new String[]{ text.trim() }; }
        for (String p : parts) {
            String t = p.trim();
            if (t.isEmpty() || isSeparator(t)) continue;
            if (exclude != null && exclude.matcher(t).find()) continue;
            out.add(new Stat(class_2561.method_43470(t), t));
        }
        return out;
    }

    /** {@link #currentStats} or the editor placeholder stats when nothing is live yet. */
    public static List<Stat> statsOrPlaceholder(ModConfig config) {
        List<Stat> live = currentStats(config);
        if (!live.isEmpty()) return live;
        List<Stat> ph = new ArrayList<>();
        // The split tolerates spaces around '|', giving three stats in the index order that the
        // per-stat positions rely on.
        for (String s : EDITOR_PLACEHOLDER.split("\\s*\\|\\s*")) ph.add(new Stat(class_2561.method_43470(s), s));
        return ph;
    }

    /** Plain-text view of {@link #statsOrPlaceholder} (used by the editor). */
    public static List<String> segmentsOrPlaceholder(ModConfig config) {
        List<String> out = new ArrayList<>();
        for (Stat s : statsOrPlaceholder(config)) out.add(s.text());
        return out;
    }

    /** A lone " | " separator segment (whitespace-only allowed) — not a stat. */
    private static boolean isSeparator(String trimmed) {
        // The whole string must be pipes or whitespace, so "||" is a separator too. Empty strings
        // are rejected before this call.
        return trimmed.matches("[|\\s]+");
    }

    // --- chat-channel label ---

    /** The current chat channel: the {@link ChatChannelManager} channel if active, else the
     *  action-bar segment containing the configured match text, else null. */
    public static Stat currentChannel(ModConfig config) {
        ChatChannelManager.Channel bg = ChatChannelManager.active();
        if (bg != null) return new Stat(class_2561.method_43470(bg.label), bg.label);
        String match = config.chatChannelMatch;
        if (match == null || match.isBlank()) return null;

        // Fallback: scan the action-bar siblings, then the split flattened text, for the channel label.
        class_2561 root = ActionBarTracker.lastComponent;
        if (root != null && !root.method_10855().isEmpty()) {
            // Unlike currentStats, this scan applies no exclude or separator filter, so a segment
            // hidden from the bar can still be the channel.
            for (class_2561 sib : root.method_10855()) {
                String t = sib.getString().trim();
                if (t.contains(match)) return new Stat(sib, t);
            }
        }
        String text = ActionBarTracker.lastText;
        if (text == null || text.isBlank()) return null;
        String[] parts;
        try { parts = text.trim().split(config.actionBarSplitRegex); }
        catch (Exception e) { parts = new String[]{ text.trim() }; }
        for (String p : parts) {
            String t = p.trim();
            if (t.contains(match)) return new Stat(class_2561.method_43470(t), t);
        }
        return null;
    }

    /** {@link #currentChannel} or a placeholder when none is live (for the editor preview). */
    public static Stat channelOrPlaceholder(ModConfig config) {
        Stat live = currentChannel(config);
        return live != null ? live : new Stat(class_2561.method_43470("✉ general"), "✉ general");
    }

    /** Draw the channel label at its saved position (shared by the HUD and the editor). */
    public static void renderChannel(class_332 g, class_310 mc, ModConfig config, boolean editorPreview) {
        Stat ch = editorPreview ? channelOrPlaceholder(config) : currentChannel(config);
        if (ch == null) return;
        int screenW = mc.method_22683().method_4486();
        int screenH = mc.method_22683().method_4502();
        int x = (int) (config.chatChannelX * screenW);
        int y = (int) (config.chatChannelY * screenH);
        class_4587 pose = g.method_51448();
        pose.method_22903();
        // Translate before scale, so the label scales about its saved top-left corner and the
        // saved fraction stays in unscaled screen units.
        pose.method_46416(x, y, 200.0F);
        pose.method_22905(config.chatChannelScale, config.chatChannelScale, 1.0F);
        if (config.actionBarBackground) {
            // The 2-pixel padding is in scaled space, so it grows with chatChannelScale.
            g.method_25294(-2, -2, mc.field_1772.method_1727(ch.text()) + 2, mc.field_1772.field_2000 + 1, PANEL_ARGB);
        }
        // Drawing the component keeps the server's per-segment colors for the label.
        g.method_51439(mc.field_1772, ch.component(), 0, 0, 0xFFFFFFFF, true);
        // Must pair with the push above, or later HUD drawing inherits this translate and scale.
        pose.method_22909();
    }

    /** Rendered bounds {x,y,w,h} of the channel label, for hit-testing in the editor. */
    public static int[] getChannelBounds(class_310 mc, ModConfig config) {
        int screenW = mc.method_22683().method_4486();
        int screenH = mc.method_22683().method_4502();
        float scale = config.chatChannelScale;
        String text = channelOrPlaceholder(config).text();
        // The box omits the 2-pixel background padding. Only width and height are scaled, because
        // drawing scales about the top-left.
        return new int[]{
                (int) (config.chatChannelX * screenW), (int) (config.chatChannelY * screenH),
                (int) (mc.field_1772.method_1727(text) * scale), (int) (mc.field_1772.field_2000 * scale)
        };
    }

    /** Input-bar color for the active chat layer: its own color if a managed channel is active,
     *  else the color mapped to the current channel label's keyword, else {@code def}. */
    public static int currentChannelColor(ModConfig config, int def) {
        ChatChannelManager.Channel bg = ChatChannelManager.active();
        if (bg != null) return bg.inputColor;
        Stat ch = currentChannel(config);
        if (ch == null) return def;
        // Keywords match case-insensitively, and the first matching entry wins.
        String t = ch.text().toLowerCase();
        for (String entry : config.chatChannelColors) {
            int eq = entry.indexOf('=');
            if (eq <= 0) continue;
            String kw = entry.substring(0, eq).trim().toLowerCase();
            // A bad color after '=' yields def rather than 0.
            if (!kw.isEmpty() && t.contains(kw)) return parseColor(entry.substring(eq + 1), def);
        }
        return def;
    }

    /** Cycle to the next channel in the ordered list: command channels (configured slash commands)
     *  first, then the {@link ChatChannelManager} layers. Picking a command channel clears the active
     *  managed layer and sends the command; managed layers are switched locally and their message is
     *  shown to the player. Returns whether a selection was made. */
    public static boolean cycleChannel(class_310 mc, ModConfig config) {
        // The command path sends through the last of these three, so all three must be present.
        if (mc == null || mc.field_1724 == null || mc.field_1724.field_3944 == null) return false;
        List<String> cmds = config.chatChannelCycleCommands;
        int sc = cmds == null ? 0 : cmds.size();
        List<String> bgIds = ChatChannelManager.eligibleIds();
        int total = sc + bgIds.size();
        if (total == 0) return false;

        // Current position: in the managed part follow the active layer; else the command layer.
        ChatChannelManager.Channel activeBg = ChatChannelManager.active();
        // If the active layer is no longer eligible, indexOf gives -1 and is clamped to the first
        // managed slot.
        int cur = activeBg != null ? sc + Math.max(0, bgIds.indexOf(activeBg.id)) : channelCycleIndex;

        // Wraps into 0..total-1 even for a stale index. From -1 the result is 0, and from 5 with
        // total 3 it is 0.
        int next = ((cur + 1) % total + total) % total;
        channelCycleIndex = next;

        if (next < sc) {
            // Command-channel layer: drop the managed layer, then run the slash command.
            ChatChannelManager.clear();
            String cmd = cmds.get(next).trim();
            // An empty entry still cleared the managed layer and advanced the index, but reports
            // no selection.
            if (cmd.isEmpty()) return false;
            // One leading slash is stripped, so "/g" and "g" configure the same channel.
            if (cmd.startsWith("/")) cmd = cmd.substring(1);
            mc.field_1724.field_3944.method_45730(cmd);
        } else {
            String id = bgIds.get(next - sc);
            // setActive's return value is shown to the player as a non-overlay message.
            mc.field_1724.method_7353(class_2561.method_43470(ChatChannelManager.setActive(id)), false);
        }
        return true;
    }

    /** Hit-test the channel label (for drag). */
    public static boolean isOverChannel(class_310 mc, ModConfig config, double mouseX, double mouseY) {
        int[] b = getChannelBounds(mc, config);
        // Edges are inclusive on all four sides.
        return mouseX >= b[0] && mouseX <= b[0] + b[2] && mouseY >= b[1] && mouseY <= b[1] + b[3];
    }

    private static Pattern compileExclude(ModConfig config) {
        if (config.actionBarExcludeRegex == null || config.actionBarExcludeRegex.isBlank()) return null;
        // An invalid exclude regex disables exclusion rather than throwing. The pattern is
        // recompiled on every call.
        try { return Pattern.compile(config.actionBarExcludeRegex); } catch (Exception e) { return null; }
    }

    // --- per-stat positioning ---

    /** Saved X for stat {@code i}, or a default of 0.4. */
    public static float statX(ModConfig c, int i) {
        return i < c.actionBarStatX.size() ? c.actionBarStatX.get(i) : 0.40f;
    }

    /** Saved Y for stat {@code i}, or a staircased default starting at 0.8. */
    public static float statY(ModConfig c, int i) {
        // The default staircase gives stat 2 a Y of 0.86.
        return i < c.actionBarStatY.size() ? c.actionBarStatY.get(i) : 0.80f + i * 0.03f;
    }

    /** Sets stat {@code i}'s position, growing the lists with sensible defaults as needed. */
    public static void setStatPos(ModConfig c, int i, float x, float y) {
        while (c.actionBarStatX.size() <= i) c.actionBarStatX.add(0.40f);
        while (c.actionBarStatY.size() <= i) c.actionBarStatY.add(0.80f + c.actionBarStatY.size() * 0.03f);
        // Padding uses the same defaults statX and statY return, so untouched stats keep their
        // place when a later one is set.
        c.actionBarStatX.set(i, x);
        c.actionBarStatY.set(i, y);
    }

    // --- per-stat scaling ---

    /** Saved scale for stat {@code i}, or the global {@link ModConfig#actionBarScale} fallback. */
    public static float statScale(ModConfig c, int i) {
        return i < c.actionBarStatScale.size() ? c.actionBarStatScale.get(i) : c.actionBarScale;
    }

    /** Sets stat {@code i}'s scale, growing the list seeded from the global scale as needed. */
    public static void setStatScale(ModConfig c, int i, float scale) {
        while (c.actionBarStatScale.size() <= i) c.actionBarStatScale.add(c.actionBarScale);
        // Padded entries copy the current global scale and stop following later changes to it,
        // unlike the fallback in statScale.
        c.actionBarStatScale.set(i, scale);
    }

    // --- WHOLE mode ---

    /** Draws the bar: as one widget in WHOLE mode, else each stat at its own position. */
    public static void renderWidget(class_332 g, class_310 mc, ModConfig config, boolean editorPreview) {
        int screenW = mc.method_22683().method_4486();
        int screenH = mc.method_22683().method_4502();
        float scale = config.actionBarScale;
        int lineH = mc.field_1772.field_2000;

        // Only live frames update the flash state, so opening the editor leaves it unchanged.
        if (!editorPreview) updateFlash(config);
        List<Stat> stats = editorPreview ? statsOrPlaceholder(config) : currentStats(config);
        // With no live stats, nothing draws, not even the background.
        if (stats.isEmpty()) return;

        if (config.actionBarMode == ModConfig.ActionBarMode.WHOLE) {
            int baseX = (int) (config.actionBarWidgetX * screenW);
            int baseY = (int) (config.actionBarWidgetY * screenH);
            class_4587 pose = g.method_51448();
            pose.method_22903();
            // Translate then scale, as in renderChannel, so the widget scales about its saved
            // corner.
            pose.method_46416(baseX, baseY, 200.0F);
            pose.method_22905(scale, scale, 1.0F);
            if (config.actionBarVertical) {
                // Widest line sizes the background; text stacks top-to-bottom.
                int w = 0;
                for (Stat s : stats) w = Math.max(w, mc.field_1772.method_1727(s.text()));
                if (config.actionBarBackground) g.method_25294(-2, -2, w + 2, stats.size() * lineH + 1, PANEL_ARGB);
                for (int i = 0; i < stats.size(); i++) drawStat(g, mc, stats.get(i), 0, i * lineH, config);
            } else {
                int sepW = mc.field_1772.method_1727(" | ");
                int total = 0;
                // Widths plus one separator between each pair. For example, widths 40, 50 and 20
                // with a separator of 10 total 130.
                for (int i = 0; i < stats.size(); i++) { total += mc.field_1772.method_1727(stats.get(i).text()); if (i < stats.size() - 1) total += sepW; }
                if (config.actionBarBackground) g.method_25294(-2, -2, total + 2, lineH + 1, PANEL_ARGB);
                int x = 0;
                for (int i = 0; i < stats.size(); i++) {
                    drawStat(g, mc, stats.get(i), x, 0, config);
                    x += mc.field_1772.method_1727(stats.get(i).text());
                    // Separators use a fixed grey and ignore flash and color mapping.
                    if (i < stats.size() - 1) { g.method_51433(mc.field_1772, " | ", x, 0, 0xFFAAAAAA, true); x += sepW; }
                }
            }
            pose.method_22909();
        } else {
            // Per-stat: each stat at its own position with its own scale.
            for (int i = 0; i < stats.size(); i++) {
                // Index i maps to position slot i, so a stat appearing or vanishing shifts the
                // later stats to other slots.
                int x = (int) (statX(config, i) * screenW);
                int y = (int) (statY(config, i) * screenH);
                float sScale = statScale(config, i);
                class_4587 pose = g.method_51448();
                pose.method_22903();
                pose.method_46416(x, y, 200.0F);
                pose.method_22905(sScale, sScale, 1.0F);
                if (config.actionBarBackground) g.method_25294(-2, -2, mc.field_1772.method_1727(stats.get(i).text()) + 2, lineH + 1, PANEL_ARGB);
                drawStat(g, mc, stats.get(i), 0, 0, config);
                pose.method_22909();
            }
        }
    }

    /** Rendered bounds {x,y,w,h} of the whole-bar widget, for hit-testing/selection. */
    public static int[] getWidgetBounds(class_310 mc, ModConfig config) {
        int screenW = mc.method_22683().method_4486();
        int screenH = mc.method_22683().method_4502();
        float scale = config.actionBarScale;
        int lineH = mc.field_1772.field_2000;
        // Always sized from live or placeholder stats, so the editor has a box even before any bar
        // arrives. The box is computed the same way in either mode.
        List<Stat> stats = statsOrPlaceholder(config);
        int w, h;
        if (config.actionBarVertical) {
            int mw = 0;
            for (Stat s : stats) mw = Math.max(mw, mc.field_1772.method_1727(s.text()));
            w = mw; h = stats.size() * lineH;
        } else {
            int sepW = mc.field_1772.method_1727(" | ");
            int total = 0;
            for (int i = 0; i < stats.size(); i++) { total += mc.field_1772.method_1727(stats.get(i).text()); if (i < stats.size() - 1) total += sepW; }
            // Must mirror the width sum in renderWidget, or hit-testing drifts from what is drawn.
            w = total; h = lineH;
        }
        return new int[]{ (int) (config.actionBarWidgetX * screenW), (int) (config.actionBarWidgetY * screenH),
                (int) (w * scale), (int) (h * scale) };
    }

    /** Rendered bounds {x,y,w,h} of stat {@code i}, for hit-testing in per-stat mode. */
    public static int[] getStatBounds(class_310 mc, ModConfig config, int i, List<String> segs) {
        int screenW = mc.method_22683().method_4486();
        int screenH = mc.method_22683().method_4502();
        float scale = statScale(config, i);
        // An index past the segment list gives a zero-width box at the saved position.
        String seg = i < segs.size() ? segs.get(i) : "";
        int w = (int) (mc.field_1772.method_1727(seg) * scale);
        int h = (int) (mc.field_1772.field_2000 * scale);
        return new int[]{ (int) (statX(config, i) * screenW), (int) (statY(config, i) * screenH), w, h };
    }
}
