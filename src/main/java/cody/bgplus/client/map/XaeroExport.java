package cody.bgplus.client.map;

import cody.bgplus.BlockgamePlus;
import cody.bgplus.client.config.ModConfig;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import me.shedaniel.autoconfig.AutoConfig;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_310;
import net.minecraft.class_642;

/**
 * Exports map waypoints into Xaero's Minimap waypoint file so they show up there too.
 * The generated block is delimited by marker comments and fully stripped-and-rewritten
 * on each export (plus the legacy per-category blocks), so re-exporting never duplicates.
 * Target: xaero/minimap/Multiplayer_<server>/dim%minecraft$resource/cm$new_1.txt in the game directory
 */
@Environment(EnvType.CLIENT)
public final class XaeroExport {

    /**
     * Matched as whole lines by indexOf, so a marker must equal its line exactly.
     */
    private static final String BLOCK_START = "# [bgplus-start]";
    private static final String BLOCK_END = "# [bgplus-end]";
    // Legacy markers from when booty/supplies/structscan exported separately.
    private static final String[][] LEGACY_BLOCKS = {
            {"# [bgplus-booty-start]", "# [bgplus-booty-end]"},
            {"# [bgplus-supply-start]", "# [bgplus-supply-end]"},
            {"# [bgplus-structscan-start]", "# [bgplus-structscan-end]"},
    };

    private XaeroExport() {}

    /** @return number of waypoint lines written, or -1 on I/O error. */
    public static int export(ModConfig config) {
        Set<String> hidden = new HashSet<>(config.mapHiddenCategories);
        List<String> block = new ArrayList<>();
        block.add(BLOCK_START);
        for (MapWaypoints.Marker m : MapWaypoints.collect("resource")) {
            if (hidden.contains(m.category())) continue;
            if (m.done() && config.mapHideVisited) continue; // mirror the GUI's Hide Visited
            // A null or blank name becomes "Waypoint" so charAt(0) always has a character.
            String name = m.name() == null || m.name().isBlank() ? "Waypoint" : m.name();
            String initial = String.valueOf(name.charAt(0)).toUpperCase();
            // Field order follows the header line written by ensureXaeroHeader; the trailing
            // fields are fixed values.
            block.add("waypoint:" + sanitize(name) + ":" + initial + ":"
                    + m.x() + ":" + m.y() + ":" + m.z() + ":" + colorIndex(m.category())
                    + ":false:0:gui.xaero_default:false:0:0:false");
        }
        block.add(BLOCK_END);
        // The two marker lines are not counted: 5 waypoints make a block of 7. With no markers, an
        // empty block is still written and 0 is returned.
        int count = block.size() - 2;

        List<String> lines = readFile(config);
        // A read error aborts before any write, so an unreadable file is never overwritten. A
        // missing file starts empty.
        if (lines == null) return -1;
        // Strip first, then append, so the managed block always ends the file and appears once.
        stripOurBlocks(lines);
        lines.addAll(block);
        return writeFile(config, lines) ? count : -1;
    }

    /** Removes every bgplus-managed block (and legacy ones). @return false if there is no file or it could not be read or written. */
    public static boolean clear(ModConfig config) {
        Path file = waypointFile(config);
        // Unlike export, clear never creates the file.
        if (!Files.exists(file)) return false;
        List<String> lines = readFile(config);
        if (lines == null) return false;
        stripOurBlocks(lines);
        return writeFile(config, lines);
    }

    /**
     * One-shot cleanup: strips all bgplus-managed blocks (current and legacy) from
     * Xaero's waypoint file once, guarded by {@code xaeroLegacyCleaned}.
     */
    public static void cleanLegacyOnce(ModConfig config) {
        if (config.xaeroLegacyCleaned) return;
        // Set and saved before touching the file, so the cleanup is not retried even if the read
        // or write fails.
        config.xaeroLegacyCleaned = true;
        AutoConfig.getConfigHolder(ModConfig.class).save();
        Path file = waypointFile(config);
        if (!Files.exists(file)) return; // nothing exported yet - flag set so we never look again
        List<String> lines = readFile(config);
        if (lines == null) return;
        int before = lines.size();
        stripOurBlocks(lines);
        // Rewritten only when a block was actually removed.
        if (lines.size() != before) {
            writeFile(config, lines);
            BlockgamePlus.LOGGER.info("[Blockgame+] Removed legacy bgplus waypoint blocks from Xaero (waypoints now live on the in-game map - /bgplus xaero export to re-add).");
        }
    }

    private static Path waypointFile(ModConfig config) {
        return FabricLoader.getInstance().getGameDir().resolve("xaero/minimap")
                .resolve(resolveXaeroFolder(config)).resolve("dim%minecraft$resource")
                .resolve("cm$new_1.txt");
    }

