/*
 * Carl reports a landing twice at the same place and once elsewhere, and Admin1's join sync must
 * count two drops. Admin1 then leaves, Carl reports opening the first drop, and Admin1's rejoin
 * must clear one waypoint as claimed by others. The chat error after leaving confirms Admin1 is
 * off the server before Carl's collection is sent.
 */
package cody.bgplus;

import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** E6: landings and collections are uploaded (a repeat landing line once) and merged into another player's drops on join. */
class E6SupplyDropSyncTest {
    @Test
    void landAndCollect(@TempDir Path dir) throws Exception {
        try (ServerRun server = new ServerRun()) {
            GameRun carl = new GameRun(dir.resolve("c")).file("config/bgplus.json", server.user("Carl", ""));
            GameRun admin = new GameRun(dir.resolve("a")).file("config/bgplus.json", server.user("Admin1", ""));
            carl.username = "Carl";
            admin.username = "Admin1";
            carl.start("join mc.blockgame.info", "chat A supply drop has landed in Myrkheim at 10 70 -20.",
                    "chat A supply drop has landed in Myrkheim at 10 70 -20.", "chat A supply drop has landed in Myrkheim at -5 64 30.");
            admin.start("join mc.blockgame.info", "wait 5000")
                    .await("[chat] §a[Blockgame+] §f2§a community supply drop waypoints synced from community.");
            // Chatting while disconnected prints an error, which shows the leave has taken effect.
            admin.send("leave", "chat -").await("[error] chat -: not connected (join first)");
            carl.send("chat Carl opened the supply drop at 10 70 -20!", "wait 300").stop(); // while Admin1 is away
            admin.send("join mc.blockgame.info", "wait 5000")
                    .await("[chat] §7[Blockgame+] §f1§7 supply drop claimed by others - waypoint cleared.").stop();
        }
    }
}
