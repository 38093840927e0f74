/*
 * Drives one game run through the three /bgplus map commands and checks both their chat replies
 * and the files they leave behind. A GameRun is seeded with a map tile folder, marker icons, booty
 * state, structure scans and map waypoints, then a single scripted action list runs. Afterwards
 * the chat lines and the rewritten files are asserted. The supply drop chat line comes before
 * clearwaypoints, so there is exactly one drop for it to clear.
 */
package cody.bgplus;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A10: /bgplus map reset deletes this dimension's tiles, map reloadicons loads the PNG marker icons (a broken one is
 * skipped), map clearwaypoints clears booty, structures, supply drops and the Myrk's custom waypoints only.
 */
class A10MapCommandsTest {
    @Test
    void mapCommands(@TempDir Path dir) throws Exception {
        // The same current time stamps both the seeded booty cluster (firstSeenMs) and the
        // structure scan (foundMs).
        long now = System.currentTimeMillis();
        GameRun g = new GameRun(dir)
                .file("bgplus/map-export/resource/notes.txt", "kept")
                .file("bgplus/marker-icons/bad.png", "not a png")
                .file("bgplus/booty_state.json", "{\"clusters\":[{\"id\":0,\"chests\":[{\"x\":9,\"y\":60,\"z\":9}],\"firstSeenMs\":" + now + "}]}")
                .file("bgplus/structure-scans.json", "[{\"name\":\"Tower\",\"x\":1,\"y\":2,\"z\":3,\"foundMs\":" + now + "}]")
                .file("bgplus/map-waypoints.json", "{\"waypoints\":[{\"name\":\"A\",\"dim\":\"resource\",\"x\":1,\"y\":2,\"z\":3},"
                        + "{\"name\":\"Home\",\"dim\":\"overworld\",\"x\":4,\"y\":5,\"z\":6}]}");
        // Only this icon is a real PNG; bad.png holds plain text, so the reload reports one icon
        // loaded.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB), "png", dir.resolve("bgplus/marker-icons/Tower.png").toFile());
        // A real region PNG in the resource dimension's export folder, beside notes.txt, which is
        // not a tile.
        ImageIO.write(new BufferedImage(512, 512, BufferedImage.TYPE_INT_ARGB), "png", dir.resolve("bgplus/map-export/resource/region_5_5.png").toFile());
        List<String> out = g.run("join mc.blockgame.info", "dim resource", "tick", "say /bgplus map reset", "say /bgplus map reloadicons",
                "chat A supply drop has landed in Myrkheim at 100 70 -200.", "say /bgplus map clearwaypoints");

        assertTrue(out.contains("[chat] §a[Blockgame+] Cleared §f5§a local map tile(s) for this dimension. Re-explore to regenerate."), out::toString);
        // After the reset, only the non-tile file remains in the dimension folder.
        assertEquals(List.of("notes.txt"), Files.list(dir.resolve("bgplus/map-export/resource")).map(p -> p.getFileName().toString()).toList());
        assertTrue(out.contains("[chat] §a[Blockgame+] Loaded §f1§a custom marker icon(s) from §fbgplus/marker-icons/§a."), out::toString);
        // One supply drop comes from the chat announcement, and the one Myrk waypoint is "A" in
        // the resource dimension; "Home" in the overworld is the kept waypoint.
        assertTrue(out.contains("[chat] §a[Blockgame+] Cleared booty, structures, §f1§a supply drop(s) and §f1§a Myrk waypoint(s). Your home/town waypoints are kept."), out::toString);
        // Once cleared, no chest coordinates remain in the booty state.
        assertFalse(g.read("bgplus/booty_state.json").contains("\"x\""));
        assertEquals("[]", g.read("bgplus/structure-scans.json"));
        String wps = g.read("bgplus/map-waypoints.json");
        assertTrue(wps.contains("Home") && !wps.contains("\"A\""), wps);
    }
}
