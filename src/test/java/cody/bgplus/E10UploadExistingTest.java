/*
 * Starts a relay server and a client logged in as Carl, seeds three chest records and two supply
 * drops, and turns on Upload Existing Data in the Community settings. It waits for the completion
 * chat line and then checks that the uploaded flag was saved.
 */
package cody.bgplus;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** E10: Settings → Community → Upload Existing Data sends the local loot records (of the tracked dimensions) and supply drops in bulk. */
class E10UploadExistingTest {
    @Test
    void uploadExisting(@TempDir Path dir) throws Exception {
        try (ServerRun server = new ServerRun()) {
            long now = System.currentTimeMillis();
            // A chest record template filled with formatted(): the time, the dimension and chestX.
            String chest = "{\"timestamp\":%d,\"dimensionId\":\"minecraft:%s\",\"structureType\":\"Alch Hut\",\"chestX\":%d,"
                    + "\"chestY\":64,\"chestZ\":5,\"items\":[{\"id\":\"minecraft:redstone\",\"displayName\":\"Redstone\",\"count\":7}]}";
            // Two chests are in the resource dimension and one in the overworld. The completion
            // line reports 2/2 loot records, so the overworld chest is not uploaded.
            GameRun game = new GameRun(dir).file("config/bgplus.json", server.user("Carl", ""))
                    .file("bgplus/loot-stats.json", "{\"records\":[" + chest.formatted(now, "resource", 5) + "," + chest.formatted(now, "resource", 50)
                            + "," + chest.formatted(now, "overworld", 9) + "]}")
                    .file("bgplus/supply-drops.json", "{\"drops\":[{\"landedMs\":" + now + ",\"landX\":1,\"landY\":64,\"landZ\":1},"
                            + "{\"landedMs\":" + now + ",\"landX\":90,\"landY\":64,\"landZ\":9}]}");
            game.username = "Carl";
            // The scroll of -10 brings the toggle into view. The toggle button then switches the
            // option and Save starts the upload, and await blocks until the summary line appears.
            game.start("join mc.blockgame.info", "modmenu", "click \"Community\"", "scroll 200 150 -10",
                    "click \"Upload Existing Data: No\"", "click \"Save\"").await("[chat] §a[Blockgame+] Upload complete - §f2§a/2 loot"
                    + " records, §f2§a/2 supply drops added to community sheet.").stop();
            // The file is read without stripping whitespace, so this match depends on the saved
            // JSON having a space after the colon.
            assertTrue(game.read("config/bgplus.json").contains("\"communityHistoryUploaded\": true"));
        }
    }
}
