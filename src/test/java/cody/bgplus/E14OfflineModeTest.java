package cody.bgplus;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Offline mode: with a token, presence on and a party, the mod sends nothing and opens no relay. */
class E14OfflineModeTest {
    @Test
    void offlineSendsNothing(@TempDir Path dir) throws Exception {
        // A feed with a newer version, so an online client would show an "Update available" nudge
        // within the 5500 ms wait.
        Path notes = Files.writeString(dir.resolve("notes.json"), E13NewsTest.NOTES.formatted(""));
        try (ServerRun server = new ServerRun("--notes", notes.toString())) {
            GameRun game = new GameRun(dir.resolve("g"))
                    .file("config/bgplus.json", server.user("Carl", ",\"offlineMode\":true,\"presenceEnabled\":true"));
            game.username = "Carl";
            List<String> out = game.run("join mc.blockgame.info", "chat A supply drop has landed in Myrkheim at 1 64 1.",
                    "chat Admin1 joined your party!", "wait 5500", "say /bgplus online", "leave", "wait 500");

            // With presence never opened, /bgplus online answers as if still connecting.
            assertTrue(out.contains("[chat] §e[Blockgame+] Presence is connecting... try again in a moment."), out::toString);
            assertFalse(out.stream().anyMatch(l -> l.contains("Update available")), out::toString);
            assertFalse(server.printed().stream().anyMatch(l -> l.startsWith("[relay]")), server.printed()::toString);
            // Queried after the game has quit, with Carl's token; an empty list shows the landing
            // chat line was never uploaded.
            String drops = server.post("{\"action\":\"community\",\"type\":\"supply_drops\",\"token\":\"" + server.token("Carl") + "\"}");
            assertEquals("{\"supplyDrops\":[]}", drops);
        }
    }
}
