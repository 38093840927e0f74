/*
 * Exports the live settings as pretty-printed JSON into a folder under the game directory, and
 * re-applies the most recently modified JSON file found there. Export turns the config into a JSON
 * tree, strips the account fields and writes the tree under a UTC timestamp name. Import picks the
 * newest file and parses it fully into a throwaway config object. It then copies onto the live
 * object only the public instance fields the file actually contains, and saves. Both methods catch
 * their own I/O and parse errors and return a coloured chat line, so callers only display the
 * result.
 */
package cody.bgplus.client;

import cody.bgplus.BlockgamePlus;
import cody.bgplus.client.config.ModConfig;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.List;
import java.util.stream.Stream;

import me.shedaniel.autoconfig.AutoConfig;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;

/**
 * Settings export/import for the settings screen: writes the current settings
 * to {@code bgplus/config-exports/bgplus-config_YYYYMMDD_HHMMSS.json} (UTC)
 * and applies the newest file found there to the live config. The community
 * login is left out of exports and kept on import, so files can be shared.
 */
@Environment(EnvType.CLIENT)
public final class ConfigPortability {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Keys stripped from every export and skipped on import, so the local login survives importing
     * a file that still contains them.
     */
    private static final List<String> ACCOUNT_FIELDS = List.of(
            "communityToken", "communityUsername", "communityRole", "communityPendingApproval");

    private ConfigPortability() {}

    private static Path folder() {
        return FabricLoader.getInstance().getGameDir().resolve("bgplus/config-exports");
    }

    /** Writes the export and returns the chat line naming it. */
    public static String export() {
        LocalDateTime now = LocalDateTime.now(ZoneOffset.UTC);
        // Zero-padded fields with one-second resolution; for example, 2:05:09 UTC gives a name
        // ending in _020509.json, and names sort chronologically as plain text.
        String filename = String.format("bgplus-config_%04d%02d%02d_%02d%02d%02d.json",
                now.getYear(), now.getMonthValue(), now.getDayOfMonth(),
                now.getHour(), now.getMinute(), now.getSecond());
        // Working on a JsonObject tree lets the account keys be dropped before writing; removing a
        // key that is absent does nothing.
        JsonObject json = GSON.toJsonTree(ModConfig.get()).getAsJsonObject();
        for (String f : ACCOUNT_FIELDS) json.remove(f);
        try {
            Files.createDirectories(folder());
            Files.writeString(folder().resolve(filename), GSON.toJson(json));
        } catch (IOException e) {
            BlockgamePlus.LOGGER.warn("[Blockgame+] Failed to export config: {}", e.getMessage());
            return "§c[Blockgame+] Config export failed: " + e.getMessage();
        }
        return "§a[Blockgame+] Config exported: §fbgplus/config-exports/" + filename;
    }

    /** Applies the newest export in place, saves, and returns the chat line. */
    public static String importNewest() {
        Path newest = null;
        // A missing folder leaves newest null, so the method reports "no exports" instead of
        // throwing.
        if (Files.isDirectory(folder())) {
            try (Stream<Path> files = Files.list(folder())) {
                // Only .json names compete. When a timestamp cannot be read, the pair compares as
                // equal, so either file may win. An empty folder gives null.
                newest = files.filter(p -> p.getFileName().toString().endsWith(".json"))
                        .max((a, b) -> {
                            try { return Files.getLastModifiedTime(a).compareTo(Files.getLastModifiedTime(b)); }
                            catch (IOException e) { return 0; }
                        })
                        .orElse(null);
            } catch (IOException e) {
                BlockgamePlus.LOGGER.warn("[Blockgame+] Could not list config exports: {}", e.getMessage());
            }
        }
        if (newest == null) return "§c[Blockgame+] No config exports found in bgplus/config-exports/.";
        ModConfig cfg = ModConfig.get();
        try {
            // getAsJsonObject throws when the top level is not an object; that lands in the catch
            // below with the live config untouched.
            JsonObject json = JsonParser.parseString(Files.readString(newest)).getAsJsonObject();
            ModConfig read = GSON.fromJson(json, ModConfig.class); // a bad value fails here, before anything is applied
            // getFields yields public fields only. Skipping keys the file lacks lets an older
            // export leave newer settings at their current values rather than at Gson defaults.
            for (Field f : ModConfig.class.getFields()) {
                if (Modifier.isStatic(f.getModifiers()) || ACCOUNT_FIELDS.contains(f.getName())
                        || !json.has(f.getName())) continue;
                f.set(cfg, f.get(read));
            }
        } catch (Exception e) {
            BlockgamePlus.LOGGER.warn("[Blockgame+] Failed to import config: {}", e.getMessage());
            return "§c[Blockgame+] Config import failed: " + e.getMessage();
        }
        // Reached only when every field was copied; any exception above returns before saving.
        AutoConfig.getConfigHolder(ModConfig.class).save();
        return "§a[Blockgame+] Config imported from §f" + newest.getFileName()
                + "§a. §7HUD layout and server filter may need a rejoin/restart.";
    }
}
