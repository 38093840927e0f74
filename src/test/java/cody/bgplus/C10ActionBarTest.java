/*
 * Checks the action bar replacement in its two layouts. The whole mode draws the stats in pieces
 * with the channel label above them, and the split mode stacks each stat on its own line. The
 * first test also covers the low-thirst bell, the copy command and clicking the channel label to
 * change chat channel. Both tests compare the exact leading lines of the logged output.
 */
package cody.bgplus;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** C10 + A5: the action bar becomes the stats HUD (whole, split) and channel label; low thirst rings; copy; channel click; hotbar overlays. */
class C10ActionBarTest {
    /**
     * The action bar text fed in: a heart stat, a thirst stat at 3/20 and the chat channel,
     * separated by " | ".
     */
    static final String BAR = "actionbar ❤ 20/20 | 🧪 3/20 | ✉ Town";

    @Test
    void wholeBar(@TempDir Path dir) throws Exception {
        List<String> out = new GameRun(dir).file("config/bgplus.json", "{\"actionBarEnabled\":true,\"chatChannelEnabled\":true,"
                + "\"chatChannelClickSwap\":true,\"actionBarHideHotbarOverlays\":true,\"checkIntervalSeconds\":5}").run("join mc.blockgame.info",
                "hold stick name=Wand", "tick 100", BAR, "tick 100", "render", "say /bgplus copy", "press T", "tick", "click 215 194", "click 215 194");
        out.removeIf(l -> l.equals("[sent] /bal") || l.equals("[sent] /p")); // the join timers (2 s, 3 s)
        // The bell comes first, then the hotbar texture without the selection overlay that the
        // split test, lacking the hide-overlays setting, does draw.
        assertEquals(List.of("[sound] minecraft:block.note_block.bell 0.75 1.0", "[tex] 122,218 minecraft:hud/hotbar", "[item] 125,221 minecraft:stick",
                "[draw] 179,204 \"❤ 20/20\"", "[draw] 221,204 \" | \"", "[draw] 239,204 \"🧪 3/20\"", "[draw] 213,192 \"✉ Town\""), out.subList(0, 7));
        assertTrue(out.contains("[clipboard] ❤ 20/20 | 🧪 3/20 | ✉ Town"), out::toString);
        // With chat open, each click on the label's spot sends one channel command, and the two
        // clicks send two different ones.
        assertEquals(List.of("[sent] /townychat:g", "[sent] /townychat:lc"), out.subList(out.size() - 2, out.size()));
    }

    @Test
    void splitBar(@TempDir Path dir) throws Exception {
        List<String> out = new GameRun(dir).file("config/bgplus.json", "{\"actionBarEnabled\":true,\"actionBarMode\":\"SPLIT\",\"actionBarHideVanilla\":false}")
                .run("join mc.blockgame.info", BAR, "render");
        // With the vanilla bar kept, the raw line is logged first, and the two stats are drawn 7
        // pixels apart at x 170.
        assertEquals(List.of("[actionbar] ❤ 20/20 | 🧪 3/20 | ✉ Town", "[tex] 122,218 minecraft:hud/hotbar", "[tex] 121,217 minecraft:hud/hotbar_selection",
                "[draw] 170,192 \"❤ 20/20\"", "[draw] 170,199 \"🧪 3/20\""), out.subList(0, 5));
    }
}