    /** @return the file's lines, an empty list if absent, or {@code null} on read error. */
    private static List<String> readFile(ModConfig config) {
        Path file = waypointFile(config);
        try {
            // Copied into an ArrayList because the strip step removes lines in place.
            return Files.exists(file)
                    ? new ArrayList<>(Files.readAllLines(file))
                    : new ArrayList<>();
        } catch (IOException e) {
            BlockgamePlus.LOGGER.warn("[Blockgame+] Could not read {}: {}", file, e.getMessage());
            return null;
        }
    }

    /** @return whether the write succeeded. */
    private static boolean writeFile(ModConfig config, List<String> lines) {
        Path file = waypointFile(config);
        ensureXaeroHeader(lines); // fresh files need the sets:/#waypoint header before our first entry
        try {
            Files.createDirectories(file.getParent());
            // Rewrites the whole file, joined with \n plus a trailing newline.
            Files.writeString(file, String.join("\n", lines) + "\n");
            return true;
        } catch (IOException e) {
            BlockgamePlus.LOGGER.warn("[Blockgame+] Could not write {}: {}", file, e.getMessage());
            return false;
        }
    }

    /** Removes the current managed block plus any legacy per-category blocks (in place). */
    private static void stripOurBlocks(List<String> lines) {
        removeBlock(lines, BLOCK_START, BLOCK_END);
        for (String[] markers : LEGACY_BLOCKS) removeBlock(lines, markers[0], markers[1]);
    }

    /** Removes one start..end block; if stray markers remain, strips those lines. */
    private static void removeBlock(List<String> lines, String startMarker, String endMarker) {
        // Only the first occurrence of each marker is handled per call.
        int start = lines.indexOf(startMarker);
        int end = lines.indexOf(endMarker);
        if (start >= 0 && end >= start) {
            lines.subList(start, end + 1).clear();
        } else if (start >= 0) {
            lines.remove(start); // orphan start
        } else if (end >= 0) {
            lines.remove(end);   // orphan end
        }
    }

    /** Adds Xaero's "sets:" header at the top when the file has none. */
    private static void ensureXaeroHeader(List<String> lines) {
        // Any line starting with "sets:" counts; otherwise the four header lines are inserted at
        // index 0.
        for (String l : lines) if (l.startsWith("sets:")) return;
        lines.addAll(0, List.of(
                "sets:gui.xaero_default",
                "#",
                "#waypoint:name:initials:x:y:z:color:disabled:type:set:rotate_on_tp:tp_yaw:visibility_type:destination",
                "#"));
    }

    /** Waypoint names can't contain ':' - that's the field separator. */
    private static String sanitize(String s) {
        // A newline would split the entry across lines, so it becomes a space.
        return s.replace(':', '-').replace('\n', ' ');
    }

    /** Xaero waypoint color index for a category. */
    private static int colorIndex(String category) {
        // A null category falls through to the default index.
        return switch (category == null ? "" : category) {
            case "Wool Tent"      -> 2;
            case "Shipwreck"      -> 1;
            case "Supply Drops"   -> 6;
            case "Ruined Portal"  -> 5;
            case "Tower"          -> 6;
            case "Ruined Tower"   -> 7;
            case "Alch Hut"       -> 11;
            case "Rune Carver's Hut" -> 12;
            case "Custom"         -> 11;
            default               -> 14; // everything else
        };
    }

    /** User override first, then the current server's folder, else the newest Multiplayer_ folder on disk, else a default. */
    public static String resolveXaeroFolder(ModConfig config) {
        if (config.bootyXaeroFolder != null && !config.bootyXaeroFolder.isBlank()) {
            // The trimmed override is used as-is, without checking that the folder exists.
            return config.bootyXaeroFolder.trim();
        }
        Path root = FabricLoader.getInstance().getGameDir().resolve("xaero/minimap");
        try {
            class_642 server = class_310.method_1551().method_1558();
            if (server != null && server.field_3761 != null && !server.field_3761.isBlank()) {
                // ':' becomes '_', so "host:25565" gives "Multiplayer_host_25565". The name is
                // used only if that folder already exists.
                String name = "Multiplayer_" + server.field_3761.trim().replace(':', '_');
                if (Files.isDirectory(root.resolve(name))) return name;
            }
        } catch (Exception ignored) {
        }
        // Pick the most recently touched Multiplayer_*/dim%minecraft$resource.
        try (Stream<Path> s = Files.list(root)) {
            Path best = null;
            long bestMs = Long.MIN_VALUE;
            for (Path p : (Iterable<Path>) s::iterator) {
                if (!Files.isDirectory(p) || !p.getFileName().toString().startsWith("Multiplayer_")) continue;
                Path dim = p.resolve("dim%minecraft$resource");
                if (!Files.isDirectory(dim)) continue;
                // The folder whose dim%minecraft$resource subfolder was modified most recently
                // wins.
                long mod = Files.getLastModifiedTime(dim).toMillis();
                if (mod > bestMs) { bestMs = mod; best = p; }
            }
            if (best != null) return best.getFileName().toString();
        } catch (Exception ignored) {
        }
        // Reached when no folder qualifies or the listing throws, e.g. when the root directory is
        // absent.
        return "Multiplayer_mc.blockgame.info";
    }
}
