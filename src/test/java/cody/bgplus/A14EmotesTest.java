/*
 * Runs /bgplus emotes once and checks that its reply stays in local chat and is never sent to the
 * server.
 */
package cody.bgplus;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A14: /bgplus emotes lists the chat emotes in chat; nothing is sent to the server. */
class A14EmotesTest {
    @Test
    void emotes(@TempDir Path dir) throws Exception {
        List<String> out = new GameRun(dir).run("join mc.blockgame.info", "say /bgplus emotes");

        // Picks the list line by its fixed start, which fails the test through orElseThrow if it
        // is missing.
        String list = out.stream().filter(l -> l.startsWith("[chat] §e[Blockgame+] Chat emotes: §f:shrug:§7, §f:tableflip:")).findFirst().orElseThrow();
        // Splitting on the grey separator gives one piece per emote, so 16 pieces means 16 emotes.
        assertEquals(16, list.split("§7, ").length, list);
        assertTrue(out.contains("[chat] §7Type one in chat and it expands when you send."), out::toString);
        // Any [sent] line would mean the command reached the server.
        assertFalse(out.stream().anyMatch(l -> l.startsWith("[sent]")), out::toString);
    }
}
