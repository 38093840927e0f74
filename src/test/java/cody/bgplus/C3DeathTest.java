/*
 * Runs one scripted session in a temp directory, in which the player dies at 100, 64, -200 and
 * then walks back to that spot, and checks the chat lines, the respawn packet and the waypoint
 * file that result. The script also queries /bgplus death before and after the return and clears
 * the waypoint by command at the end.
 */
package cody.bgplus;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** C3 + A11: a "[Grim Reaper]" line drops a death waypoint (file, chat), respawns after 2 s; it clears on return or by command. */
class C3DeathTest {
    @Test
    void deathWaypoint(@TempDir Path dir) throws Exception {
        GameRun g = new GameRun(dir);
        // The wait 2100 runs past the 2 s respawn delay. The move to 300, 64, 300 shows that a far
        // position keeps the waypoint, and 101, 64, -199, one block off on X and Z, counts as back
        // at the spot.
        List<String> out = g.run("join mc.blockgame.info", "pos 100 64 -200", "tick", "health 0",
                "chat [Grim Reaper] Steve was slain by a Zombie", "tick", "say /bgplus death", "wait 2100",
                "health 20", "pos 300 64 300", "tick", "pos 101 64 -199", "tick", "say /bgplus death",
                "chat [Grim Reaper] Steve fell", "say /bgplus death clear");
        assertTrue(out.contains("[chat] §c☠ §f[Blockgame+] Death waypoint set at §c100, 64, -200§f - find it on your map."), out::toString);
        assertTrue(out.contains("[chat] §c☠ §f[Blockgame+] Last death: §c100, 64, -200§f in §coverworld§f. §7(/bgplus death clear to remove)"), out::toString);
        assertTrue(out.contains("[packet] respawn"), out::toString);
        int back = out.indexOf("[chat] §7[Blockgame+] Back at your death spot - death waypoint cleared.");
        // The reply to the /bgplus death sent right after the return must be the very next line,
        // so the return cleared the waypoint itself.
        assertEquals("[chat] §7[Blockgame+] No death waypoint set. One drops automatically when you die.", out.get(back + 1), out::toString);
        assertEquals("[chat] §a[Blockgame+] Death waypoint cleared.", out.get(out.size() - 1));
        // The clear command runs last, and it must remove the file, not leave an empty one.
        assertFalse(java.nio.file.Files.exists(dir.resolve("bgplus/death-waypoint.json")));
    }
}
