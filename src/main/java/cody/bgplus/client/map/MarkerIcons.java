package cody.bgplus.client.map;

import cody.bgplus.BlockgamePlus;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_2960;
import net.minecraft.class_310;

/**
 * Loads the optional custom PNG marker icons from {@code <game>/bgplus/marker-icons/}
 * and maps them to waypoint categories, so a resource pack can ship its own minimap icons.
 *
 * A PNG whose filename matches a waypoint category (e.g. {@code shops.png} for
 * category "Shops", {@code fast-travel.png} for "Fast Travel") is used as that
 * marker's icon. The match is normalised — lowercased with every character other
 * than a-z and 0-9 removed — so "Fast Travel", "fast-travel" and "fasttravel" all
 * map to the same category. Categories with no matching file fall back to the
 * plain coloured dot.
 *
 * Drop PNGs in, then call {@link #reload()} to pick them up without a restart.
 */
@Environment(EnvType.CLIENT)
public final class MarkerIcons {

    private MarkerIcons() {}

    /** A loaded icon: registered texture id plus its native pixel size. */
    @Environment(EnvType.CLIENT)
    public record Icon(class_2960 id, int w, int h) {}

    private static final Map<String, Icon> ICONS = new HashMap<>();
    private static boolean loaded = false;

    public static Path dir() {
        return FabricLoader.getInstance().getGameDir().resolve("bgplus").resolve("marker-icons");
    }

    /** The icon for a waypoint category, or {@code null} if none is loaded. */
    public static Icon forCategory(String category) {
        if (!loaded) load();
        return category == null ? null : ICONS.get(key(category));
    }

    public static boolean any() {
        if (!loaded) load();
        return !ICONS.isEmpty();
    }

    /** Release the old textures and re-scan the folder; returns the number of icons loaded. */
    public static synchronized int reload() {
        releaseAll();
        loaded = false;
        load();
        return ICONS.size();
    }

    private static synchronized void load() {
        if (loaded) return;
        // Marked as loaded before scanning, so a failed or partial scan is not retried on the next
        // lookup; only reload() clears the flag and scans again.
        loaded = true;
        Path d = dir();
        // A failure to create the folder is ignored here because the isDirectory check below stops
        // the scan instead.
        try { Files.createDirectories(d); } catch (Exception ignored) {}
        if (!Files.isDirectory(d)) return;
        class_310 mc = class_310.method_1551();
        try (Stream<Path> files = Files.list(d)) {
            files.filter(p -> p.getFileName().toString().toLowerCase().endsWith(".png")).forEach(p -> {
                try (InputStream in = Files.newInputStream(p)) {
                    class_1011 img = class_1011.method_4309(in);
                    class_1043 tex = new class_1043(img);
                    String fname = p.getFileName().toString();
                    // The filter guarantees a ".png" suffix in any case, so this always removes
                    // exactly four characters, ".PNG" included.
                    String base = fname.substring(0, fname.length() - 4); // strip .png
                    // The texture path uses the normalised key, so "Fast Travel.png" registers as
                    // marker_icon/fasttravel.
                    class_2960 id = class_2960.method_60655("bgplus", "marker_icon/" + key(base));
                    mc.method_1531().method_4616(id, tex);
                    // Two files that normalise to the same key share one entry, and the one listed
                    // later replaces the earlier one.
                    ICONS.put(key(base), new Icon(id, img.method_4307(), img.method_4323()));
                } catch (Exception e) {
                    BlockgamePlus.LOGGER.warn("[Blockgame+] Failed to load marker icon {}: {}",
                            p.getFileName(), e.getMessage());
                }
            });
        } catch (Exception ignored) {}
    }

    private static void releaseAll() {
        class_310 mc = class_310.method_1551();
        for (Icon ic : ICONS.values()) {
            // Each texture is released separately, so one failure does not keep the rest
            // registered.
            try { mc.method_1531().method_4615(ic.id()); } catch (Exception ignored) {}
        }
        ICONS.clear();
    }

    /**
     * Applied to both filenames and category names, so "Fast Travel", "fast-travel" and
     * "FastTravel" all become "fasttravel".
     */
    private static String key(String s) {
        return s.toLowerCase().replaceAll("[^a-z0-9]", "");
    }
}
