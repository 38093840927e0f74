package cody.bgplus;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** C7: "You are now level N in X!" sets that skill's level (XP tracker rows); a line without a number is left alone. */
class C7LevelsTest {
    @Test
    void levels(@TempDir Path dir) throws Exception {
        // In MANUAL mode only skills with a known level get a row, so each row here comes from a
        // level-up chat line.
        List<String> out = new GameRun(dir).file("config/bgplus.json", "{\"xpTrackerEnabled\":true,\"xpTrackerDisplayMode\":\"MANUAL\"}")
                .run("join mc.blockgame.info", "chat You are now level 12 in Mining!", "chat You are now level 3 in Fishing!",
                        "chat You are now level x in Fishing!", "chat You reached level 30!", "render");
        // Mining is the top row at y 10, and Fishing follows 24 px below.
        assertTrue(out.contains("[draw] 199,10 \"Mining  Lv.12  0.0%\""), out::toString);
        assertTrue(out.contains("[draw] 199,34 \"Fishing  Lv.3  0.0%\""), out::toString);
        // There are exactly two rows, because "level x" and the line naming no skill add none.
        assertEquals(2, out.stream().filter(l -> l.contains("Lv.")).count(), out::toString);
    }
}
