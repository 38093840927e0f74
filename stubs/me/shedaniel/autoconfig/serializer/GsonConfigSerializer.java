// Stand-in for AutoConfig's me.shedaniel.autoconfig.serializer.GsonConfigSerializer: <configDir>/<name>.json, pretty Gson.
package me.shedaniel.autoconfig.serializer;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import me.shedaniel.autoconfig.ConfigData;
import me.shedaniel.autoconfig.annotation.Config;
import net.fabricmc.loader.api.FabricLoader;
import org.slf4j.LoggerFactory;

public class GsonConfigSerializer<T extends ConfigData> implements ConfigSerializer<T> {
    private final Class<T> configClass;
    private final Path file;
    private final Gson gson = new GsonBuilder().setPrettyPrinting().create();

    public GsonConfigSerializer(Config definition, Class<T> configClass) {
        this.configClass = configClass;
        this.file = FabricLoader.getInstance().getConfigDir().resolve(definition.name() + ".json");
    }

    @Override
    public void serialize(T config) {
        try {
            Files.createDirectories(file.getParent());
            try (Writer w = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
                gson.toJson(config, w);
            }
        } catch (Exception e) {
            // Write failures are only logged here, while AutoConfig's serializer throws
            // SerializationException, so a failed save() goes unnoticed by its caller.
            LoggerFactory.getLogger("AutoConfig").error("Could not save {}", file, e);
        }
    }

    /** Reads the file (fields it lacks keep their defaults) and writes it back; absent -> defaults, written;
     *  unreadable -> logged, defaults, the file left as it is. */
    @Override
    public T deserialize() {
        T config = null;
        boolean bad = false;
        if (Files.exists(file)) {
            try (Reader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                config = gson.fromJson(r, configClass);
            } catch (Exception e) {
                // Any read failure falls back to defaults here, while AutoConfig's serializer
                // throws SerializationException when the file cannot be read or parsed.
                bad = true;
                LoggerFactory.getLogger("AutoConfig").error("Could not read {}, using defaults", file, e);
            }
        }
        if (config == null) {
            try {
                config = configClass.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        if (!bad) serialize(config);
        return config;
    }
}
