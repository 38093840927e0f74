/*
 * Keeps the party roster current from chat, links it to the party relay and draws the roster
 * panel. Chat lines reach onChat, which edits PartyTracker and, only inside the window opened by
 * requestRefresh, parses and hides the /p reply. onTick then points PartyRelayClient at a channel
 * named after the leader, sends your health and buffs when they change or go stale, and turns each
 * member's alive/low transitions, kept in STATES, into alert sounds. renderWidget and
 * getWidgetBounds build the same rows, header and width, substituting two preview names when the
 * roster is empty so the editor box matches the drawn panel.
 */
package cody.bgplus.client.features;

import cody.bgplus.client.ActionBarTracker;
import cody.bgplus.client.PartyTracker;
import cody.bgplus.client.ProfileTracker;
import cody.bgplus.client.ServerGuard;
import cody.bgplus.client.community.PartyRelayClient;
import cody.bgplus.client.config.ModConfig;
import cody.bgplus.client.gui.HudLayoutScreen;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4587;
import net.minecraft.class_7923;
import net.minecraft.class_9296;
import net.minecraft.class_9334;

/**
 * Party HUD and party link.
 * <p>
 * Roster: the party join/leave chat lines update {@link PartyTracker} directly and call
 * {@link #requestRefresh()}, which sends {@code /p}; for a few seconds its reply is read and
 * hidden from chat (PartyChatMixin → {@link #onChat}): a {@code Leader: name} line, a
 * {@code Members: a, b, c} line (an optional "Party " prefix and "(N)" count allowed), or a line
 * saying you are not in a party.
 * <p>
 * Each tick it drives {@link PartyRelayClient} on the party's channel and shares your health
 * (the action bar's ❤ value, else vanilla health) and your profile buffs. Members' health comes
 * from the relay, else from their loaded entity; a death or a drop to the low-health threshold
 * plays the party alert sounds, and your own low health plays the self alert. Members glow in
 * partyGlowColor through PartyGlowMixin.
 */
@Environment(EnvType.CLIENT)
public class PartyFeature {

    /**
     * Names are limited to letters, digits and underscore, so a join line naming anyone with other
     * characters matches nothing.
     */
    private static final Pattern SELF_JOIN = Pattern.compile("You successfully joined ([A-Za-z0-9_]+)'s party\\.");
    private static final Pattern OTHER_JOIN = Pattern.compile("([A-Za-z0-9_]+) joined your party!");
    private static final Pattern OTHER_LEFT = Pattern.compile("([A-Za-z0-9_]+) has left the party\\.");
    /**
     * Accepts "Leader: Bob", "Members: a, b" and forms like "Party Members (3): a, b, c"; group 1
     * is the label, group 2 the raw name list.
     */
    private static final Pattern LIST_LINE = Pattern.compile(
            "^(?:Party\\s+)?(Leader|Members?)(?:\\s*\\(\\d+\\))?\\s*:\\s*(.+)$", Pattern.CASE_INSENSITIVE);
    /**
     * Each find pulls one name out of the list text, so commas and other separators are skipped; a
     * run longer than 16 characters comes out as several pieces.
     */
    private static final Pattern NAME = Pattern.compile("[A-Za-z0-9_]{1,16}");
    /**
     * Matches text like "❤ 1,250 / 2,000", giving groups "1,250" and "2,000"; commas are stripped
     * before parsing.
     */
    private static final Pattern HEART = Pattern.compile("\u2764\\s*([\\d,.]+)\\s*/\\s*([\\d,.]+)");
    /**
     * How long after /p is sent its reply lines are parsed and hidden.
     */
    private static final long REPLY_WINDOW_MS = 3000;

    private static final int ROW_H = 11;
    private static final int BAR_W = 40;
    private static final List<String> PREVIEW = List.of("Steve", "Alex");
    /**
     * {hp, max, alive} for each preview name, in the layout health() returns: Steve at 80 % draws
     * a green bar, Alex at 35 % a yellow one.
     */
    private static final float[][] PREVIEW_HEALTH = { { 16, 20, 1 }, { 7, 20, 1 } };

    /**
     * Epoch ms until which non-join chat is read as the /p reply; 0 closes the window, as after a
     * "not in a party" reply.
     */
    private static volatile long awaitingUntil = 0;

