package cody.bgplus;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** E8: 25 s after joining, the community stat ranges are fetched (the tooltip rates against them) and local ones uploaded. */
class E8ItemRangeSyncTest {
    static final String D35 = "0700010003a8eebdc7030441435f3486e11a20084041800000000000" + "5af9dc97083f689374bc6a7efa"; // AC_4, 35, 0.003

    @Test
    void rangeSync(@TempDir Path dir) throws Exception {
        try (ServerRun server = new ServerRun()) {
            GameRun game = new GameRun(dir).file("config/bgplus.json", server.user("Carl", ""));
            game.username = "Carl";
            String token = server.token("Carl");
            // A range of 30 to 40, so the item's 35 rates as (35 - 30) / (40 - 30) = 50%.
            server.post("{\"action\":\"submit\",\"token\":\"" + token + "\",\"type\":\"item_stats\",\"data\":{\"v\":2,\"entries\":"
                    + "[{\"itemId\":\"AC_4\",\"revisionId\":-1,\"stat\":\"DEFENSE\",\"min\":30,\"max\":40}]}}");
            // tooltip 0 is shown once before the wait to catch the unrated line, and await repeats
            // it after each tick until the rated line appears.
            List<String> out = game.start("join mc.blockgame.info", "container 5 3 Chest",
                    "items 5 0=iron_chestplate lore=\"Defense: +35\" bgi=" + D35, "tooltip 0", "wait 25000")
                    .await("[tooltip] Defense: +35 [50%]", "tick", "tooltip 0").stop();

            assertTrue(out.contains("[tooltip] Defense: +35"), out::toString); // before: only its own 35
            assertTrue(game.read("bgplus/tooltip-community-v2.json").contains("\"max\": 40.0"));
            String ranges = server.post("{\"action\":\"community\",\"type\":\"item_stats\",\"token\":\"" + token + "\"}");
            // The seeded entry covers only DEFENSE, so a MOVEMENT_SPEED range here must have come
            // from the client's own upload.
            assertTrue(ranges.contains("\"stat\":\"MOVEMENT_SPEED\",\"min\":0.003,\"max\":0.003"), ranges);
        }
    }
}
