/*
 * Writes a session log of client play as newline-delimited JSON, one object per event, while a
 * recording is open. start opens a timestamped file and writes a start record. The hook methods
 * and the per-tick sampler build small JSON objects and hand them to emit, which stamps the event
 * type and the milliseconds since start and flushes each line. stop writes a stop record and
 * closes the writer. The static writer doubles as the on/off switch, since every entry point
 * checks it first, and the change-detection fields let tick record only deltas, with start
 * clearing most of them through resetState.
 */
package cody.bgplus.client.tutorial;

import cody.bgplus.BlockgamePlus;
import cody.bgplus.client.ActionBarTracker;
import cody.bgplus.client.mixin.BossHealthOverlayAccessor;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.BufferedWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1297;
import net.minecraft.class_1735;
import net.minecraft.class_239;
import net.minecraft.class_310;
import net.minecraft.class_345;
import net.minecraft.class_3965;
import net.minecraft.class_3966;
import net.minecraft.class_437;
import net.minecraft.class_465;
import net.minecraft.class_7923;

/**
 * === BGPLUS TUTORIAL RECORDER ===
 * Records play to a JSONL file: chat lines, titles, action-bar text, boss
 * bars, open screens and their contents, player position, nearby named
 * entities and key presses.
 *
 * Output: bgplus/recordings/REC-<stamp>.jsonl, one JSON object per line:
 * {"e":"chat","t":12345,...}. Every hook is wrapped defensively — recording
 * must never affect gameplay.
 */
@Environment(EnvType.CLIENT)
public final class TutorialRecorder {

    /**
     * Only static members are used, and the private constructor prevents instances.
     */
    private TutorialRecorder() {}

    // ===================== STATE =====================
    private static final Gson GSON = new Gson();
    /**
     * Open writer for the current file; it is non-null exactly while recording, which is what
     * active() tests, and only start and stop replace it.
     */
    private static BufferedWriter out;
    /**
     * Wall-clock millis taken at start; emit subtracts it so each record's t is relative to the
     * start record.
     */
    private static long t0;
    private static Path file;

    // change-detection state (only record deltas)
    private static String lastActionBar = "";
    /**
     * Last dimension id recorded; it is empty after a reset, so the first tick always emits a dim
     * record.
     */
    private static String lastDim = "";
    private static double lastX, lastY, lastZ;
    /**
     * Time of the last pos record; 0 means none yet, which forces the next tick to sample.
     */
    private static long lastPosMs;
    /**
     * For each boss bar id, the last recorded name|progress signature, used both to detect changes
     * and to notice bars that disappeared.
     */
    private static final Map<UUID, String> lastBars = new HashMap<>();
    /**
     * Signature class|title of the last screen, or none; it is empty after a reset, so the first
     * tick records whatever screen is current.
     */
    private static String lastScreen = "";
    /**
     * Ticks left until a container snapshot; -1 means no snapshot is pending.
     */
    private static int containerTicksLeft = -1;
    /**
     * The type|name|cell keys of entities already recorded in this session.
     */
    private static final Set<String> seenNpcs = new HashSet<>();
    private static long lastNpcScanMs;

    // ===================== API =====================
    public static boolean active() { return out != null; }

