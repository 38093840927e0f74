package cody.bgplus.client.help;

import cody.bgplus.client.NetGuard;
import cody.bgplus.client.config.ModConfig;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_2960;
import net.minecraft.class_310;

/**
 * Images for the guide and the news feed, by key: a full http(s) URL, else a file bundled under
 * {@code assets/bgplus/help/}, else the same path on the map server ({@code {mapServerUrl}/help/<key>}).
 * Loaded once on a background thread and registered as a texture; {@link #get} never blocks and
 * returns null until the image is ready (and for good when it can't be had).
 */
@Environment(EnvType.CLIENT)
public final class HelpMedia {

    private HelpMedia() {}

    /** A loaded image: its size and registered texture id. */
    @Environment(EnvType.CLIENT)
    public record Tex(int w, int h, class_2960 rl) {}

    private static final Map<String, Tex> READY = new ConcurrentHashMap<>();
    private static final Set<String> STARTED = ConcurrentHashMap.newKeySet();

    public static Tex get(String key) {
        if (key == null || key.isBlank()) return null;
        Tex t = READY.get(key);
        if (t == null && STARTED.add(key)) {
            Thread th = new Thread(() -> load(key), "bgplus-help-media");
            th.setDaemon(true);
            th.start();
        }
        return t;
    }

    private static void load(String key) {
        try {
            byte[] bytes = null;
            if (!key.startsWith("http://") && !key.startsWith("https://")) {
                try (InputStream in = HelpMedia.class.getResourceAsStream("/assets/bgplus/help/" + key)) {
                    if (in != null) bytes = in.readAllBytes();
                }
            }
            if (bytes == null) {
                String base = ModConfig.get().mapServerUrl;
                if (!NetGuard.online() || (!key.startsWith("http") && (base == null || base.isBlank()))) return;
                String url = key.startsWith("http") ? key : base.trim() + "/help/" + key;
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setConnectTimeout(8000);
                conn.setReadTimeout(15000);
                if (conn.getResponseCode() != 200) { conn.disconnect(); return; }
                try (InputStream in = conn.getInputStream()) { bytes = in.readAllBytes(); }
                finally { conn.disconnect(); }
            }
            class_1011 img = class_1011.method_49277(bytes);
            class_310 mc = class_310.method_1551();
            mc.execute(() -> {
                class_2960 id = class_2960.method_60655("bgplus", "help/" + Integer.toHexString(key.hashCode()));
                mc.method_1531().method_4616(id, new class_1043(img));
                READY.put(key, new Tex(img.method_4307(), img.method_4323(), id));
            });
        } catch (Exception ignored) {
            // unreadable image: stays null
        }
    }
}
