package cody.bgplus;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A23 community tab with the server stand-in (its admin's token in the config): Connect without an endpoint says so;
 *  Disconnect clears the token, and Upload Existing Data without one says so. */
class A23CommunityTest {
    /**
     * Mod Menu steps are joined with newlines into one run action.
     */
    static final String OPEN = "modmenu\nclick \"Community\"\n";

    @Test
    void community(@TempDir Path dir) throws Exception {
        try (ServerRun server = new ServerRun()) {
            // ServerRun supplies the endpoint config, and the admin's token and name are appended
            // to it.
            GameRun g = new GameRun(dir).file("config/bgplus.json",
                    server.config(",\"communityToken\":\"%s\",\"communityUsername\":\"Admin1\"".formatted(server.token("Admin1"))));
            g.username = "Admin1";
            // Reset clears the endpoint first, so Connect has none. The second open tries Upload
            // after Disconnect has cleared the token.
            List<String> out = g.run("join mc.blockgame.info", OPEN + "click \"Reset Endpoint URL\"\nclick \"Connect to Community: No\"\n"
                    + "click \"Disconnect / Clear Token: No\"\nclick \"Save\"",
                    OPEN + "scroll 200 150 -100\nclick \"Upload Existing Data: No\"\nclick \"Save\"");

            assertTrue(out.contains("[chat] §c[Blockgame+] Set the endpoint URL first."), out::toString);
            assertTrue(out.contains("[chat] §7[Blockgame+] Community token cleared. You are now disconnected."), out::toString);
            assertTrue(out.contains("[chat] §c[Blockgame+] Connect to the community sheet first."), out::toString);
            // The cleared token is saved to disk, not only dropped in memory.
            assertTrue(g.read("config/bgplus.json").contains("\"communityToken\": \"\""));
        }
    }
}
