/*
 * Exercises the booty tab's waypoint buttons over two game runs. The first run tries an import
 * with no exports yet, then writes waypoints to a Xaero file that already holds the player's Home.
 * It also writes a booty export, which the test edits so that one chest lies far away. The second
 * run removes the mod's Xaero waypoints and imports the edited export, where only the moved chest
 * is new.
 */
package cody.bgplus;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A23 booty tab: Export Map Waypoints to Xaero / Remove them (the player's own Xaero waypoints kept), Export
 *  Waypoints Now, Import Newest Export File (none yet -> its message; duplicates within the radius skipped). */
class A23WaypointsTest {
    /**
     * Xaero waypoint file for the resource dimension on this server.
     */
    static final String XAERO = "xaero/minimap/Multiplayer_mc.blockgame.info/dim%minecraft$resource/cm$new_1.txt";
    /**
     * The player's own waypoint, which must survive both export and removal.
     */
    static final String HOME = "waypoint:Home:H:1:2:3:0:false:0:gui.xaero_default:false:0:0:false";

    /**
     * Builds one settings session: opens the Booty Tracker tab, scrolls, clicks "<toggle>: No" for
     * each name in order, then saves. For example, save("X") ends with click "X: No" and click
     * "Save".
     */
    static String save(String... toggles) {
        StringBuilder s = new StringBuilder("modmenu\nclick \"Booty Tracker\"\nscroll 200 150 -100");
        for (String t : toggles) s.append("\nclick \"").append(t).append(": No\"");
        return s + "\nclick \"Save\"";
    }

    @Test
    void waypoints(@TempDir Path dir) throws Exception {
        // Two clusters: a Shipwreck structure with one chest, and a plain cluster with two chests.
        GameRun g = new GameRun(dir).file(XAERO, "sets:gui.xaero_default\n" + HOME + "\n").file("bgplus/booty_state.json",
                "{\"clusters\":[{\"chests\":[{\"x\":100,\"y\":64,\"z\":200}],\"isStructure\":true,\"structureName\":\"Shipwreck\",\"firstSeenMs\":4102444800000},"
                        + "{\"chests\":[{\"x\":-50,\"y\":70,\"z\":30},{\"x\":-52,\"y\":70,\"z\":33}],\"firstSeenMs\":4102444800000}]}");
        // The import runs alone first, so no export file exists yet.
        List<String> out = g.run("join mc.blockgame.info", save("Import Newest Export File"),
                save("Export Map Waypoints to Xaero", "Export Waypoints Now"));
        assertTrue(out.contains("[chat] §c[Blockgame+] No export files found in bgplus/exports/."), out::toString);
        // Two waypoints: one per cluster.
        assertTrue(out.contains("[chat] §a[Blockgame+] Exported §f2§a waypoint(s) to Xaero. §7Rejoin the server to see them."), out::toString);
        String xaero = g.read(XAERO);
        // The structure sits at its chest; the two-chest cluster is placed at their midpoint,
        // where (-50 + -52) / 2 = -51 and (30 + 33) / 2 = 31.5, written as 31.
        assertTrue(xaero.contains(HOME) && xaero.contains("waypoint:Shipwreck:S:100:64:200:1:") && xaero.contains("waypoint:Booty Chest (2):B:-51:70:31:14:"), xaero);
        // The file name is taken from the chat line after the last slash.
        String file = out.stream().filter(l -> l.startsWith("[chat] §a[Blockgame+] Waypoints exported: §fbgplus/exports/booty_")).findFirst().orElseThrow().replaceAll(".*/", "");
        Path exp = dir.resolve("bgplus/exports/" + file);
        Files.writeString(exp, Files.readString(exp).replace("\"x\": -52", "\"x\": -952")); // one chest far off: new

        out = g.run("join mc.blockgame.info", save("Remove Blockgame+ Waypoints from Xaero", "Import Newest Export File"));
        assertTrue(out.contains("[chat] §a[Blockgame+] Removed Blockgame+ waypoints from Xaero. §7Rejoin to apply."), out::toString);
        // Only the chest moved to x -952 is new; the other two are skipped as duplicates within
        // the radius.
        assertTrue(out.contains("[chat] §a[Blockgame+] Imported §f1§a new chest(s) from §f" + file + "§a."), out::toString);
        // Removal leaves the Xaero file exactly as seeded.
        assertEquals("sets:gui.xaero_default\n" + HOME + "\n", g.read(XAERO));
    }
}
