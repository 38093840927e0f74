/*
 * Runs a session with the XP tracker and the profile buff HUD on, answers the automatic
 * /professions and the refreshed /profile with containers and items, and then renders. It checks
 * three things: no screen opens, each container is closed by a packet, and the skill, class and
 * buff rows are drawn from the item lore.
 */
package cody.bgplus;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** C9 + A8: /professions and /profile are read silently (no screen, close packet) into the XP tracker and buff HUDs. */
class C9SilentReadsTest {
    @Test
    void silentReads(@TempDir Path dir) throws Exception {
        // Mining 50 / 200 gives 25.0%, and Fishing 1,000 / 4,000 gives 25.0% because the thousands
        // commas are parsed. Junk's level is not a number.
        List<String> out = new GameRun(dir).file("config/bgplus.json",
                "{\"xpTrackerEnabled\":true,\"xpTrackerDisplayMode\":\"MANUAL\",\"profileBuffEnabled\":true}").run("join mc.blockgame.info", "wait 5200", "tick",
                "container 3 6 Your Professions", "items 3 10=iron_pickaxe name=Mining lore=\"Level: 12|Progression: 50 / 200\""
                        + " 11=fishing_rod name=Fishing lore=\"Level: 4|Prestige: 1|Progression: 1,000 / 4,000\" 12=stone name=Junk lore=\"Level: x\"",
                "say /bgplus profile refresh", "container 4 6 Character Stats", "items 4 13=player_head name=Steve lore=\"Class: Mage|Level: 30\""
                        + " 45=potion name=\"Strength Tonic\" lore=\"Effects:|  +5 Strength for 120s\" 46=barrier name=\"No Buff\"",
                "tick", "render");
        out.removeIf(l -> l.equals("[sent] /bal") || l.equals("[sent] /p")); // the join timers (2 s, 3 s) may fall in
        out = out.subList(out.indexOf("[sent] /professions"), out.size()); // the first read: 5 s after joining
        // Only /profile announces itself in chat, and containers 3 and 4 are closed in the order
        // they were read.
        assertEquals(List.of("[sent] /professions", "[sent] /profile", "[chat] §7[Blockgame+] Sent §f/profile§7 - will auto-close after reading buff slots.",
                "[packet] close_container 3", "[packet] close_container 4"), out.subList(0, 5));
        assertFalse(out.stream().anyMatch(l -> l.startsWith("[screen]")), out::toString);
        // The player head's Class and Level lore make the Mage row. The tonic's effect is drawn
        // without its "for 120s" tail.
        for (String l : List.of("[draw] 199,10 \"Mining  Lv.12  25.0%\"", "[draw] 199,34 \"Fishing  Lv.4  25.0%\"",
                "[draw] 199,58 \"Mage  Lv.30  0.0%\"", "[draw] 8,43 \"Strength Tonic  \"", "[draw] 8,54 \"  +5 Strength\"")) {
            assertTrue(out.contains(l), l + " in " + out);
        }
        // An item whose level is not a number, and a buff slot with no lore, add no rows.
        assertFalse(out.stream().anyMatch(l -> l.contains("Junk") || l.contains("No Buff")), out::toString);
    }
}
