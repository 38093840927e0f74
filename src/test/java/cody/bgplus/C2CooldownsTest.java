/*
 * Checks that cooldown chat lines are parsed into the cooldown widget and credited to the spell
 * just cast. It also checks that after each cast the spell cycler moves the held slot to the next
 * spell not on cooldown.
 */
package cody.bgplus;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** C2: "[CD]" lines go to the cooldown widget, credited to the spell just cast; the spell cycler skips spells on cooldown. */
class C2CooldownsTest {
    @Test
    void cooldownsAndCycler(@TempDir Path dir) throws Exception {
        // Each cast is followed by a tooltip line with the held item's name and then the cooldown
        // line for that cast.
        List<String> out = new GameRun(dir).run("join mc.blockgame.info", "slot 0 stick name=Firebolt", "slot 1 blaze_rod name=Icebolt",
                "slot 2 diamond_sword name=Slash", "key key.bgplus.toggle_spell_cycler", "tick",
                "key key.use", "tick 2", "tooltip hand", "chat [CD] 4.8s Cooldown Remaining",
                "key key.use", "tick 2", "tooltip hand", "chat [CD] 3.0s Cooldown Remaining",
                "key key.use", "tick 2", "tooltip hand", "chat [CD] abc Cooldown Remaining", "render");
        assertTrue(out.contains("[actionbar] §e[Blockgame+] Spell Cycler §aON §7(respect cooldown)"), out::toString);
        // After Firebolt the cycler moves to Icebolt, then to Slash. After Slash, both Firebolt
        // and Icebolt are on cooldown, so it stays on Slash.
        assertEquals(List.of("Icebolt", "Slash", "Slash"), out.stream().filter(l -> l.startsWith("[tooltip]")).map(l -> l.substring(10)).toList());
        // Parsed lines leave chat; the "abc" line cannot be parsed and stays.
        assertEquals(List.of("[chat] [CD] abc Cooldown Remaining"), out.stream().filter(l -> l.contains("[CD]")).toList());
        // The first digit allows for time passing, so Icebolt's 3.0s may show as 2.x or 3.x and
        // Firebolt's 4.8s as 3.x or 4.x.
        assertTrue(out.stream().anyMatch(l -> l.matches("\\[draw] 162,72 \"Icebolt  [23]\\.\\ds\"")), out::toString);
        assertTrue(out.stream().anyMatch(l -> l.matches("\\[draw] 162,61 \"Firebolt  [34]\\.\\ds\"")), out::toString);
    }
}
