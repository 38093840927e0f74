/*
 * Sends landing and opening chat lines for supply drops, and one landing with a bad coordinate,
 * then opens the Stats screen on its supply drops page. It checks the JSON records and the drawn
 * rows.
 */
package cody.bgplus;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** C5: supply drop landed / opened lines are recorded in bgplus/supply-drops.json and shown on the Stats screen. */
class C5SupplyDropsTest {
    @Test
    void drops(@TempDir Path dir) throws Exception {
        GameRun g = new GameRun(dir);
        // The opening at 121 70 -338 is a few blocks from the landing at 120 70 -340, and the
        // landing line with x as a coordinate must not produce a record.
        List<String> out = g.run("join mc.blockgame.info", "chat A supply drop has landed in Myrkheim at 120 70 -340.",
                "chat A supply drop has landed in Myrkheim at -50 64 80.", "chat Bob opened the supply drop at 121 70 -338!",
                "chat Bob opened the supply drop at 121 70 -338!",
                "chat A supply drop has landed in Myrkheim at x 70 -340.", "tick", "key key.bgplus.open_stats", "tick", "hover 0 0", "click 40 103", "render");
        assertTrue(out.contains("[chat] Bob opened the supply drop at 121 70 -338!"), out::toString);
        String f = g.read("bgplus/supply-drops.json").replaceAll("\\s", "");
        // The opening is matched to the nearby drop, so Bob is stored as the collector, and the
        // opening chat line itself still reaches chat.
        assertTrue(f.matches(".*\"landX\":120,\"landY\":70,\"landZ\":-340,\"collected\":true,\"collectedBy\":\"Bob\".*"), f);
        assertTrue(f.matches(".*\"landX\":-50,\"landY\":64,\"landZ\":80,\"collected\":false.*"), f);
        assertEquals(2, f.split("landedMs").length - 1, f); // the report given twice is one collection
        // Only the drop at -50 64 80 is still uncollected, which gives the one listed row and the
        // count of 1 active out of 2 total.
        assertTrue(out.contains("[draw] 186,91 \"-50\""), out::toString);
        assertTrue(out.contains("[draw] 186,207 \"1 active this Myrk  ·  2 total recorded\""), out::toString);
    }
}
