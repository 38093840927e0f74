/*
 * Opens the teleport menu, adds three spots (one of them blank), edits the first, then clicks the
 * blank spot and then Town. It checks the buttons, the commands sent, the closed screen and the
 * saved teleportSpots.
 */
package cody.bgplus;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Teleport menu (open_teleport_menu): add and edit spots (saved in config/bgplus.json), run one's command; a blank one sends nothing. */
class DTeleportMenuTest {
    @Test
    void teleports(@TempDir Path dir) throws Exception {
        GameRun g = new GameRun(dir);
        // Editing Spawn moves the cursor to the end and appends " hub". Town's command is typed
        // with spaces before and after it.
        List<String> out = g.run("join mc.blockgame.info", "key key.bgplus.open_teleport_menu", "tick",
                "click \"§a+ Add Spot\"", "click 100 100", "type Spawn", "click 100 134", "type /warp spawn", "click \"§aSave\"",
                "click \"§a+ Add Spot\"", "click 100 100", "type Town", "click 100 134", "type  /t spawn ", "click \"§aSave\"",
                "click \"§a+ Add Spot\"", "click \"§aSave\"",
                "click \"Edit\"", "click 100 100", "press END", "type  hub", "click \"§aSave\"", "screen",
                "click \"§8(unnamed)\"", "screen", "key key.bgplus.open_teleport_menu", "tick", "click \"Town\"", "screen");

        // The blank spot keeps a row and is labelled "(unnamed)".
        assertTrue(out.containsAll(List.of("[button] 73,34 \"Spawn hub\"", "[button] 73,56 \"Town\"", "[button] 73,78 \"§8(unnamed)\"")), out::toString);
        // The join timers' /bal and /p are filtered out. That leaves only Town's command, sent
        // with its outer spaces gone, so clicking the blank spot sent nothing.
        assertEquals(List.of("[sent] /t spawn"), out.stream().filter(l -> l.startsWith("[sent] /") && !l.matches("\\[sent] /(bal|p)")).toList());
        // The output ends with "[screen] none" after Town is clicked, so running a spot leaves no
        // screen open.
        assertEquals("[screen] none", out.get(out.size() - 1));
        // All whitespace is stripped before matching, which is why the names and commands show up
        // squashed together.
        assertTrue(g.read("config/bgplus.json").replaceAll("\\s", "").contains("\"teleportSpots\":[{\"name\":\"Spawnhub\",\"command\":\"/warpspawn\"},"
                + "{\"name\":\"Town\",\"command\":\"/tspawn\"},{\"name\":\"\",\"command\":\"\"}]"));
    }
}
