package cody.bgplus;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** E1: settings Connect -> pending; an admin approves; the approval poll 15 s after join saves the token and says so;
 *  on joining Blockgame another player's login is cleared. */
class E1ConnectTest {
    @Test
    void connect(@TempDir Path dir) throws Exception {
        try (ServerRun server = new ServerRun()) {
            // The test dir itself is the game dir and is reused by the second start, so config
            // saved by the first run carries over.
            GameRun game = new GameRun(dir).file("config/bgplus.json", server.config(""));
            game.start("join mc.blockgame.info", "modmenu", "click \"Community\"", "click \"Connect to Community: No\"", "click \"Save\"")
                    .await("[chat] §e[Blockgame+] Request pending - ask a server admin to approve §fSteve§e."
                            + " The mod will connect automatically once they do.").stop();

            assertTrue(server.post("{\"action\":\"admin_approve\",\"token\":\"" + server.token("Admin1") + "\",\"username\":\"Steve\"}")
                    .contains("ok"));

            // A fresh process; its stdout.txt is truncated on start, so await only sees this run's
            // lines.
            game.start("join mc.blockgame.info", "wait 15000").await("[chat] §a[Blockgame+] You've been approved - connected as"
                    + " §fSteve§a! Team map, leaderboards and shared waypoints are now active.").stop();
            JsonObject cfg = JsonParser.parseString(game.read("config/bgplus.json")).getAsJsonObject();
            // The saved token must be 36 characters long, not just non-empty.
            assertEquals(36, cfg.get("communityToken").getAsString().length());
            assertFalse(cfg.get("communityPendingApproval").getAsBoolean());
        }
    }

    @Test
    void loginGuard(@TempDir Path dir) throws Exception {
        GameRun game = new GameRun(dir).file("config/bgplus.json",
                "{\"communityToken\":\"t1\",\"communityUsername\":\"Bob\",\"communityRole\":\"player\"}");
        List<String> out = game.run("join play.example.net", "chat ---", "join mc.blockgame.info");
        // The notice must be the very line after the marker, so nothing was printed while on
        // play.example.net.
        assertEquals(out.indexOf("[chat] ---") + 1, out.indexOf("[chat] §e[Blockgame+] This modpack's community login belonged to"
                + " §fBob§e - cleared it so you don't upload data as them."), out::toString); // only on the Blockgame server
        assertTrue(out.contains("[chat] §7Connect as yourself via §fSettings → Community → Connect§7."), out::toString);
        // The token is kept as an empty string instead of being removed, so getAsString() still
        // works.
        assertEquals("", JsonParser.parseString(game.read("config/bgplus.json")).getAsJsonObject().get("communityToken").getAsString());
    }
}