    /** Per member (lowercased): last seen alive / low, so alerts fire once per change. */
    private static final Map<String, boolean[]> STATES = new HashMap<>();
    /**
     * Player-head stacks cached by lowercased name, so each head is built once and reused every
     * frame; nothing here removes entries.
     */
    private static final Map<String, class_1799> FACES = new HashMap<>();

    /**
     * Last health values sent to the relay; -1 makes the first linked tick send.
     */
    private int lastHp = -1, lastMax = -1;
    private boolean lastAlive = true, selfLow = false;
    /**
     * lastBuffRead holds the ProfileTracker.lastReadTime last sent; -1 makes the first linked tick
     * send buffs.
     */
    private long lastHealthSentMs = 0, lastBuffSentMs = 0, lastBuffRead = -1;

    public void register() {
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> {
            // Waits 3 s on a daemon thread, then hands the work to client.execute, so the config
            // and server checks and the /p command run on the client thread without stalling it
            // during the wait.
            Thread t = new Thread(() -> {
                try { Thread.sleep(3000); } catch (InterruptedException ignored) {}
                client.execute(() -> {
                    if (ModConfig.get().partyHudEnabled && ServerGuard.isAllowed()) requestRefresh();
                });
            }, "bgplus-party-refresh");
            t.setDaemon(true);
            t.start();
        });
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            PartyTracker.clear();
            // Clearing STATES with the roster makes the first tick after rejoining record
            // baselines instead of firing alerts.
            STATES.clear();
        });
        ClientTickEvents.END_CLIENT_TICK.register(this::onTick);
        HudRenderCallback.EVENT.register((g, delta) -> {
            class_310 mc = class_310.method_1551();
            if (mc.field_1724 == null || PartyTracker.members.isEmpty()) return;
            if (!ModConfig.get().partyHudEnabled || !ServerGuard.isAllowed()) return;
            if (mc.field_1755 instanceof HudLayoutScreen) return; // the editor draws it itself
            renderWidget(g, mc, ModConfig.get(), false);
        });
    }

    // ---- roster ----

    /** Asks the server for the party list ({@code /p}); the reply is read silently. */
    public static void requestRefresh() {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) return;
        // The window opens before the command goes out, so reply lines that arrive quickly are
        // already caught.
        awaitingUntil = System.currentTimeMillis() + REPLY_WINDOW_MS;
        mc.field_1724.field_3944.method_45730("p");
    }

    /** Reads one system chat line; true = hide it (a line of the {@code /p} reply). */
    public static boolean onChat(String text) {
        String me = selfName();
        Matcher m = SELF_JOIN.matcher(text);
        // Joining someone else's party rebuilds the roster from scratch: that leader first, then
        // you.
        if (m.find()) {
            PartyTracker.clear();
            PartyTracker.leader = m.group(1);
            add(m.group(1));
            add(me);
            return false;
        }
        m = OTHER_JOIN.matcher(text);
        if (m.find()) {
            // An empty roster when someone joins yours means you just formed the party, so you are
            // recorded as leader and first member.
            if (PartyTracker.members.isEmpty()) {
                PartyTracker.leader = me;
                add(me);
            }
            add(m.group(1));
            return false;
        }
        m = OTHER_LEFT.matcher(text);
        if (m.find()) {
            String gone = m.group(1);
            // Case-insensitive removal that changes only the member list; PartyTracker.leader is
            // not touched here.
            PartyTracker.members.removeIf(n -> n.equalsIgnoreCase(gone));
            return false;
        }
        // Join and leave lines above are handled at any time; everything else is read only while
        // the /p window is open, so other chat is never hidden.
        if (System.currentTimeMillis() > awaitingUntil) return false;
        // A "not in a party" reply empties the roster, closes the window at once and is hidden.
        if (text.toLowerCase().contains("not in a party")) {
            PartyTracker.clear();
            awaitingUntil = 0;
            return true;
        }
        m = LIST_LINE.matcher(text.trim());
        if (!m.find()) return false;
        List<String> names = new ArrayList<>();
        Matcher n = NAME.matcher(m.group(2));
        while (n.find()) names.add(n.group());
        // A Leader line sets the leader and puts them first if absent, without clearing; a Members
        // line replaces the list and re-adds the known leader first. "Leader: Bob" followed by
        // "Members: Amy, Bob, Cid" ends as [Bob, Amy, Cid].
        if (m.group(1).equalsIgnoreCase("leader")) {
            if (!names.isEmpty()) {
                PartyTracker.leader = names.get(0);
                if (!has(names.get(0))) PartyTracker.members.add(0, names.get(0));
            }
        } else {
            PartyTracker.members.clear();
            if (PartyTracker.leader != null) add(PartyTracker.leader);
            for (String s : names) add(s);
        }
        // Any list line inside the window is hidden, even one that yielded no names.
        return true;
    }

    private static boolean has(String name) {
        for (String s : PartyTracker.members) if (s.equalsIgnoreCase(name)) return true;
        return false;
    }

    /**
     * Skips null, empty and case-insensitive duplicates, keeping the first spelling seen.
     */
    private static void add(String name) {
        if (name != null && !name.isEmpty() && !has(name)) PartyTracker.members.add(name);
    }

    private static String selfName() {
        class_310 mc = class_310.method_1551();
        // Uses a second source for the name when field_1724 is null, so join lines can still add
        // you.
        return mc.field_1724 != null ? mc.field_1724.method_7334().getName() : mc.method_1548().method_1676();
    }

    /** The relay channel of the current party (the same for every member), or null when not in one. */
    public static String partyChannelKey() {
        // Null tells PartyRelayClient.update that there is no channel.
        if (PartyTracker.members.isEmpty()) return null;
        String lead = PartyTracker.leader;
        // Without a known leader, the alphabetically first member (ignoring case) names the
        // channel: [Zed, amy, Bob] gives "party-amy".
        if (lead == null) {
            List<String> sorted = new ArrayList<>(PartyTracker.members);
            sorted.sort(String.CASE_INSENSITIVE_ORDER);
            lead = sorted.get(0);
        }
        // Lower-casing keeps members who see the leader's name with different capitals on one
        // channel.
        return "party-" + lead.toLowerCase();
    }

    // ---- tick: relay, alerts ----

    private void onTick(class_310 mc) {
        ModConfig cfg = ModConfig.get();
        if (mc.field_1724 == null || !ServerGuard.isAllowed()) {
            // All nulls whenever field_1724 is missing or the server guard fails.
            PartyRelayClient.update(null, null, null);
            return;
        }
        PartyRelayClient.update(partyChannelKey(), cfg.communityToken, cfg.communityUsername);
        long now = System.currentTimeMillis();

        float[] self = selfHealth(mc);
        int hp = Math.round(self[0]), max = Math.round(self[1]);
        boolean alive = !mc.field_1724.method_29504();
        boolean linked = PartyRelayClient.isConnected();
        // Health is resent on any change to the rounded hp, the max or the alive state, and
        // otherwise at least every 5 s.
        if (linked && (hp != lastHp || max != lastMax || alive != lastAlive || now - lastHealthSentMs > 5000)) {
            PartyRelayClient.sendHealth(hp, max, alive);
            lastHp = hp;
            lastMax = max;
            lastAlive = alive;
            lastHealthSentMs = now;
        }
        // Zeroing the timestamps while unlinked makes both time checks pass on the first linked
        // tick, so health and buffs go out right after reconnecting.
        if (!linked) lastHealthSentMs = lastBuffSentMs = 0;
        // Buffs go out after each new profile read, and otherwise every 30 s.
        if (linked && cfg.profileBuffEnabled && (ProfileTracker.lastReadTime != lastBuffRead || now - lastBuffSentMs > 30000)) {
            PartyRelayClient.sendBuffs(buffItems());
            lastBuffRead = ProfileTracker.lastReadTime;
            lastBuffSentMs = now;
        }

        // Integer percent test without division: threshold 30 with 6 of 20 hp gives 600 ≤ 600, so
        // low.
        boolean low = alive && max > 0 && hp * 100 <= cfg.selfLowHealthThreshold * max;
        // The alert fires only on the change from not low to low; selfLow then holds until health
        // recovers or you die.
        if (cfg.selfLowHealthNotify && low && !selfLow) {
            AlertSound.play(cfg.selfLowHealthSoundSource, cfg.selfLowHealthVanillaSound, "party-sounds",
                    cfg.selfLowHealthSoundFile, cfg.selfLowHealthVolume / 100f);
        }
        selfLow = low;

        String me = selfName();
        for (String name : PartyTracker.members) {
            // Your own row is skipped here; the self alert above covers you.
            if (name.equalsIgnoreCase(me)) continue;
            float[] h = health(mc, name);
            // Members with no relay data and no loaded entity keep their last recorded state
            // untouched.
            if (h == null) continue;
            // Alive needs both the alive flag and hp above zero.
            boolean mAlive = h[2] > 0 && h[0] > 0;
            boolean mLow = mAlive && h[1] > 0 && h[0] * 100 <= cfg.partyLowHealthThreshold * h[1];
            boolean[] st = STATES.get(name.toLowerCase());
            // A first sighting only records a baseline, so a member already dead or low when first
            // seen triggers nothing.
            if (st != null) {
                // Death alert on alive to dead; the low alert below fires on not low to low.
                if (st[0] && !mAlive && cfg.partyDeathNotify) {
                    AlertSound.play(cfg.partyDeathSoundSource, cfg.partyDeathVanillaSound, "party-sounds",
                            cfg.partyDeathSoundFile, cfg.partyDeathVolume / 100f);
                }
                if (mLow && !st[1] && cfg.partyLowHealthNotify) {
                    AlertSound.play(cfg.partyLowHealthSoundSource, cfg.partyLowHealthVanillaSound, "party-sounds",
                            cfg.partyLowHealthSoundFile, cfg.partyLowHealthVolume / 100f);
                }
            }
            STATES.put(name.toLowerCase(), new boolean[] { mAlive, mLow });
        }
    }

    /** Your health: the action bar's ❤ current/max, else the vanilla values. */
    private static float[] selfHealth(class_310 mc) {
        String ab = ActionBarTracker.lastText;
        if (ab != null) {
            Matcher m = HEART.matcher(ab);
            if (m.find()) {
                try {
                    // "❤ 1,250 / 2,000" yields {1250, 2000}; text like "1.2.3" fails to parse and
                    // falls through to the other values.
                    return new float[] { Float.parseFloat(m.group(1).replace(",", "")),
                            Float.parseFloat(m.group(2).replace(",", "")) };
                } catch (NumberFormatException ignored) {}
            }
        }
        // Reads field_1724 directly; both callers check it is non-null first.
        return new float[] { mc.field_1724.method_6032(), mc.field_1724.method_6063() };
    }

    /** {hp, max, alive 1/0} of a member: you, the relay, or their loaded entity; null if unknown. */
    private static float[] health(class_310 mc, String name) {
        // For yourself, local values are used rather than anything the relay holds.
        if (mc.field_1724 != null && name.equalsIgnoreCase(selfName())) {
            float[] s = selfHealth(mc);
            return new float[] { s[0], s[1], mc.field_1724.method_29504() ? 0f : 1f };
        }
        // Relay data wins over a loaded entity.
        float[] r = PartyRelayClient.getHealth(name);
        if (r != null) return r;
        class_1657 p = playerNamed(mc, name);
        return p == null ? null : new float[] { p.method_6032(), p.method_6063(), p.method_29504() ? 0f : 1f };
    }

    private static class_1657 playerNamed(class_310 mc, String name) {
        if (mc.field_1687 == null) return null;
        // Linear scan of every entity from method_18112, repeated for each member on every call.
        for (class_1297 e : mc.field_1687.method_18112())
            if (e instanceof class_1657 p && p.method_7334().getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    /** Your profile buffs for the relay: {id, name} per buff item. */
    private static JsonArray buffItems() {
        JsonArray arr = new JsonArray();
        for (class_1799 s : ProfileTracker.buffSlots) {
            if (s == null || s.method_7960()) continue;
            String name = s.method_7964().getString();
            // Slots whose name contains "No Buff" are left out of the shared list.
            if (name.contains("No Buff")) continue;
            JsonObject o = new JsonObject();
            o.addProperty("id", class_7923.field_41178.method_10221(s.method_7909()).toString());
            o.addProperty("name", name);
            arr.add(o);
        }
        return arr;
    }

    private static List<class_1799> buffIcons(String name) {
        List<class_1799> out = new ArrayList<>();
        List<String> raw = new ArrayList<>();
        if (name.equalsIgnoreCase(selfName())) {
            // Your own buffs are turned into the same JSON strings the relay returns, so both go
            // through the parser below.
            buffItems().forEach(e -> raw.add(e.toString()));
        } else {
            raw.addAll(PartyRelayClient.getBuffs(name));
        }
        for (String r : raw) {
            try {
                class_2960 id = class_2960.method_60654(JsonParser.parseString(r).getAsJsonObject().get("id").getAsString());
                // Unknown ids are skipped, and a malformed entry throws into the catch, so a bad
                // entry drops only itself.
                if (!class_7923.field_41178.method_10250(id)) continue;
                class_1792 item = class_7923.field_41178.method_63535(id);
                out.add(new class_1799(item));
            } catch (Exception ignored) {}
        }
        return out;
    }

    // ---- glow (PartyGlowMixin) ----

    /** True for another player in your party while partyGlowEnabled. */
    public static boolean glows(class_1297 e) {
        if (!(e instanceof class_1657 p) || PartyTracker.members.isEmpty()) return false;
        class_310 mc = class_310.method_1551();
        // Excludes yourself and players whose method_37908 differs from field_1687.
        if (p == mc.field_1724 || p.method_37908() != mc.field_1687) return false;
        if (!ModConfig.get().partyGlowEnabled) return false;
        return has(p.method_7334().getName());
    }

    /** Outline colour (RGB) from partyGlowColor. */
    public static int glowColor() {
        // Falls back to 0x55AAFF, and the mask drops any alpha bits.
        return ActionBarFeature.parseColor(ModConfig.get().partyGlowColor, 0x55AAFF) & 0xFFFFFF;
    }

    // ---- HUD ----

    private static List<String> rows(boolean editorPreview) {
        List<String> names = new ArrayList<>(PartyTracker.members);
        // Preview names appear only for the editor with an empty roster, so getWidgetBounds, which
        // passes true, never measures an empty list.
        return names.isEmpty() && editorPreview ? PREVIEW : names;
    }

    private static String header(List<String> names, ModConfig cfg) {
        // The identity check against PREVIEW tells the preview apart from a real party whose
        // members happen to be named Steve and Alex.
        String lead = names == PREVIEW ? "Steve" : PartyTracker.leader;
        return "\u00a7b" + (lead == null ? "Party" : lead + "'s Party")
                + (cfg.partyShowCount ? " \u00a77(" + names.size() + ")" : "");
    }

    private static int nameWidth(class_310 mc, List<String> names) {
        int w = 0;
        for (String n : names) w = Math.max(w, mc.field_1772.method_1727(n));
        return w;
    }

    private static int contentWidth(class_310 mc, ModConfig cfg, List<String> names) {
        int maxBuffs = 0;
        // Buff icons are left out in the preview; each icon takes 9 px at half scale.
        if (cfg.partyShowBuffs && names != PREVIEW)
            for (String n : names) maxBuffs = Math.max(maxBuffs, buffIcons(n).size());
        // Row width: face 10, widest name + 4, bar 40 + 4, 9 per buff of the most buffed member;
        // face and bar on, 30 px names and 2 buffs give 10 + 34 + 44 + 18 = 106.
        int row = (cfg.partyShowFace ? 10 : 0) + nameWidth(mc, names) + 4
                + (cfg.partyShowHealth ? BAR_W + 4 : 0) + maxBuffs * 9;
        // A header wider than every row sets the width.
        return Math.max(row, cfg.partyShowHeader ? mc.field_1772.method_1727(header(names, cfg)) : 0);
    }

    public static void renderWidget(class_332 g, class_310 mc, ModConfig cfg, boolean editorPreview) {
        List<String> names = rows(editorPreview);
        // Empty only outside the preview, that is with no party.
        if (names.isEmpty()) return;
        // Only the origin is taken from the bounds; width and height are recomputed unscaled
        // below.
        int[] b = getWidgetBounds(mc, cfg);
        float scale = cfg.partyWidgetScale;
        class_4587 pose = g.method_51448();
        pose.method_22903();
        pose.method_46416(b[0], b[1], 200);
        pose.method_22905(scale, scale, 1f);
        int w = contentWidth(mc, cfg, names);
        // One ROW_H per member plus one for the header; three members with header give 44.
        int h = ((cfg.partyShowHeader ? 1 : 0) + names.size()) * ROW_H;
        g.method_25294(-2, -2, w + 2, h, 0x60000000);

        int y = 0;
        if (cfg.partyShowHeader) {
            g.method_51433(mc.field_1772, header(names, cfg), 0, y, 0xFFFFFFFF, true);
            y += ROW_H;
        }
        int nameW = nameWidth(mc, names);
        // Flips every 300 ms, giving the low-health name its blink.
        boolean blink = (System.currentTimeMillis() / 300) % 2 == 0;
        for (int i = 0; i < names.size(); i++) {
            String name = names.get(i);
            float[] hp = names == PREVIEW ? PREVIEW_HEALTH[i] : health(mc, name);
            // Unknown health (null) counts as neither dead nor low: the name stays white and the
            // bar stays empty.
            boolean dead = hp != null && (hp[2] <= 0 || hp[0] <= 0);
            boolean low = hp != null && !dead && hp[1] > 0 && hp[0] * 100 <= cfg.partyLowHealthThreshold * hp[1];
            int x = 0;
            if (cfg.partyShowFace) {
                pose.method_22903();
                pose.method_46416(0, y, 0);
                // The half-scale head is 8 px wide, matching the 10 px advance that follows.
                pose.method_22905(0.5f, 0.5f, 1f);
                g.method_51427(face(name), 0, 0);
                pose.method_22909();
                x += 10;
            }
            // Grey for dead wins over low; a low member blinks red only while partyLowHealthNotify
            // is on.
            int color = dead ? 0xFF777777 : low && cfg.partyLowHealthNotify && blink ? 0xFFFF5555 : 0xFFFFFFFF;
            g.method_51433(mc.field_1772, name, x, y, color, true);
            x += nameW + 4;
            if (cfg.partyShowHealth) {
                g.method_25294(x, y + 2, x + BAR_W, y + 6, 0xFF303030);
                if (hp != null && hp[1] > 0) {
                    // Clamped to 0..1; above 50 % green, above 25 % yellow, else red.
                    float f = Math.max(0f, Math.min(1f, hp[0] / hp[1]));
                    int bar = f > 0.5f ? 0xFF55FF55 : f > 0.25f ? 0xFFFFFF55 : 0xFFFF5555;
                    g.method_25294(x, y + 2, x + (int) (BAR_W * f), y + 6, bar);
                }
                x += BAR_W + 4;
            }
            if (cfg.partyShowBuffs && names != PREVIEW) {
                for (class_1799 icon : buffIcons(name)) {
                    pose.method_22903();
                    pose.method_46416(x, y, 0);
                    pose.method_22905(0.5f, 0.5f, 1f);
                    g.method_51427(icon, 0, 0);
                    pose.method_22909();
                    x += 9;
                }
            }
            y += ROW_H;
        }
        pose.method_22909();
    }

    private static class_1799 face(String name) {
        // Cached by lowercased name; the UUID is name-based from "OfflinePlayer:" + name, so the
        // same name always gives the same id.
        return FACES.computeIfAbsent(name.toLowerCase(), k -> {
            class_1799 head = new class_1799(class_1802.field_8575);
            UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
            head.method_57379(class_9334.field_49617, new class_9296(new GameProfile(id, name)));
            return head;
        });
    }

    /** {x, y, w, h} in GUI pixels; the origin is partyWidgetX/Y of the screen. */
    public static int[] getWidgetBounds(class_310 mc, ModConfig cfg) {
        // rows(true) gives the editor a box even without a party.
        List<String> names = rows(true);
        int x = (int) (cfg.partyWidgetX * mc.method_22683().method_4486());
        int y = (int) (cfg.partyWidgetY * mc.method_22683().method_4502());
        float scale = cfg.partyWidgetScale;
        int h = ((cfg.partyShowHeader ? 1 : 0) + names.size()) * ROW_H;
        // Width and height scale here, while the origin stays in unscaled screen pixels.
        return new int[] { x, y, (int) (contentWidth(mc, cfg, names) * scale), (int) (h * scale) };
    }
}
