/*
 * Checks the minimap HUD text lines and the zoom key bindings, which write the new scale back to
 * the config file.
 */
package cody.bgplus;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Minimap HUD (coordinates, biome) and chunk-coordinate line; minimap_zoom_in / _out step the zoom by 1.25 (kept 0.5-8). */
class BMinimapTest {
    @Test
    void minimap(@TempDir Path dir) throws Exception {
        GameRun g = new GameRun(dir).file("config/bgplus.json", "{\"showChunkCoords\":true,\"minimapScale\":6.0}");
        List<String> out = g.run("join mc.blockgame.info", "pos 20.5 -60 -3.5", "render",
                "key key.bgplus.minimap_zoom_in", "key key.bgplus.minimap_zoom_in", "tick",
                "key key.bgplus.minimap_zoom_out", "key key.bgplus.minimap_zoom_out", "tick");
        // Coordinates are floored, so Z -3.5 shows as -4.
        assertTrue(out.stream().anyMatch(l -> l.endsWith(" \"§fX 20  Y -60  Z -4\"")), out::toString);
        assertTrue(out.stream().anyMatch(l -> l.endsWith(" \"§7Plains\"")), out::toString);
        // From X 20 and Z -4, 20 mod 16 = 4 and -4 mod 16 = 12 give the position inside the chunk,
        // and 20>>4 = 1 and -4>>4 = -1 give the chunk.
        assertTrue(out.stream().anyMatch(l -> l.endsWith(" \"§7Chunk §f4, 12 §8(1, -1)\"")), out::toString);
        // Zooming in twice gives 6*1.25 = 7.5, then 9.375 capped to 8; zooming out twice gives
        // 8/1.25 = 6.4, then 5.12.
        assertTrue(g.read("config/bgplus.json").contains("\"minimapScale\": 5.12")); // 6 -> 8 (the most) -> 5.12
    }
}
