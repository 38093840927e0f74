package cody.bgplus;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * World map (open_map): right-click menus add a named waypoint, delete a booty marker and make a waypoint the
 * destination (route lines, Dest chip; the route only in the Myrk); the legend hides a category; drag pans, the wheel
 * zooms about the cursor; the next stop gets an in-world beacon and a minimap line; walking up to the destination
 * chats "Destination reached." and clears it.
 */
class DMapTest {
    @Test
    void worldMap(@TempDir Path dir) throws Exception {
        GameRun g = new GameRun(dir);
        List<String> out = g.run("join mc.blockgame.info", "dim resource", "setblock 2 -60 0 chest", "look 2 -60 0",
                "container 3 3 Booty", "tick", "press ESCAPE", "key key.bgplus.open_map", "tick",
                "click 100 60 1", "click 106 66", "type Home base", "press ENTER",          // new waypoint at -227, -120
                "click 214 120 1", "render", "click 220 150",                              // the booty marker: delete
                "click 101 61 1", "click 110 80", "render",                                // Home base: travel here
                "click 340 8", "drag 200 100 100 100", "scroll 213 120 1", "hover 313 120", "render", // hide Custom, pan, zoom
                "press ESCAPE", "look -227 -59 -120", "wait 1100", "render",                  // route beacon
                "dim overworld", "key key.bgplus.open_map", "tick", "render", "press ESCAPE", // no Myrk route here
                "dim resource", "pos -220 -60 -118", "wait 1100");

        // A right-click on the booty marker opens its menu, titled with the marker's kind.
        assertTrue(out.containsAll(List.of("[draw] 220,124 \"§7Booty Chest\"", "[draw] 220,148 \"§c✕ Delete from map\"")), out::toString);
        assertTrue(out.stream().anyMatch(l -> l.endsWith(" \"§6Booty Chests: §f0\"")), out::toString);
        // There are exactly two: the map renders in resource after the destination is set. The
        // overworld map draws no route.
        assertEquals(2, out.stream().filter(l -> l.equals("[draw] 6,40 \"§eNext: §fDestination §7(257m · -227, -120)\"")).count(), out::toString);
        // One stop, so the route length equals the distance to the destination.
        assertTrue(out.contains("[draw] 6,50 \"§7Route: 1 stops · 257m\""), out::toString);
        assertTrue(out.contains("[draw] 288,216 \"§d[Dest: -227, -120 ✕]\""), out::toString);
        assertTrue(out.containsAll(List.of("[draw] 309,7 \"§8Custom\"", "[draw] 6,18 \"Cursor:  X 366   Z 0\"")), out::toString);
        assertTrue(out.stream().anyMatch(l -> l.matches("\\[draw] \\d+,\\d+ \"➜ Destination • 256m\"")), out::toString);
        assertTrue(out.stream().anyMatch(l -> l.endsWith(" \"§e→ §fDestination §7257m ↖\"")), out::toString); // minimap line
        // Walking within reach of the destination at -227, -120 ends the route.
        assertTrue(out.contains("[chat] §a[Blockgame+] Destination reached."), out::toString);
        // The deleted booty marker leaves no coordinates in booty_state.json.
        assertFalse(g.read("bgplus/booty_state.json").contains("\"x\""));
        assertTrue(g.read("bgplus/map-waypoints.json").replaceAll("\\s", "").contains("\"name\":\"Homebase\",\"dim\":\"resource\",\"x\":-227,\"y\":-60,\"z\":-120"));
        String cfg = g.read("config/bgplus.json").replaceAll("\\s", "");
        // The hidden legend category is persisted. Reaching the destination also clears the saved
        // flag, not just the screen.
        assertTrue(cfg.contains("\"mapHiddenCategories\":[\"Custom\"]") && cfg.contains("\"routeDestSet\":false"), cfg);
    }
}
