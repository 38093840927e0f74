package cody.bgplus;

import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** E9: the Myrk cycle start is fetched 5 s after joining and on entering the Myrk; older waypoints are pruned. */
class E9CycleStartTest {
    @Test
    void pruneOnJoinAndOnEnteringMyrk(@TempDir Path dir) throws Exception {
        try (ServerRun server = new ServerRun()) {
            long now = System.currentTimeMillis(), before = now - 60_000; // before the server's cycle began
            GameRun game = new GameRun(dir).file("config/bgplus.json", server.user("Carl", ""))
                    .file("bgplus/supply-drops.json", "{\"drops\":[{\"landedMs\":" + before + ",\"landX\":1,\"landY\":64,\"landZ\":1},"
                            + "{\"landedMs\":" + before + ",\"landX\":90,\"landY\":64,\"landZ\":9}]}")
                    .file("bgplus/booty_state.json", "{\"clusters\":[{\"id\":0,\"chests\":[{\"x\":5,\"y\":64,\"z\":5}],\"own\":true,"
                            + "\"firstSeenMs\":" + now + "}]}");
            game.username = "Carl";
            game.start("join mc.blockgame.info", "wait 5000")
                    .await("[chat] §e[Blockgame+] Myrk reset - cleared §f2§e waypoint(s) from the old world.");
            server.line("cycle");
            // Entering the resource dimension triggers the second fetch; the cluster first seen at
            // now is older than a cycle started after it.
            game.send("dim resource").await("[chat] §e[Blockgame+] Myrk reset - cleared §f1§e old waypoint(s).").stop();
        }
    }
}
