package cody.bgplus;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.List;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** C17: the blocks around the player are painted into region tiles under bgplus/map-export; export_map probes a colour. */
class C17MapCaptureTest {
    @Test
    void capture(@TempDir Path dir) throws Exception {
        GameRun g = new GameRun(dir);
        // The red mushroom block at −2,−3 lies in negative coordinates, so it goes into a
        // different region tile.
        List<String> out = g.run("join mc.blockgame.info", "dim resource", "setblock 3 -60 3 mycelium",
                "setblock -2 -60 -3 red_mushroom_block", "look 3 -60 3", "key key.bgplus.export_map", "tick");

        assertTrue(out.contains("[chat] §e[Blockgame+] §fminecraft:mycelium"), out::toString);
        // The line shows both the colour the map draws and the block's raw MapColor, because an
        // override replaces the raw one.
        assertTrue(out.contains("[chat] §7map draws §f#6E5F70 §7(override)  ·  raw MapColor §f#606060"), out::toString);
        BufferedImage here = ImageIO.read(dir.resolve("bgplus/map-export/resource/region_0_0.png").toFile());
        BufferedImage west = ImageIO.read(dir.resolve("bgplus/map-export/resource/region_-1_-1.png").toFile());
        // Each region tile covers 512×512 blocks, one pixel per block.
        assertEquals(512, here.getWidth());
        assertEquals(0xFF6E5F70, here.getRGB(3, 3));        // override colour, higher than its north neighbour
        assertEquals(0xFF6D9930, here.getRGB(5, 5));        // grass, the MapColor
        assertEquals(0xFF597D27, here.getRGB(3, 4));        // grass below a higher block: MapColor, darker
        // −2 mod 512 is 510 and −3 mod 512 is 509, which gives pixel 510,509 in region −1,−1.
        assertEquals(0xFFBE3B2F, west.getRGB(510, 509));    // negative coordinates land in region -1,-1
        assertEquals(0, here.getRGB(300, 300));             // not loaded: left clear
    }
}
