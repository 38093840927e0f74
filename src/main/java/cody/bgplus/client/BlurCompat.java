package cody.bgplus.client;

import cody.bgplus.BlockgamePlus;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_437;

/**
 * Keeps Blockgame+'s screens excluded from Blur+'s background blur.
 * It writes our screen class names into Blur+'s own config
 * ({@code config/blur.json}'s {@code forceDisabledScreens}) - merging with any
 * existing entries, never overwriting the user's own exclusions.
 *
 * <p>Safe to run repeatedly - it's a no-op when the exclusions are already
 * present. Only touches Blur+'s config file; a change may need a relaunch
 * before Blur+ picks it up.
 */
@Environment(EnvType.CLIENT)
public final class BlurCompat {
    private BlurCompat() {}

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /** Class names of the screens we render (which Blur+ would otherwise blur). */
    private static final String[] SCREENS = {
            "cody.bgplus.client.gui.HudLayoutScreen",
            "cody.bgplus.client.gui.StatsScreen",
            "cody.bgplus.client.gui.TeleportMenuScreen",
            "cody.bgplus.client.gui.TeleportEditScreen",
            "cody.bgplus.client.gui.AdminPlayersScreen",
            "cody.bgplus.client.map.MapScreen",
            "cody.bgplus.client.map.WaypointManagerScreen",
            "cody.bgplus.client.help.HelpScreen",
            "cody.bgplus.client.help.TourOverlay",
            "cody.bgplus.client.notify.NewsScreen"
    };
    /** Same list as {@link #SCREENS} but as a Set for constant-time lookup in
     *  {@link #isOurScreen}. */
    private static final Set<String> OUR_SCREENS =
            new HashSet<>(Arrays.asList(SCREENS));

    /** Is {@code screen} one of Blockgame+'s own screens? */
    public static boolean isOurScreen(class_437 screen) {
        // A null screen gives false. Matching is by exact runtime class name, so subclasses of
        // these screens don't match. A renamed or moved screen must also be renamed in SCREENS,
        // since these strings aren't checked at compile time.
        return screen != null && OUR_SCREENS.contains(screen.getClass().getName());
    }

    /**
     * Any one of these IDs being loaded counts as installed.
     */
    private static final String[] BLUR_MOD_IDS = {"blur", "blur-plus", "blurplus", "blurmod"};

    /** Adds our exclusions to Blur+'s config if Blur+ is present. */
    public static void ensureExcluded() {
        apply();
    }

    /** True if Blur+ is installed (by any of its likely mod IDs) or its config class is on the classpath. */
    private static boolean blurInstalled() {
        for (String id : BLUR_MOD_IDS) if (FabricLoader.getInstance().isModLoaded(id)) return true;
        // Throwable is caught, so linkage errors as well as a missing class count as not
        // installed. When the class is found, Class.forName also initializes it.
        try { Class.forName("eu.midnightdust.blur.config.BlurConfig"); return true; }
        catch (Throwable ignored) {}
        return false;
    }

    /** Manual re-run (e.g. after installing Blur+): apply + return a chat-ready message. */
    public static String reapply() {
        Path file = FabricLoader.getInstance().getConfigDir().resolve("blur.json");
        // An existing blur.json counts as present even when no mod ID matches, the same rule
        // apply() uses. apply() checks again on its own, so NO_BLUR still needs a message below.
        boolean blurPresent = Files.exists(file) || blurInstalled();
        if (!blurPresent) return "§e[Blockgame+] Blur+ not detected - nothing to fix.";
        return switch (apply()) {
            case WROTE -> "§a[Blockgame+] Blur+ updated - Blockgame+ screens will no longer be blurred. §7(Restart or relaunch if any are still blurred.)";
            case UNCHANGED -> "§a[Blockgame+] Blur+ already configured - Blockgame+ screens are excluded.";
            case NO_BLUR -> "§e[Blockgame+] Blur+ not detected - nothing to fix.";
            case ERROR -> "§c[Blockgame+] Couldn't update Blur+ config (see log).";
        };
    }

    @Environment(EnvType.CLIENT)
    private enum Result { WROTE, UNCHANGED, NO_BLUR, ERROR }

    /** Merge our screen classes into Blur+'s forceDisabledScreens, preserving
     *  the user's own entries and all other Blur+ settings. No-op if Blur+
     *  isn't installed and its config doesn't exist. */
    private static Result apply() {
        Path file = FabricLoader.getInstance().getConfigDir().resolve("blur.json");
        boolean exists = Files.exists(file);
        // The file is only ever created when Blur+ is detected. An existing file alone is enough
        // to merge into.
        if (!exists && !blurInstalled()) return Result.NO_BLUR;
        try {
            JsonObject root;
            if (exists) {
                JsonElement parsed = JsonParser.parseString(Files.readString(file));
                // A top level that parses but isn't an object is replaced by a fresh object, and
                // that is what gets written. Malformed JSON throws and ends as ERROR with no
                // write.
                root = parsed.isJsonObject() ? parsed.getAsJsonObject() : new JsonObject();
            } else {
                root = new JsonObject();
            }

            // A missing or non-array value is replaced by an empty array, which overwrites the old
            // value if a write happens.
            JsonArray arr = root.has("forceDisabledScreens") && root.get("forceDisabledScreens").isJsonArray()
                    ? root.getAsJsonArray("forceDisabledScreens")
                    : new JsonArray();

            // Collect what's already there so we don't add duplicates.
            Set<String> existing = new HashSet<>();
            // Non-primitive entries stay in the array but don't count toward the duplicate check.
            for (JsonElement el : arr) if (el.isJsonPrimitive()) existing.add(el.getAsString());

            boolean changed = false;
            for (String screen : SCREENS) {
                // New names are appended after the user's entries, in SCREENS order.
                if (!existing.contains(screen)) { arr.add(screen); changed = true; }
            }
            // The file is written only when at least one name was added. With all 10 names already
            // present the result is UNCHANGED and the file is left as it was.
            if (changed) {
                // This is needed when arr is a new array. For an existing array it re-puts the
                // same instance.
                root.add("forceDisabledScreens", arr);
                // The whole file is rewritten pretty-printed, so its original layout isn't kept.
                Files.writeString(file, GSON.toJson(root));
                BlockgamePlus.LOGGER.info("[Blockgame+] Registered HUD Layout editor with Blur+ exclusions ({}).",
                        exists ? "merged" : "created");
                return Result.WROTE;
            }
            return Result.UNCHANGED;
        } catch (Exception e) {
            BlockgamePlus.LOGGER.warn("[Blockgame+] Could not update Blur+ config: {}", e.getMessage());
            return Result.ERROR;
        }
    }
}
