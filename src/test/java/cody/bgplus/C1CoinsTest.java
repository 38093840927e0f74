package cody.bgplus;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** C1: a coin line on the Blockgame server is taken out of chat and counted on the coin HUD; elsewhere, or with the counter off, it is plain chat. */
class C1CoinsTest {
    @Test
    void coinLine(@TempDir Path dir) throws Exception {
        // On the Blockgame server the coin line is taken out of chat and only its "+3 coin" HUD
        // text is drawn.
        List<String> out = new GameRun(dir.resolve("a")).run("join mc.blockgame.info", "chat You found 3 coin!", "render");
        assertFalse(out.contains("[chat] You found 3 coin!"), out::toString);
        assertTrue(out.stream().anyMatch(l -> l.matches("\\[draw] \\d+,-?\\d+ \"\\+3 coin\"")), out::toString);

        // On any other server the same line stays as ordinary chat.
        out = new GameRun(dir.resolve("b")).run("join play.example.net", "chat You found 3 coin!", "render");
        assertTrue(out.contains("[chat] You found 3 coin!"), out::toString);
        assertFalse(out.stream().anyMatch(l -> l.contains("coin\"")), out::toString);

        // With the counter off, the coin line stays in chat, and so does the Balance reply.
        out = new GameRun(dir.resolve("c")).file("config/bgplus.json", "{\"coinCounterEnabled\":false}")
                .run("join mc.blockgame.info", "chat You found 3 coin!", "chat Balance: 7$"); // counter off: a typed /bal is answered in chat
        assertTrue(out.containsAll(List.of("[chat] You found 3 coin!", "[chat] Balance: 7$")), out::toString);
    }

    /** /bal: at once for your own bank deposit (not another's), and 2 s after joining; its answer is hidden and shown. */
    @Test
    void balance(@TempDir Path dir) throws Exception {
        List<String> out = new GameRun(dir).run("join mc.blockgame.info", "chat [Town] Bob deposited 5 into the Town bank.",
                "chat [Town] Steve deposited 5 into the Nation bank.", "chat Balance: 1,234$", "render", "wait 2100");
        // The Town bank deposit sends /bal straight away, before the next chat line; the Nation
        // bank one does not.
        assertEquals(List.of("[chat] [Town] Bob deposited 5 into the Town bank.", "[sent] /bal", "[chat] [Town] Steve deposited 5 into the Nation bank."),
                out.subList(0, 3));
        assertFalse(out.contains("[chat] Balance: 1,234$"), out::toString);
        assertTrue(out.stream().anyMatch(l -> l.endsWith("\"Balance: 1,234$\"")), out::toString);
        // There are two /bal sends: one for the deposit, and one 2 s after joining, which "wait
        // 2100" covers.
        assertEquals(2, out.stream().filter(l -> l.equals("[sent] /bal")).count(), out::toString);
    }

    /** Always visible (the default): once a coin session is done, the periodic /bal refresh goes on. */
    @Test
    void refreshAfterSession(@TempDir Path dir) throws Exception {
        // With debounce and fade both at 0, the coin session ends at once, and a refresh interval
        // of 1 s follows.
        List<String> out = new GameRun(dir).file("config/bgplus.json", "{\"coinDebounceSeconds\":0,\"fadeOutSeconds\":0,\"balanceRefreshSeconds\":1}")
                .run("join mc.blockgame.info", "chat You found 3 coin!", "wait 4500");
        // In 4.5 s this gives at least four sends: session end, join, then one each second.
        assertTrue(out.stream().filter(l -> l.equals("[sent] /bal")).count() >= 4, out::toString); // session end, join, then each second
    }
}
