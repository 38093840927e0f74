package cody.bgplus.client.map;

import cody.bgplus.client.community.CommunityClient;
import cody.bgplus.client.config.ModConfig;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;

/**
 * Client-side custom user waypoints, kept apart from the official map markers.
 * Stored in {@code <game dir>/bgplus/map-waypoints.json}. A waypoint can be
 * marked "show in world" and can be shared with the community.
 */
@Environment(EnvType.CLIENT)
public final class CustomWaypoints {
    private CustomWaypoints() {}

    /**
     * Gson maps these field names to JSON keys, so renaming one drops that value from existing
     * save files on the next load.
     */
    @Environment(EnvType.CLIENT) public static final class WP {
        public String name;
        public String dim;
        public int x;
        public int y;
        public int z;
        public boolean showInWorld;
        /** Whether this one waypoint is shared with the community
         *  (submitCustomWaypoint / deleteCustomWaypoint). */
        public boolean shared;
    }

    /** A waypoint another user shared — read-only here, never written to the
     *  local save file. {@code by} is who shared it. */
    @Environment(EnvType.CLIENT) public static final class SharedWP {
        public String name;
        public String dim;
        public String by;
        public int x;
        public int y;
        public int z;
    }

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final List<WP> LIST = new ArrayList<>();
    private static final List<SharedWP> SHARED = new ArrayList<>();
    private static boolean loaded = false;

    /**
     * The field name "waypoints" is the top-level JSON key of the save file.
     */
    @Environment(EnvType.CLIENT) private static final class Save { List<WP> waypoints = new ArrayList<>(); }

    /**
     * Returns the backing list itself, not a copy. Changes made through it reach disk only when a
     * later mutator calls save().
     */
    public static synchronized List<WP> all() { ensure(); return LIST; }

    /** The community's currently shared waypoints, as last set via {@link #setShared}.
     *  Returns a fresh copy so the caller can iterate it without racing other threads. */
    public static synchronized List<SharedWP> shared() { return new ArrayList<>(SHARED); }

    /** Replaces the shared snapshot wholesale and refreshes the map markers.
     *  Never touches the local JSON file. */
    public static synchronized void setShared(List<SharedWP> wps) {
        SHARED.clear();
        // A null argument leaves the snapshot empty.
        if (wps != null) SHARED.addAll(wps);
        MapWaypoints.refresh();
    }

    public static synchronized void add(String name, String dim, int x, int y, int z) {
        ensure();
        WP w = new WP();
        // Null or blank names become "Waypoint", and other names are stored trimmed. showInWorld
        // and shared start false, and duplicates are not checked.
        w.name = (name == null || name.isBlank()) ? "Waypoint" : name.trim();
        w.dim = dim;
        w.x = x; w.y = y; w.z = z;
        LIST.add(w);
        save();
        MapWaypoints.refresh();
    }

    public static synchronized void remove(WP w) {
        ensure();
        // List.remove matches by equals, which WP leaves as identity, so w must be an instance
        // obtained from all().
        if (LIST.remove(w)) { save(); MapWaypoints.refresh(); }
    }

    /** Deletes every waypoint in `dim` — the local entries and, for those marked
     *  shared (when community access is configured), their remote entries.
     *  Returns the number of local entries removed. */
    public static synchronized int removeByDim(String dim) {
        ensure();
        ModConfig cfg = ModConfig.get();
        // This is computed once for the whole sweep. Without both values, shared entries are
        // dropped locally and no remote delete is sent.
        boolean canUnshare = !cfg.communityEndpointUrl.isBlank() && !cfg.communityToken.isBlank();
        int removed = 0;
        for (Iterator<WP> it = LIST.iterator(); it.hasNext();) {
            WP w = it.next();
            // dim must be non-null. Waypoints whose own dim is null never match.
            if (!dim.equals(w.dim)) continue;
            if (w.shared && canUnshare) {
                // The remote entry is identified by dimension and X/Z only; name and Y are not
                // sent.
                CommunityClient.deleteCustomWaypoint(
                        cfg.communityEndpointUrl, cfg.communityToken, cfg.communityUsername,
                        w.dim, w.x, w.z);
            }
            it.remove();
            removed++;
        }
        if (removed > 0) { save(); MapWaypoints.refresh(); }
        return removed;
    }

    public static synchronized void setShowInWorld(WP w, boolean v) {
        ensure();
        w.showInWorld = v;
        save();
    }

    /** Marks/unmarks one waypoint as shared with the community and, when community
     *  access is configured, pushes the matching submit or delete for it. */
    public static synchronized void setShared(WP w, boolean v) {
        ensure();
        // The flag is saved even when community access isn't configured, so shared can be true
        // with no submit ever sent.
        w.shared = v;
        save();
        ModConfig cfg = ModConfig.get();
        if (cfg.communityEndpointUrl.isBlank() || cfg.communityToken.isBlank()) return;
        if (v) CommunityClient.submitCustomWaypoint(
                cfg.communityEndpointUrl, cfg.communityToken, cfg.communityUsername,
                w.name, w.dim, w.x, w.y, w.z);
        else CommunityClient.deleteCustomWaypoint(
                cfg.communityEndpointUrl, cfg.communityToken, cfg.communityUsername,
                w.dim, w.x, w.z);
    }

    private static void ensure() {
        if (loaded) return;
        // This is set before reading, so a missing or unreadable file is not retried. The list
        // then starts empty and the next save() overwrites the file.
        loaded = true;
        Path f = file();
        if (!Files.exists(f)) return;
        try {
            Save s = GSON.fromJson(Files.readString(f), Save.class);
            if (s != null && s.waypoints != null) LIST.addAll(s.waypoints);
        } catch (Exception e) {
            // corrupt file → start empty, never block
        }
    }

    private static void save() {
        Save s = new Save();
        s.waypoints = new ArrayList<>(LIST);
        try {
            Path f = file();
            Files.createDirectories(f.getParent());
            Files.writeString(f, GSON.toJson(s));
        } catch (Exception e) {
            // best-effort persistence
        }
    }

    private static Path file() {
        return FabricLoader.getInstance().getGameDir().resolve("bgplus").resolve("map-waypoints.json");
    }
}