    /**
     * Starting while a recording is open closes the old file first, so at most one writer is open
     * at a time.
     */
    public static synchronized void start(String name) {
        if (out != null) stop();
        try {
            Path dir = FabricLoader.getInstance()
                    .getGameDir().resolve("bgplus").resolve("recordings");
            Files.createDirectories(dir);
            String stamp = LocalDateTime.now().format(
                    DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"));
            // The file name is the yyyyMMdd-HHmmss stamp, followed by -name only when a non-blank
            // name is given.
            file = dir.resolve("REC-" + stamp + (name == null || name.isBlank()
                    ? "" : "-" + name) + ".jsonl");
            // CREATE with APPEND means a second start with the same name within the same second
            // adds to the existing file instead of truncating it.
            out = Files.newBufferedWriter(file, StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE,
                    StandardOpenOption.APPEND);
            // t0 is set before the start record is emitted, so that record's t is about zero.
            t0 = System.currentTimeMillis();
            resetState();
            class_310 mc = class_310.method_1551();
            JsonObject o = new JsonObject();
            o.addProperty("account", mc.method_1548().method_1676());
            o.addProperty("modVersion", "1.17.2");
            // World and player may be absent, and their fields are then simply left out of the
            // start record.
            if (mc.field_1687 != null) o.addProperty("dim", mc.field_1687.method_27983()
                    .method_29177().toString());
            if (mc.field_1724 != null) {
                o.addProperty("x", r1(mc.field_1724.method_23317()));
                o.addProperty("y", r1(mc.field_1724.method_23318()));
                o.addProperty("z", r1(mc.field_1724.method_23321()));
            }
            emit("start", o);
            BlockgamePlus.LOGGER.info("[Blockgame+] Tutorial recording → {}", file.getFileName());
        } catch (Exception e) {
            // Any failure leaves out null, so active() is false and every hook does nothing.
            BlockgamePlus.LOGGER.warn("[Blockgame+] recorder start failed: {}", e.getMessage());
            out = null;
        }
    }

    /**
     * Does nothing when not recording; close errors are swallowed so out is still cleared and the
     * recorder returns to inactive.
     */
    public static synchronized void stop() {
        if (out == null) return;
        try {
            emit("stop", new JsonObject());
            out.close();
        } catch (Exception ignored) {}
        BlockgamePlus.LOGGER.info("[Blockgame+] Tutorial recording saved: {}", file);
        out = null;
    }

    private static void resetState() {
        lastActionBar = "";
        lastDim = "";
        lastPosMs = 0;
        lastBars.clear();
        lastScreen = "";
        containerTicksLeft = -1;
        seenNpcs.clear();
        lastNpcScanMs = 0;
        // The input edge flags start false, so a key already held when recording begins is
        // reported as a press on the first tick.
        wasSneak = wasAttack = wasUse = false;
    }

    public static String fileName() {
        // Null until the first start; after stop it still returns the last file's name.
        return file == null ? null : file.getFileName().toString();
    }

    /** Arbitrary annotation — save points, observations. */
    public static void mark(String note) {
        if (!active()) return;
        JsonObject o = new JsonObject();
        o.addProperty("note", note);
        emit("mark", o);
    }

    /** The tutorial guide's current objective and the step key it matched, if any. */
    public static void noteTutorial(String objective, String matchedKey) {
        if (!active()) return;
        JsonObject o = new JsonObject();
        o.addProperty("objective", objective);
        // A null key is written as a visible marker string so unmatched objectives stand out in
        // the log.
        o.addProperty("matched", matchedKey == null ? "(no step matched!)" : matchedKey);
        emit("tutorialStep", o);
    }

    // ===================== HOOKS =====================
    public static void onChat(String text, boolean overlay) {
        // Null or blank lines are dropped; overlay is written only when true, to keep records
        // small.
        if (!active() || text == null || text.isBlank()) return;
        JsonObject o = new JsonObject();
        o.addProperty("text", text);
        if (overlay) o.addProperty("overlay", true);
        emit("chat", o);
    }

    /** Slash commands as the player typed them. */
    public static void onCommandSent(String command) {
        if (!active()) return;
        JsonObject o = new JsonObject();
        o.addProperty("cmd", command);
        emit("cmd", o);
    }

    /** Regular chat the player sent. */
    public static void onChatSent(String message) {
        if (!active()) return;
        JsonObject o = new JsonObject();
        o.addProperty("msg", message);
        emit("say", o);
    }

    public static void onTitle(String kind, String text) {
        if (!active() || text == null || text.isBlank()) return;
        JsonObject o = new JsonObject();
        o.addProperty("kind", kind);
        o.addProperty("text", text);
        emit("title", o);
    }

    // ===================== TICK-POLLED SAMPLERS =====================
    /** Called once per client tick. */
    public static void tick(class_310 mc) {
        // The whole tick is skipped when not recording or when there is no world or player, so
        // every sampler below can dereference them.
        if (!active() || mc.field_1687 == null || mc.field_1724 == null) return;
        try {
            long now = System.currentTimeMillis();

            // Dimension / position — position at most every 2s, or instantly on
            // dimension change or a >4-block jump.
            String dim = mc.field_1687.method_27983().method_29177().toString();
            if (!dim.equals(lastDim)) {
                lastDim = dim;
                JsonObject o = new JsonObject();
                o.addProperty("dim", dim);
                emit("dim", o);
                lastPosMs = 0; // force a pos sample in the new dimension
            }
            double x = mc.field_1724.method_23317(), y = mc.field_1724.method_23318(),
                    z = mc.field_1724.method_23321();
            // Straight-line distance from the last recorded position, not from the previous tick.
            double moved = Math.sqrt((x - lastX) * (x - lastX) + (y - lastY) * (y - lastY)
                    + (z - lastZ) * (z - lastZ));
            // Example: after 0.5 s and a 5-block move a pos is written because 5 > 4; standing
            // still for 3 s writes one by the 2000 ms rule.
            if (lastPosMs == 0 || now - lastPosMs >= 2000 || moved > 4) {
                JsonObject o = new JsonObject();
                o.addProperty("x", r1(x));
                o.addProperty("y", r1(y));
                o.addProperty("z", r1(z));
                o.addProperty("yaw", Math.round(mc.field_1724.method_36454()));
                // Moves over 16 blocks since the last record are flagged as teleport, except on
                // the first sample after start or a dimension change, when lastPosMs is 0.
                if (lastPosMs != 0 && moved > 16) o.addProperty("teleport", true);
                emit("pos", o);
                lastPosMs = now;
                lastX = x;
                lastY = y;
                lastZ = z;
            }

            // Action-bar text.
            String actionBar = ActionBarTracker.lastText;
            // Compared with the last text recorded, so a message that repeats unchanged is
            // recorded only once.
            if (actionBar != null && !actionBar.equals(lastActionBar)) {
                lastActionBar = actionBar;
                JsonObject o = new JsonObject();
                o.addProperty("text", actionBar);
                emit("actionbar", o);
            }

            // Boss bars, polled every 10 ticks.
            if (++barPollTick >= 10) {
                barPollTick = 0;
                pollBossBars(mc);
            }

            // Open screens + their inventory contents. Contents are snapshotted
            // 20 ticks after a container screen opens so the server has
            // delivered the item list.
            class_437 screen = mc.field_1755;
            String scr = screen == null ? "none"
                    : screen.getClass().getSimpleName() + "|" + screen.method_25440().getString();
            // Identity is class name plus title text, so a retitled screen of the same class
            // counts as a new screen.
            if (!scr.equals(lastScreen)) {
                lastScreen = scr;
                JsonObject o = new JsonObject();
                o.addProperty("screen", scr);
                emit("screen", o);
                // Only container screens start the 20-tick countdown; any other screen change
                // cancels a pending snapshot.
                containerTicksLeft = (screen instanceof class_465) ? 20 : -1;
            }
            // Decrements only while positive and snapshots on the tick it reaches 0, and only if a
            // container is still open then; -1 stays -1.
            if (containerTicksLeft > 0 && --containerTicksLeft == 0
                    && mc.field_1755 instanceof class_465<?> container) {
                snapshotContainer(container);
            }

            // NPCs — newly seen named entities within 24 blocks, deduped by
            // type+name+coarse position.
            if (now - lastNpcScanMs >= 1000) {
                lastNpcScanMs = now;
                scanNpcs(mc);
            }

            // Keystrokes that matter: right-click / left-click attempts and
            // sneak presses, with the targeted block or entity.
            boolean use = mc.field_1690.field_1904.method_1434();
            boolean atk = mc.field_1690.field_1886.method_1434();
            boolean snk = mc.field_1690.field_1832.method_1434();
            // Edge detection writes a record only on the tick a key goes from up to down, so
            // holding a key yields one input record.
            if (use && !wasUse) emitInput(mc, "use");
            if (atk && !wasAttack) emitInput(mc, "attack");
            if (snk && !wasSneak) emitInput(mc, "sneak");
            wasUse = use;
            wasAttack = atk;
            wasSneak = snk;
        } catch (Throwable ignored) {
            // recording must never throw
        }
    }

    /**
     * Ticks since the last boss-bar poll; resetState does not clear it.
     */
    private static int barPollTick;
    private static boolean wasSneak;
    private static boolean wasAttack;
    private static boolean wasUse;

    // ------------------------------------------------------------------
    private static void pollBossBars(class_310 mc) {
        Map<UUID, class_345> events;
        try {
            events = ((BossHealthOverlayAccessor) mc.field_1705
                    .method_1740()).bgplus_getEvents();
        } catch (Exception e) {
            // If the overlay cannot be read through the accessor, this poll is skipped silently.
            return;
        }
        for (var e : events.entrySet()) {
            String name = e.getValue().method_5414().getString();
            // Progress is rounded to two decimals: 0.8734 becomes round(87.34)=87, which gives
            // 0.87.
            double p = Math.round(e.getValue().method_5412() * 100) / 100.0;
            String sig = name + "|" + p;
            String prev = lastBars.get(e.getKey());
            // Emits for a new bar, a renamed bar, or a progress change of at least 0.05. A stored
            // Boss|0.85 against a new 0.87 differs by 0.02 and is not recorded, but 0.80 would be.
            // The stored value stays the last emitted one, so slow drift adds up until it crosses
            // 0.05.
            if (prev == null || !prev.startsWith(name + "|")
                    || Math.abs(p - Double.parseDouble(prev.substring(prev.lastIndexOf('|') + 1))) >= 0.05) {
                lastBars.put(e.getKey(), sig);
                JsonObject o = new JsonObject();
                o.addProperty("name", name);
                o.addProperty("progress", p);
                emit("bossbar", o);
            }
        }
        // Bars missing from the current map are reported once and then dropped from lastBars.
        lastBars.keySet().removeIf(id -> {
            if (events.containsKey(id)) return false;
            JsonObject o = new JsonObject();
            // Strips the trailing |progress, turning Boss|0.87 into Boss; a name that itself
            // contains | keeps everything but the last segment.
            o.addProperty("removedName", lastBars.get(id).replaceAll("\\|[^|]*$", ""));
            emit("bossbarGone", o);
            return true;
        });
    }

    // ------------------------------------------------------------------
    private static void snapshotContainer(class_465<?> container) {
        JsonObject o = new JsonObject();
        o.addProperty("title", container.method_25440().getString());
        JsonArray items = new JsonArray();
        int n = 0;
        for (class_1735 slot : container.method_17577().field_7761) {
            // Slots failing the check are skipped, and at most 90 items are listed; once the cap
            // is hit the loop keeps running but adds nothing.
            if (!slot.method_7681() || n >= 90) continue;
            JsonObject it = new JsonObject();
            it.addProperty("slot", slot.field_7874);
            it.addProperty("name", slot.method_7677().method_7964().getString());
            // The count is written only when above 1, so a missing n means a single item.
            if (slot.method_7677().method_7947() > 1)
                it.addProperty("n", slot.method_7677().method_7947());
            items.add(it);
            n++;
        }
        o.add("items", items);
        emit("containerItems", o);
    }

    // ------------------------------------------------------------------
    private static void scanNpcs(class_310 mc) {
        for (class_1297 e : mc.field_1687.method_18112()) {
            // Skips the player itself, entities failing the name check, and anything farther than
            // 24 blocks.
            if (e == mc.field_1724 || !e.method_16914()
                    || e.method_5739(mc.field_1724) > 24.0F) continue;
            // The name can still be absent after the check, and it is then recorded as ?.
            String name = e.method_5797() == null ? "?" : e.method_5797().getString();
            String type = class_7923.field_41177.method_10221(e.method_5864()).method_12832();
            // Coordinates are cast to int and shifted right by 3, which groups them into 8-block
            // cells: x 17 gives 2 and x -5 gives -1. The same type and name seen again in the same
            // cell is not re-recorded, but moving to a new cell records it again.
            String key = type + "|" + name + "|" + ((int) e.method_23317() >> 3) + ","
                    + ((int) e.method_23321() >> 3);
            // Set.add returns false for a key already present, which marks a duplicate.
            if (!seenNpcs.add(key)) continue;
            JsonObject o = new JsonObject();
            o.addProperty("type", type);
            o.addProperty("name", name);
            o.addProperty("x", r1(e.method_23317()));
            o.addProperty("y", r1(e.method_23318()));
            o.addProperty("z", r1(e.method_23321()));
            emit("npc", o);
        }
    }

    // ------------------------------------------------------------------
    /** A keystroke that matters — what the player clicked and against what. */
    private static void emitInput(class_310 mc, String kind) {
        JsonObject o = new JsonObject();
        o.addProperty("k", kind);
        o.addProperty("x", r1(mc.field_1724.method_23317()));
        o.addProperty("y", r1(mc.field_1724.method_23318()));
        o.addProperty("z", r1(mc.field_1724.method_23321()));
        // A block target adds the block id and its coordinates, an entity target adds its type and
        // an optional name, and any other hit result adds nothing.
        class_239 hit = mc.field_1765;
        if (hit instanceof class_3965 bh && mc.field_1687 != null) {
            o.addProperty("block", class_7923.field_41175.method_10221(
                    mc.field_1687.method_8320(bh.method_17777()).method_26204()).method_12832());
            o.addProperty("bx", bh.method_17777().method_10263());
            o.addProperty("by", bh.method_17777().method_10264());
            o.addProperty("bz", bh.method_17777().method_10260());
        } else if (hit instanceof class_3966 eh) {
            o.addProperty("entity", class_7923.field_41177.method_10221(
                    eh.method_17782().method_5864()).method_12832());
            if (eh.method_17782().method_16914() && eh.method_17782().method_5797() != null)
                o.addProperty("entityName", eh.method_17782().method_5797().getString());
        }
        // The held item's name is recorded only when the stack is not empty.
        String held = mc.field_1724.method_6047().method_7960() ? null
                : mc.field_1724.method_6047().method_7964().getString();
        if (held != null) o.addProperty("held", held);
        emit("input", o);
    }

    // ===================== WRITE =====================
    private static synchronized void emit(String type, JsonObject o) {
        if (out == null) return;
        try {
            o.addProperty("e", type);
            // Type and time are added to the caller's object, overwriting any e or t key it
            // already set.
            o.addProperty("t", System.currentTimeMillis() - t0);
            out.write(GSON.toJson(o));
            out.write('\n');
            out.flush(); // every record written through to disk immediately
        } catch (Exception e) {
            // A write error is logged and that record is dropped; the recording stays active.
            BlockgamePlus.LOGGER.warn("[Blockgame+] recorder write failed: {}", e.getMessage());
        }
    }

    /**
     * Rounds to one decimal: 12.345 becomes round(123.45)=123, which gives 12.3.
     */
    private static double r1(double v) { return Math.round(v * 10) / 10.0; }
}
