package cody.bgplus.client.features;

import cody.bgplus.BlockgamePlus;
import cody.bgplus.client.NetGuard;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Community map uploader — POSTs freshly-flushed tile PNGs to the map
 * server. Fire-and-forget on a daemon thread: the disk write in
 * MapExportFeature always completes first and a slow/failed upload never
 * blocks exploration or gameplay.
 */
@Environment(EnvType.CLIENT)
public final class MapUploadClient {
    private MapUploadClient() {}

    /**
     * A single thread sends uploads one at a time, in submit order. The thread is a daemon, so
     * pending uploads never keep the JVM alive at exit.
     */
    private static final ExecutorService POOL = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "bgplus-map-upload");
        t.setDaemon(true);
        return t;
    });

    /** Queue one tile upload; does nothing without a base URL, token or data, or when offline. */
    public static void upload(String base, String token, String dim, int rx, int rz, byte[] png) {
        // These checks run on the caller's thread, before anything is queued, so skipped uploads
        // cost no thread time.
        if (base == null || base.isBlank() || token == null || token.isBlank() || png == null) return;
        if (!NetGuard.online()) return;
        POOL.submit(() -> {
            try {
                // dim and the token are URL-encoded. rx and rz are ints and need no encoding.
                String url = base + "/map/tile?dim=" + enc(dim) + "&rx=" + rx + "&rz=" + rz
                        + "&token=" + enc(token);
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "image/png");
                conn.setRequestProperty("User-Agent", "BlockgamePlus");
                conn.setDoOutput(true);
                conn.setConnectTimeout(8000);
                conn.setReadTimeout(15000);
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(png);
                }
                // getResponseCode() sends the body and waits for the status. Without it the POST
                // may never be issued.
                int code = conn.getResponseCode(); // completes the request
                conn.disconnect();
                // A non-2xx status is only logged at debug level. The tile is not retried until it
                // changes and is flushed again.
                if (code < 200 || code >= 300) {
                    BlockgamePlus.LOGGER.debug("[Blockgame+] tile upload HTTP {} for {},{}", code, rx, rz);
                }
            } catch (Exception e) {
                // Non-fatal: the community map simply misses this tile; next
                // change re-sends it. Never surface to the player.
                BlockgamePlus.LOGGER.debug("[Blockgame+] tile upload failed ({},{}): {}", rx, rz, e.getMessage());
            }
        });
    }

    private static String enc(String s) {
        // A null value encodes as an empty parameter rather than throwing.
        return URLEncoder.encode(s == null ? "" : s, StandardCharsets.UTF_8);
    }
}
