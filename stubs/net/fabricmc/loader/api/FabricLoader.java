// Stand-in for Fabric Loader's net.fabricmc.loader.api.FabricLoader: game/config dirs and the mods found
// as fabric.mod.json files on the class path.
package net.fabricmc.loader.api;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

public final class FabricLoader {
    /** The game directory (--gameDir); set by the game main before the mod starts. */
    public static volatile Path gameDir = Path.of("");

    private static final FabricLoader INSTANCE = new FabricLoader();
    private Map<String, ModContainer> mods;

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public Path getGameDir() {
        return gameDir.toAbsolutePath().normalize();
    }

    public Path getConfigDir() {
        Path dir = getGameDir().resolve("config");
        try {
            Files.createDirectories(dir);
        } catch (Exception ignored) {
        }
        return dir;
    }

    public Optional<ModContainer> getModContainer(String id) {
        return Optional.ofNullable(mods().get(id));
    }

    public boolean isModLoaded(String id) {
        return mods().containsKey(id);
    }

    private synchronized Map<String, ModContainer> mods() {
        if (mods == null) {
            Map<String, ModContainer> found = new HashMap<>();
            try {
                for (URL url : Collections.list(FabricLoader.class.getClassLoader().getResources("fabric.mod.json"))) {
                    try (Reader r = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                        JsonObject json = JsonParser.parseReader(r).getAsJsonObject();
                        // A missing version becomes 0.0.0 here, while Fabric Loader requires the
                        // field.
                        String version = json.has("version") ? json.get("version").getAsString() : "0.0.0";
                        // container -> metadata -> version, each a one-method interface
                        found.put(json.get("id").getAsString(), () -> () -> () -> version);
                    }
                }
            } catch (Exception e) {
                // A failure only logs here, and the mods found so far are cached for good; Fabric
                // Loader halts on a bad fabric.mod.json.
                System.err.println("[FabricLoader] reading fabric.mod.json failed: " + e);
            }
            mods = found;
        }
        return mods;
    }
}
