/*
 * Checks the Xaero waypoint commands against a waypoint file kept per server and per dimension.
 * info reports the file and the folder, clear removes the mod's marked block, and export writes
 * the mod's map waypoints into a new marked block while the player's own lines stay in place. A
 * second run in an empty directory covers the case where no waypoint file exists.
 */
package cody.bgplus;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A7: /bgplus xaero info|clear|export on Xaero's waypoint file for the Myrk: our block is replaced, the player's lines kept. */
class A7XaeroTest {
    /**
     * The path ties the file to the server folder name and the resource dimension, which the info
     * lines echo back.
     */
    static final String FILE = "xaero/minimap/Multiplayer_mc.blockgame.info/dim%minecraft$resource/cm$new_1.txt";

    @Test
    void xaero(@TempDir Path dir) throws Exception {
        GameRun g = new GameRun(dir.resolve("a"))
                .file("bgplus/map-waypoints.json", "{\"waypoints\":[{\"name\":\"Camp: north\",\"dim\":\"resource\",\"x\":5,\"y\":70,\"z\":-9}]}")
                .file(FILE, "sets:gui.xaero_default\nwaypoint:Home:H:0:70:0:0:false:0:gui.xaero_default:false:0:0:false\n"
                        + "# [bgplus-booty-start]\nwaypoint:Old:O:1:2:3:14:false:0:gui.xaero_default:false:0:0:false\n# [bgplus-booty-end]\n");
        List<String> out = g.run("join mc.blockgame.info", "say /bgplus xaero info", "say /bgplus xaero clear", "say /bgplus xaero export");
        assertTrue(out.contains("[chat] §7→ Using folder: §eMultiplayer_mc.blockgame.info"), out::toString);
        // The seeded file has five lines: the sets header, the player's Home waypoint, and an old
        // booty block made of a start marker, a waypoint and an end marker.
        assertTrue(out.contains("[chat] §7Waypoint file: §aexists §7(5 lines)"), out::toString);
        assertTrue(out.contains("[chat]   §8• §fMultiplayer_mc.blockgame.info §a[resource dim ✓]"), out::toString);
        assertTrue(out.contains("[chat] §a[Blockgame+] Removed Blockgame+ waypoints from Xaero. §7Rejoin the server for Xaero to pick it up."), out::toString);
        assertTrue(out.contains("[chat] §a[Blockgame+] Exported §f1§a waypoint(s) to Xaero. §7Rejoin the server to see them (Xaero reloads on world load)."), out::toString);
        // In the written line the waypoint name's colon becomes "-", since the colon separates the
        // fields of a waypoint line.
        assertEquals("sets:gui.xaero_default\nwaypoint:Home:H:0:70:0:0:false:0:gui.xaero_default:false:0:0:false\n# [bgplus-start]\n"
                + "waypoint:Camp- north:C:5:70:-9:11:false:0:gui.xaero_default:false:0:0:false\n# [bgplus-end]\n", g.read(FILE));

        // dir.resolve("b") gives a fresh directory, so this run starts with no waypoint file at
        // all.
        out = new GameRun(dir.resolve("b")).run("join mc.blockgame.info", "say /bgplus xaero clear", "say /bgplus xaero info");
        assertTrue(out.contains("[chat] §7[Blockgame+] Nothing to remove - no Xaero waypoint file found."), out::toString);
        assertTrue(out.contains("[chat] §7Waypoint file: §cMISSING"), out::toString);
    }
}
