/*
 * Loads the tutorial quest script as a Script holding an id and an ordered step list, deserialized
 * from JSON with Gson. A file in the game directory wins when it parses with at least one step;
 * otherwise the classpath resource is used. Missing, unreadable or empty input yields a default
 * Script with an empty step list, so load never returns null and never returns null steps.
 */
package cody.bgplus.client.tutorial;

import cody.bgplus.BlockgamePlus;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;

/**
 * === BGPLUS TUTORIAL SCRIPT ===
 * The bundled quest script for the Blockgame tutorial (a data asset, not code):
 *
 *   assets/bgplus/tutorial/blockgame_tutorial.json
 *
 * A player can override it: place a copy at bgplus/tutorial.json in the
 * game directory (same schema).
 */
@Environment(EnvType.CLIENT)
public final class TutorialScript {

    private TutorialScript() {}

    // ===================== MODEL =====================
    @Environment(EnvType.CLIENT)
    public static final class Script {
        public String id = "blockgame";
        /**
         * The default is an empty, immutable list, which Gson replaces when the JSON has steps.
         */
        public List<TutorialStep> steps = List.of();
    }

    private static final Gson GSON = new Gson();
    /**
     * The leading slash resolves the resource from the classpath root, not from this class's
     * package.
     */
    private static final String BUNDLED = "/assets/bgplus/tutorial/blockgame_tutorial.json";
    /**
     * Resolved against the game directory, not the working directory.
     */
    private static final String OVERRIDE = "bgplus/tutorial.json";

    /** Loads the override file if present with steps, else the bundled resource; never throws. */
    public static Script load() {
        Path override = FabricLoader.getInstance().getGameDir().resolve(OVERRIDE);
        if (Files.isRegularFile(override)) {
            try {
                Script s = GSON.fromJson(Files.readString(override), Script.class);
                // An override that parses but has no steps falls through to the bundled script
                // instead of disabling the tutorial.
                if (s != null && s.steps != null && !s.steps.isEmpty()) {
                    BlockgamePlus.LOGGER.info("[Blockgame+] Tutorial: loaded override ({} steps)",
                            s.steps.size());
                    return s;
                }
            } catch (Exception e) {
                BlockgamePlus.LOGGER.warn("[Blockgame+] Tutorial override parse failed: {}", e.getMessage());
            }
        }
        // Try-with-resources closes the stream on every path, including the early returns.
        try (InputStream in = TutorialScript.class.getResourceAsStream(BUNDLED)) {
            if (in == null) {
                BlockgamePlus.LOGGER.warn("[Blockgame+] Bundled tutorial script missing");
                return new Script();
            }
            Script s = GSON.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), Script.class);
            // Gson yields null for an empty document and null steps for an explicit null, and both
            // cases are normalized here.
            if (s == null) s = new Script();
            if (s.steps == null) s.steps = List.of();
            return s;
        } catch (Exception e) {
            BlockgamePlus.LOGGER.warn("[Blockgame+] Failed to load tutorial script: {}", e.getMessage());
            return new Script();
        }
    }

    static Type stepListType() {
        // The anonymous TypeToken subclass keeps the generic List<TutorialStep> type, which
        // erasure would otherwise lose, so Gson can deserialize a bare array of steps.
        return new TypeToken<List<TutorialStep>>() {}.getType();
    }
}
