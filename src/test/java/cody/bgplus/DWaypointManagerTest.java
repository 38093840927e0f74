package cody.bgplus;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Waypoint manager (open_waypoint_manager): "+ Add @ me" (a blank name becomes "Waypoint"), Show puts a beacon with
 * name and distance in the world, Delete removes the row.
 */
class DWaypointManagerTest {
    @Test
    void waypoints(@TempDir Path dir) throws Exception {
        GameRun g = new GameRun(dir);
        // The first spot is added at 30, 40 with no name typed. "Second" is typed before its add,
        // at 100, 0.
        List<String> out = g.run("join mc.blockgame.info", "dim resource", "pos 30 -60 40", "key key.bgplus.open_waypoint_manager",
                "tick", "click \"§a+ Add @ me\"", "pos 100 -60 0", "click 100 38", "type Second", "click \"§a+ Add @ me\"",
                "screen", "render", "click 280 84", "click 330 64", "screen", "press ESCAPE",
                "pos 0.5 -60 0.5", "look 100 -58 0", "wait 1100", "render");

        // A blank name became "Waypoint".
        assertTrue(out.containsAll(List.of("[draw] 63,13 \"§bWaypoints §7(2)\"", "[draw] 77,60 \"§bWaypoint\"", "[draw] 227,60 \"§730, 40\"",
                "[draw] 77,80 \"§bSecond\"", "[draw] 227,80 \"§7100, 0\"")), out::toString);
        // Only one row remains, with its Show and Delete buttons.
        assertEquals(List.of("[button] 269,55 \"§aShow\"", "[button] 313,55 \"§cDelete\""), // after Show on Second, Delete on the first
                out.subList(out.lastIndexOf("[button] 283,31 \"§a+ Add @ me\"") + 1, out.lastIndexOf("[button] 293,209 \"Done\"")));
        // Seen from 0.5, 0.5, the waypoint at 100, 0 is drawn near the screen centre.
        assertTrue(out.stream().anyMatch(l -> l.matches("\\[draw] 1\\d\\d,\\d+ \"Second • 100m\"")), out::toString); // ahead
        String wps = g.read("bgplus/map-waypoints.json").replaceAll("\\s", "");
        // The deleted row is gone, and Show is saved as showInWorld.
        assertEquals("{\"waypoints\":[{\"name\":\"Second\",\"dim\":\"resource\",\"x\":100,\"y\":-60,\"z\":0,\"showInWorld\":true,\"shared\":false}]}", wps);
    }
}
