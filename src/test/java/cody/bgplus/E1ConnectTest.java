package cody.bgplus;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** E1: settings Connect -> pending; an admin approves; the approval poll 15 s after join saves the token and says so. */
class E1ConnectTest {
    @Test
    void connect(@TempDir Path dir) throws Exception {
        try (ServerRun server = new ServerRun()) {
            GameRun game = new GameRun(dir).file("config/bgplus.json", server.config(""));
            List<String> out = game.run("join mc.blockgame.info", "modmenu", "click \"Community\"",
                    "click \"Connect to Community: No\"", "click \"Save\"", "until Request pending");
            assertTrue(out.contains("[chat] §e[Blockgame+] Request pending - ask a server admin to approve §fSteve§e."
                    + " The mod will connect automatically once they do."), out::toString);

            String admin = JsonParser.parseString(server.post("{\"action\":\"register\",\"username\":\"Admin1\"}"))
                    .getAsJsonObject().get("token").getAsString();
            assertTrue(server.post("{\"action\":\"admin_approve\",\"token\":\"" + admin + "\",\"username\":\"Steve\"}").contains("ok"));

            out = game.run("join mc.blockgame.info", "until approved");
            assertTrue(out.contains("[chat] §a[Blockgame+] You've been approved - connected as §fSteve§a! Team map,"
                    + " leaderboards and shared waypoints are now active."), out::toString);
            JsonObject cfg = JsonParser.parseString(game.read("config/bgplus.json")).getAsJsonObject();
            assertEquals(36, cfg.get("communityToken").getAsString().length());
            assertFalse(cfg.get("communityPendingApproval").getAsBoolean());
        }
    }
}
