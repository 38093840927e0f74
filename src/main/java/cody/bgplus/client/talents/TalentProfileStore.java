/*
 * Holds one State, made up of the saved builds, the last talent total, the active build name and
 * its modified flag. A lazily created singleton reads that State from pretty-printed JSON under
 * the game directory and writes all of it back. load replaces the in-memory state from disk, and
 * each mutator writes the whole state through save as soon as it changes something. If reading
 * fails, loadFailed is set and every later save returns early, so the unreadable file stays on
 * disk while the session works from defaults. get() does not read the file, so saved builds only
 * appear after load has been called.
 */
package cody.bgplus.client.talents;

import cody.bgplus.BlockgamePlus;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;

/**
 * Singleton that loads/saves both the saved talent builds and the
 * last-observed talent total to {@code bgplus/talent-profiles.json}.
 */
@Environment(EnvType.CLIENT)
public class TalentProfileStore {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String FILE = "bgplus/talent-profiles.json";

    /**
     * Created on first get() with default State; nothing resets it, so loadFailed stays set for
     * the rest of the game session once a read fails.
     */
    private static TalentProfileStore instance;

    public static TalentProfileStore get() {
        if (instance == null) {
            instance = new TalentProfileStore();
        }
        return instance;
    }

    @Environment(EnvType.CLIENT)
    public static class State {
        public List<TalentProfile> profiles = new ArrayList<>();
        /** Last total talent points observed; -1 until known. */
        public int lastKnownTotalPoints = -1;
        /** The build currently loaded; empty until the player loads one. */
        public String activeProfile = "";
        /** The active build has unsaved talent changes. */
        public boolean activeModified = false;
    }

    private State state = new State();
    /** Set when the file could not be read: it is then kept, never saved over. */
    private boolean loadFailed = false;

    private static Path path() {
        return FabricLoader.getInstance().getGameDir().resolve(FILE);
    }

    public void load() {
        Path p = path();
        // A missing file is normal on first run: defaults are used and loadFailed is left
        // unchanged, so the first mutation creates the file.
        if (!Files.exists(p)) {
            state = new State();
            return;
        }
        try {
            // Gson yields null for empty file content, which is replaced by a fresh State rather
            // than left null.
            State loaded = GSON.fromJson(Files.readString(p), State.class);
            state = loaded != null ? loaded : new State();
            if (state.profiles == null) {
                state.profiles = new ArrayList<>();
            }
            // Entries with null or blank names are dropped because put and remove call
            // name.equalsIgnoreCase on every entry, which would throw on a null name.
            state.profiles.removeIf(x -> x == null || x.name == null || x.name.isBlank());
        } catch (Exception e) {
            BlockgamePlus.LOGGER.warn("[Blockgame+] Failed to load talent profiles: {}", e.getMessage());
            loadFailed = true;
            state = new State();
        }
    }

    public void save() {
        if (loadFailed) return;
        try {
            Path p = path();
            // Creates the bgplus folder the first time anything is saved.
            Files.createDirectories(p.getParent());
            Files.writeString(p, GSON.toJson(state));
        } catch (IOException e) {
            BlockgamePlus.LOGGER.warn("[Blockgame+] Failed to save talent profiles: {}", e.getMessage());
        }
    }

    public List<TalentProfile> profiles() {
        // Returns the stored list itself, so edits made through it are not written until some
        // other call triggers save.
        return state.profiles;
    }

    public int lastKnownTotalPoints() {
        return state.lastKnownTotalPoints;
    }

    public void setLastKnownTotalPoints(int total) {
        // Zero and negative totals are ignored, so the -1 "unknown" value can never be stored
        // back, and an unchanged total skips the disk write.
        if (total > 0 && total != state.lastKnownTotalPoints) {
            state.lastKnownTotalPoints = total;
            save();
        }
    }

    /** Adds or replaces a profile by name (case-insensitive). */
    public void put(TalentProfile profile) {
        // The replacement is appended, so re-saving an existing build moves it to the end of the
        // list and keeps the new spelling of its name.
        state.profiles.removeIf(p -> p.name.equalsIgnoreCase(profile.name));
        state.profiles.add(profile);
        save();
    }

    public void remove(String name) {
        boolean removed = state.profiles.removeIf(p -> p.name.equalsIgnoreCase(name));
        // The active selection is cleared only when the removed name matches it ignoring case;
        // when nothing matched, no write happens at all.
        if (removed && name.equalsIgnoreCase(state.activeProfile)) {
            state.activeProfile = "";
            state.activeModified = false;
        }
        if (removed) {
            save();
        }
    }

    public String activeProfile() {
        // A null value read from JSON is reported as "" so callers can test with isBlank.
        return state.activeProfile == null ? "" : state.activeProfile;
    }

    public boolean activeModified() {
        return state.activeModified;
    }

    /** No-ops (and skips a disk write) when nothing actually changed. */
    public void setActiveProfile(String name, boolean modified) {
        String n = name == null ? "" : name;
        if (!n.equals(state.activeProfile) || modified != state.activeModified) {
            state.activeProfile = n;
            state.activeModified = modified;
            save();
        }
    }
}
