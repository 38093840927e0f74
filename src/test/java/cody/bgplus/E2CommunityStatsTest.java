package cody.bgplus;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** E2: stats upload -> leaderboard and community loot in Stats → Community; admin pending notice, badge, Manage Players. */
class E2CommunityStatsTest {
    @Test
    void statsAndAdmin(@TempDir Path dir) throws Exception {
        try (ServerRun server = new ServerRun()) {
            GameRun game = new GameRun(dir).file("config/bgplus.json", server.user("Admin1", ""));
            game.username = "Admin1";
            server.post("{\"action\":\"submit\",\"token\":\"" + server.token("Admin1") + "\",\"type\":\"loot_record\",\"data\":{"
                    + "\"timestampMs\":1,\"dimensionId\":\"minecraft:resource\",\"chestX\":1,\"chestY\":2,\"chestZ\":3,"
                    + "\"items\":[{\"id\":\"minecraft:diamond\",\"displayName\":\"Shiny Gem\",\"count\":3}]}}");
            // Two pending registrations give the count 2 and the names in the admin notice.
            for (String name : List.of("Bob", "Dave")) server.post("{\"action\":\"register\",\"username\":\"" + name + "\"}");
            // Approve is clicked once with the name field still blank before 30 219 is clicked and
            // Eve typed, which checks that an empty name is not sent.
            List<String> out = game.run("join mc.blockgame.info", "chat Balance: 1,234$", "chat You are now level 12 in Mining!",
                    "chat Congratulations, you reached level 30!", "wait 20300", "render",
                    "key key.bgplus.open_stats", "tick", "render", "click 40 120", "wait 500", "render", "click 40 148", "render",
                    "click 398 84" /* Manage Players' right end: Who's Online overlaps the rest */, "wait 400",
                    "click \"§aApprove\"", "wait 400", "click \"§cDeny\"", "wait 400",
                    "click \"Approve\"", "click 30 219", "type Eve", "click \"Approve\"", "wait 400",
                    "click \"§6Promote\"", "wait 400", "click \"§7Demote\"", "wait 400", "click \"§cRevoke\"", "wait 400");

            assertTrue(out.contains("[chat] §e[Blockgame+] §f2§e players waiting for community approval: §fBob§7, §fDave"
                    + " §7- Stats → Community → Manage Players"), out::toString);
            assertTrue(out.stream().anyMatch(l -> l.matches("\\[draw] \\d+,\\d+ \"§e§l!§r §62 pending\"")), out::toString);
            assertTrue(out.contains("[draw] 186,93 \"§7Connected as §aAdmin1 §8(admin)\""), out::toString); // under the buttons at 77-90
            int board = out.indexOf("[draw] 186,105 \"Class Level\"");
            // The board row reads Lv 30 from the "reached level 30" line, not the 12 from the
            // Mining line.
            assertEquals(List.of("[draw] 186,117 \"1.\"", "[draw] 204,117 \"Admin1\"", "[draw] 313,117 \"Lv 30\""),
                    out.subList(board + 2, board + 5), out::toString); // uploaded, then fetched back
            assertTrue(out.contains("[draw] 186,117 \"Shiny Gem\""), out::toString);
            // substring(12) drops the 12-character "[community] " prefix; Bob is approved,
            // promoted to admin, demoted to player and revoked, in that order.
            assertEquals(List.of("admin_approve Bob -> approved/player", "admin_deny Dave -> denied/player",
                    "admin_approve Eve -> approved/player", "admin_approve Bob -> approved/admin",
                    "admin_approve Bob -> approved/player", "admin_revoke Bob -> revoked/player"), server.printed().stream()
                    .filter(l -> l.startsWith("[community] admin_")).map(l -> l.substring(12)).toList()); // a blank name sends nothing
        }
    }

    @Test
    void adminScreenEmptyFetch(@TempDir Path dir) throws Exception { // nothing listens on port 1: both fetches fail empty
        GameRun game = new GameRun(dir).file("config/bgplus.json", "{\"communityEndpointUrl\":\"http://127.0.0.1:1/community\","
                + "\"communityToken\":\"t\",\"communityUsername\":\"Steve\",\"communityRole\":\"admin\"}");
        List<String> out = game.run("join mc.blockgame.info", "say /bgplus pending", "wait 1500", "render");
        assertTrue(out.stream().anyMatch(l -> l.matches("\\[draw] \\d+,\\d+ \"§8No players found\"")), out::toString);
        // Exactly one error line shows that a failed, empty fetch does not start another fetch.
        assertEquals(1, game.read("stderr.txt").lines().filter(l -> l.contains("adminFetchPending error")).count()); // no refetch
    }
}
