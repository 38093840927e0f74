/*
 * Starts the mod with an empty game folder and checks three things: no errors, every key binding,
 * and the config file written with defaults. One binding, open_stats, is followed by a tick, so
 * only that one opens a screen.
 */
package cody.bgplus;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A1: the mod starts: 22 key bindings, the /bgplus command tree, config/bgplus.json with defaults. */
class A1StartTest {
    /**
     * The 22 binding names; each is pressed as "key key.bgplus.<name>".
     */
    static final String[] KEYS = {"open_settings", "open_layout_editor", "add_loot_ping_item", "track_held_item",
            "toggle_booty_tracker", "profile_refresh", "copy_bossbar_debug", "copy_container_debug", "open_stats", "party_ping",
            "export_map", "toggle_party_relay", "toggle_spell_cycler", "open_teleport_menu", "open_map", "open_waypoint_manager",
            "open_help", "open_news", "minimap_zoom_in", "minimap_zoom_out", "open_talents", "pin_compare"};

    @Test
    void start(@TempDir Path dir) throws Exception {
        GameRun game = new GameRun(dir);
        // The tick after open_stats lets its screen open, and ESCAPE closes it before the other
        // keys are pressed.
        List<String> actions = new ArrayList<>(List.of("join mc.blockgame.info", "key key.bgplus.open_stats", "tick", "press ESCAPE"));
        for (String k : KEYS) actions.add("key key.bgplus." + k); // each one is registered (no tick follows: none runs)
        List<String> out = game.run(actions.toArray(String[]::new));

        // Comparing with an empty list makes a failure print every error line.
        assertEquals(List.of(), out.stream().filter(l -> l.startsWith("[error]")).toList());
        assertTrue(out.contains("[screen] StatsScreen \"Blockgame+ Stats\""), out::toString);
        JsonObject cfg = JsonParser.parseString(game.read("config/bgplus.json")).getAsJsonObject();
        // serverFilter defaults to an empty string.
        assertEquals("", cfg.get("serverFilter").getAsString());
        assertTrue(cfg.get("coinCounterEnabled").getAsBoolean());
        // minimapEnabled is already true on the first run, before any player choice.
        assertTrue(cfg.get("minimapEnabled").getAsBoolean()); // a startup one-time default
    }
}
