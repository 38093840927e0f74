package cody.bgplus;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** C1: a coin line on the Blockgame server is taken out of chat and counted on the coin HUD; elsewhere it is plain chat. */
class C1CoinsTest {
    @Test
    void coinLine(@TempDir Path dir) throws Exception {
        List<String> out = new GameRun(dir.resolve("a")).run("join mc.blockgame.info", "chat You found 3 coin!", "render");
        assertFalse(out.contains("[chat] You found 3 coin!"), out::toString);
        assertTrue(out.stream().anyMatch(l -> l.matches("\\[draw] \\d+,-?\\d+ \"\\+3 coin\"")), out::toString);

        out = new GameRun(dir.resolve("b")).run("join play.example.net", "chat You found 3 coin!", "render");
        assertTrue(out.contains("[chat] You found 3 coin!"), out::toString);
        assertFalse(out.stream().anyMatch(l -> l.contains("coin\"")), out::toString);
    }
}
