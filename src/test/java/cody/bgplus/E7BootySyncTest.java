package cody.bgplus;

import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** E7: a Myrk booty chest one player records becomes a community waypoint another player merges 12 s after joining. */
class E7BootySyncTest {
    @Test
    void bootySync(@TempDir Path dir) throws Exception {
        try (ServerRun server = new ServerRun()) {
            GameRun carl = new GameRun(dir.resolve("c")).file("config/bgplus.json", server.user("Carl", ""));
            GameRun admin = new GameRun(dir.resolve("a")).file("config/bgplus.json", server.user("Admin1", ""));
            carl.username = "Carl";
            admin.username = "Admin1";
            // The chest must be in the resource dimension: the server's booty fetch keeps only
            // that dimension and records from the current cycle.
            carl.start("join mc.blockgame.info", "dim resource", "setblock 5 64 5 chest", "pos 5 63 3", "look 5 64 5",
                    "container 3 3 Booty Chest", "items 3 0=diamond 4 1=magma_block", "tick 4", "press ESCAPE",
                    // a chest in another cluster commits the first one's record (as a Ruined Portal: magma)
                    "setblock 300 64 -300 chest", "pos 300 63 -302", "look 300 64 -300", "container 4 3 Booty Chest",
                    "items 4 0=iron_ingot 9", "tick 4", "press ESCAPE", "wait 300");
            // Booty waypoints are fetched 12 s after joining.
            admin.start("join mc.blockgame.info", "wait 12000")
                    .await("[chat] §a[Blockgame+] §f1§a community Myrk waypoint synced to your map.").stop();
            carl.stop();
        }
    }
}
