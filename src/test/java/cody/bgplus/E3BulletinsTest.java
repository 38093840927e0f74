package cody.bgplus;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** E3: an admin posts and deletes bulletins; a player sees the new ones 22 s after joining and the board on /bgplus board. */
class E3BulletinsTest {
    @Test
    void bulletins(@TempDir Path dir) throws Exception {
        try (ServerRun server = new ServerRun()) {
            GameRun admin = new GameRun(dir.resolve("a")).file("config/bgplus.json", server.user("Admin1", ""));
            GameRun carl = new GameRun(dir.resolve("c")).file("config/bgplus.json", server.user("Carl", ""));
            admin.username = "Admin1";
            carl.username = "Carl";
            // Ids are handed out as 1, 2, 3; #99 does not exist and gives the failure line, and
            // removing #2 leaves #3 and #1, which the admin board lists newest first with ids.
            admin.start("join mc.blockgame.info", "say /bgplus board", "wait 300", "say /bgplus broadcast Welcome to the server!",
                    "wait 300", "say /bgplus broadcast Myrk resets Friday", "wait 300", "say /bgplus broadcast Third one", "wait 300",
                    "say /bgplus broadcast delete 99", "wait 300", "say /bgplus broadcast delete 2", "wait 300", "say /bgplus board", "wait 300");
            // The 22400 ms wait covers the delayed bulletin check; the player's board, unlike the
            // admin's, shows no ids or footer.
            List<String> out = carl.run("join mc.blockgame.info", "say /bgplus broadcast Hi all", "wait 22400", "say /bgplus board", "wait 300");
            // Lines containing "Welcome!" are dropped; "Welcome to the server!" has no "!" after
            // "Welcome", so bulletin lines stay.
            List<String> adm = admin.stop().stream().filter(l -> l.startsWith("[chat]") && !l.contains("Welcome!")).toList();

            assertEquals(List.of("[chat] §7[Blockgame+] The board is empty right now.", "[chat] §a[Blockgame+] Bulletin posted to the board.",
                    "[chat] §a[Blockgame+] Bulletin posted to the board.", "[chat] §a[Blockgame+] Bulletin posted to the board.",
                    "[chat] §c[Blockgame+] Couldn't remove that bulletin.", "[chat] §a[Blockgame+] Removed bulletin §f#2§a.",
                    "[chat] §6§l=== Server Board ===", "[chat] §6• §fThird one §7- Admin1 §8#3",
                    "[chat] §6• §fWelcome to the server! §7- Admin1 §8#1",
                    "[chat] §8Post: /bgplus broadcast <msg>  ·  Remove: /bgplus broadcast delete <#>"), adm);
            assertEquals(List.of("[chat] §c[Blockgame+] Only admins can post bulletins.", "[chat] §6§l=== Server Board ===",
                    "[chat] §6• §fWelcome to the server! §7- Admin1", "[chat] §6• §fThird one §7- Admin1",
                    "[chat] §8(/bgplus board to see all)", "[chat] §6§l=== Server Board ===", "[chat] §6• §fThird one §7- Admin1",
                    "[chat] §6• §fWelcome to the server! §7- Admin1"), out.stream().filter(l -> l.startsWith("[chat] §")
                    && !l.contains("Welcome!")).toList()); // the new ones in reverse order, then the board
            // 3 is the highest id still on the board, since #2 was removed.
            assertTrue(carl.read("config/bgplus.json").contains("\"lastSeenBulletinId\": 3"));
        }
    }
}
