package cody.bgplus;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** C18: with a Blur+ config the mod's screens are merged into forceDisabledScreens at start (the user's entries and
 *  settings kept); the settings toggle "Fix Blur+" then reports it done; without Blur+ it reports nothing to fix. */
class C18BlurCompatTest {
    /**
     * The toggle is below the first view of the settings, so the list is scrolled before it is
     * clicked.
     */
    static final String[] FIX = {"join mc.blockgame.info", "modmenu", "scroll 200 150 -100",
            "click \"Fix Blur+ (un-blur HUD editor): No\"", "click \"Save\""};

    @Test
    void blur(@TempDir Path dir) throws Exception {
        // Each run gets its own subdirectory, so the run without Blur+ cannot see the other run's
        // blur.json.
        GameRun g = new GameRun(dir.resolve("a")).file("config/blur.json", "{\"radius\":8,\"forceDisabledScreens\":[\"my.Screen\"]}");
        List<String> out = g.run(FIX);
        assertTrue(out.contains("[chat] §a[Blockgame+] Blur+ already configured - Blockgame+ screens are excluded."), out::toString);
        String blur = g.read("config/blur.json");
        assertTrue(blur.contains("\"radius\": 8") && blur.contains("\"my.Screen\",") && blur.contains("\"cody.bgplus.client.gui.HudLayoutScreen\""), blur);
        // Eleven pieces from the split means ten occurrences of the package name.
        assertEquals(11, blur.split("\"cody\\.bgplus").length, blur); // ten screens

        g = new GameRun(dir.resolve("b"));
        out = g.run(FIX);
        assertTrue(out.contains("[chat] §e[Blockgame+] Blur+ not detected - nothing to fix."), out::toString);
        // When Blur+ is absent, no blur.json is created.
        assertFalse(Files.exists(g.dir.resolve("config/blur.json")));
    }
}
