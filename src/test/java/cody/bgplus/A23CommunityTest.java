package cody.bgplus;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A23 community tab with the server stand-in (its admin's token in the config): Upload Existing Data sends the Myrk
 *  loot records and the supply drops and reports both sums; Connect without an endpoint says so; Disconnect clears
 *  the token, and Upload without one says so. */
class A23CommunityTest {
    static final String OPEN = "modmenu\nclick \"Community\"\n", UPLOAD = OPEN + "scroll 200 150 -100\nclick \"Upload Existing Data: No\"\nclick \"Save\"";

    @Test
    void community(@TempDir Path dir) throws Exception {
        try (ServerRun server = new ServerRun()) {
            String token = server.token("Admin1");
            String rec = "{\"timestamp\":1,\"dimensionId\":\"minecraft:%s\",\"chestX\":%d,\"items\":[]}", drop = "{\"landedMs\":%d,\"landX\":%d}";
            long now = System.currentTimeMillis();
            GameRun g = new GameRun(dir).file("config/bgplus.json", server.config(",\"communityToken\":\"%s\",\"communityUsername\":\"Admin1\"".formatted(token)))
                    .file("bgplus/loot-stats.json", "{\"records\":[%s,%s,%s]}".formatted(rec.formatted("resource", 1), rec.formatted("resource", 9), rec.formatted("overworld", 5)))
                    .file("bgplus/supply-drops.json", "{\"drops\":[%s,%s]}".formatted(drop.formatted(now, 10), drop.formatted(now, -10)));
            g.username = "Admin1";
            List<String> out = g.start("join mc.blockgame.info", UPLOAD)
                    .await("[chat] §a[Blockgame+] Upload complete - §f2§a/2 loot records, §f2§a/2 supply drops added to community sheet.")
                    .send(OPEN + "click \"Reset Endpoint URL\"\nclick \"Connect to Community: No\"\n"
                    + "click \"Disconnect / Clear Token: No\"\nclick \"Save\"", UPLOAD).stop();

            assertTrue(out.contains("[chat] §c[Blockgame+] Set the endpoint URL first."), out::toString);
            assertTrue(out.contains("[chat] §7[Blockgame+] Community token cleared. You are now disconnected."), out::toString);
            assertTrue(out.contains("[chat] §c[Blockgame+] Connect to the community sheet first."), out::toString);
            assertTrue(g.read("config/bgplus.json").contains("\"communityToken\": \"\""));
        }
    }
}
