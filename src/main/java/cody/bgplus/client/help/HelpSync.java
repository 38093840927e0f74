/*
 * Supplies the guide's pages by merging sections parsed from the bundled JSON resource with
 * sections fetched from the configured map server. register hooks the play-connection join event;
 * when the server guide is enabled, the client is online and a map-server URL is set, it starts a
 * background thread that downloads and parses the guide and publishes it in fetched only if it
 * yields at least one section. sections() reads the bundled file once, then on each call builds a
 * fresh list keyed by id in which server sections override bundled ones. Both sources pass through
 * parse, which keeps only non-null sections that have an id.
 */
package cody.bgplus.client.help;

import cody.bgplus.BlockgamePlus;
import cody.bgplus.client.NetGuard;
import cody.bgplus.client.config.ModConfig;

import com.google.gson.Gson;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;

/**
 * The guide's pages. The bundled {@code assets/bgplus/help/guide.json} always works; with
 * helpServerEnabled every join also fetches {@code GET {mapServerUrl}/help/guide.json} (same
 * format), whose sections replace bundled ones with the same id and add new ones.
 * Format: {@code {"sections":[{"id", "title", "body":[lines], "media"(optional HelpMedia key), "tour"(optional HelpTours id)}]}}.
 */
@Environment(EnvType.CLIENT)
public final class HelpSync {

    private HelpSync() {}

    private static final Gson GSON = new Gson();

    /** One guide page. */
    @Environment(EnvType.CLIENT)
    public record Section(String id, String title, List<String> body, String media, String tour) {}

    /**
     * Gson target for the whole file; its sections field is filled by name from the JSON.
     */
    @Environment(EnvType.CLIENT)
    private static class Guide {
        List<Section> sections;
    }

    /**
     * Null means not read yet; set to an empty list before loading, so a missing or broken
     * resource is not retried on every call.
     */
    private static List<Section> bundled;
    /**
     * Volatile because the fetch thread writes it while sections() reads it; it starts empty, so
     * the bundled pages show until a fetch succeeds.
     */
    private static volatile List<Section> fetched = List.of();

    public static void register() {
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> {
            ModConfig cfg = ModConfig.get();
            if (!cfg.helpServerEnabled || !NetGuard.online()
                    || cfg.mapServerUrl == null || cfg.mapServerUrl.isBlank()) return;
            String url = cfg.mapServerUrl.trim() + "/help/guide.json";
            // A daemon thread keeps the join handler from waiting on the network and does not hold
            // the JVM open on exit.
            Thread t = new Thread(() -> fetch(url), "bgplus-help-sync");
            t.setDaemon(true);
            t.start();
        });
    }

    private static void fetch(String url) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(15000);
            if (conn.getResponseCode() != 200) { conn.disconnect(); return; }
            String body;
            try (InputStream in = conn.getInputStream()) {
                body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            } finally {
                conn.disconnect();
            }
            List<Section> list = parse(body);
            // An empty or unusable reply keeps the pages from the previous fetch rather than
            // wiping them.
            if (!list.isEmpty()) fetched = list;
        } catch (Exception e) {
            BlockgamePlus.LOGGER.warn("[Blockgame+] Guide fetch failed (using bundled pages): {}", e.toString());
        }
    }

    private static List<Section> parse(String json) {
        Guide g = GSON.fromJson(json, Guide.class);
        List<Section> out = new ArrayList<>();
        if (g != null && g.sections != null)
            for (Section s : g.sections) if (s != null && s.id() != null) out.add(s);
        return out;
    }

    /** All guide pages: bundled, overridden and extended by the server's. */
    public static synchronized List<Section> sections() {
        if (bundled == null) {
            bundled = List.of();
            try (InputStream in = HelpSync.class.getResourceAsStream("/assets/bgplus/help/guide.json")) {
                if (in != null) bundled = parse(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            } catch (Exception e) {
                BlockgamePlus.LOGGER.warn("[Blockgame+] Failed to load the bundled guide: {}", e.toString());
            }
        }
        Map<String, Section> byId = new LinkedHashMap<>();
        for (Section s : bundled) byId.put(s.id(), s);
        // Server sections go in second, so a shared id replaces the content but keeps the bundled
        // position; bundled [a,b] plus fetched [b',c] gives [a,b',c].
        for (Section s : fetched) byId.put(s.id(), s);
        return new ArrayList<>(byId.values());
    }
}
