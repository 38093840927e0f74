package cody.bgplus;

import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** E14: tiles captured by one player are uploaded and shown as web tiles on another player's map. */
class E14MapTilesTest {
    @Test
    void uploadAndWebTiles(@TempDir Path dir) throws Exception {
        try (ServerRun server = new ServerRun()) {
            GameRun carl = new GameRun(dir.resolve("c")).file("config/bgplus.json", server.user("Carl", ""));
            // With capture off, the 0_0 tile can only come from Carl's upload.
            GameRun admin = new GameRun(dir.resolve("a")).file("config/bgplus.json", server.user("Admin1", ",\"mapCaptureEnabled\":false"));
            carl.username = "Carl";
            admin.username = "Admin1";
            // run returns only when the script ends, so the tile is uploaded before Admin1 joins.
            carl.run("join mc.blockgame.info", "wait 1000", "leave", "wait 500"); // leaving flushes the tiles: written and uploaded
            admin.start("join mc.blockgame.info", "key key.bgplus.open_map", "tick") // no capture of its own: only the web tile
                    .await("[tex] 213,120 bgplus:maptile/overworld/0_0", "tick", "render").stop();
        }
    }
}
