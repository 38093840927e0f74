/*
 * Checks the XP tracker fed by boss bars whose names carry "+N EXP". It shows level and percent,
 * flashes gains, hides those bars when suppression is on and adds the gains to the session
 * summary, while other bars are drawn as usual.
 */
package cody.bgplus;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** C11 + A9: "+N EXP" boss bars give XP gains (flash, session) and can be hidden; the debug key copies the bars. */
class C11BossBarXpTest {
    @Test
    void bossBarXp(@TempDir Path dir) throws Exception {
        // The trailing number in each bossbar step is the bar's percent, which the clipboard line
        // shows as 0.1300 and 0.5000.
        List<String> out = new GameRun(dir).file("config/bgplus.json", "{\"xpTrackerEnabled\":true,\"xpTrackerSuppressBossBars\":true}")
                .run("join mc.blockgame.info", "bossbar @m Mining +5 EXP - 12.5% 12", "bossbar Dragon 50", "tick",
                        "bossbar @m Mining +12 EXP - 13.0% 13", "tick", "render", "key key.bgplus.copy_bossbar_debug", "tick",
                        "bossbar remove @m", "tick", "render", "say /bgplus session");
        // The +7 flash is the gap between the two bars' gains, 12 - 5.
        for (String s : List.of("\"Mining  Lv.0  13.0%\"", "\"+7 XP\"", "\"+12 XP\"")) {
            assertTrue(out.stream().anyMatch(l -> l.endsWith(s)), s + " in " + out);
        }
        // The Dragon bar carries no EXP gain, so it is drawn in both renders.
        assertEquals(2, out.stream().filter(l -> l.endsWith("\"Dragon\"")).count(), out::toString);
        assertFalse(out.stream().anyMatch(l -> l.endsWith("EXP - 13.0%\"")), out::toString);
        assertTrue(out.contains("[clipboard] 1. \"Mining +12 EXP - 13.0%\" 0.1300 | 2. \"Dragon\" 0.5000"), out::toString);
        // The session total for Mining is +12, the gain shown on the last bar.
        assertEquals(List.of("[chat] §6§l=== Blockgame+ Session ===", "[chat] §7XP gained:", "[chat]   §7• §fMining §a+12"),
                out.stream().filter(l -> l.contains("Session") || l.contains("XP gained") || l.contains("•")).toList());
    }
}
