/*
 * Opens the settings screen twice, first by key and then through Mod Menu, and checks the drawn
 * labels and tooltips, Cancel, Reset, Save, and a platform-limited toggle. The two "say :shrug:"
 * lines tell whether the chat emotes change was discarded or saved.
 */
package cody.bgplus;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A23: the settings screen opens by key and by Mod Menu with translated labels and tooltips; Cancel discards,
 *  Reset restores the default, Save writes config/bgplus.json and the features follow; tabbed-out click refuses. */
class A23SettingsTest {
    /**
     * Tab names as the lang file shows them; each one is clicked, rendered, scrolled and rendered
     * again.
     */
    static final String TABS = "Hunger Alert,Coin Counter,Loot Ping,Booty Tracker,Cooldowns,Profile Buffs,XP Tracker";

    @Test
    void settings(@TempDir Path dir) throws Exception {
        // deathAutoRespawn starts false, so Reset has a visible effect (true).
        GameRun g = new GameRun(dir).file("options.txt", "key_key.bgplus.open_settings:key.keyboard.o")
                .file("config/bgplus.json", "{\"deathAutoRespawn\":false}");
        // The regex turns each tab name into a four-line block and the commas into newlines,
        // making one multi-line action; "Hunger Alert" becomes click "Hunger Alert", render,
        // scroll 200 150 -100, render. "hover 100 110" makes the tooltip draw.
        List<String> out = g.run("join mc.blockgame.info", "key key.bgplus.open_settings", "tick", "hover 100 110", "render",
                TABS.replaceAll("[^,]+", "click \"$0\"\nrender\nscroll 200 150 -100\nrender").replace(',', '\n'), // the lang file's tabs, rows and tooltips
                "click \"Chat\"", "click \"Chat emotes: Yes\"", "press ESCAPE", "say a :shrug:",
                "modmenu", "click \"Reset Auto respawn\"", "click \"Chat\"", "click \"Chat emotes: Yes\"",
                "click \"Fishing Utils\"", "scroll 200 150 -100", "click \"Tabbed-Out Right Click: No\"", "click \"Save\"",
                "say b :shrug:");

        // One screen from the O key and one from Mod Menu.
        assertEquals(2, out.stream().filter(l -> l.equals("[screen] ClothConfigScreen \"Blockgame+ Settings\"")).count(), out::toString);
        assertTrue(out.stream().anyMatch(l -> l.matches("\\[draw] \\d+,\\d+ \"Hunger Alert\"")), out::toString);
        assertTrue(out.stream().anyMatch(l -> l.matches("\\[draw] \\d+,\\d+ \"Auto respawn: No\"")), out::toString);
        assertTrue(out.stream().anyMatch(l -> l.matches("\\[draw] \\d+,\\d+ \"Respawn automatically two seconds after you\"")), out::toString);
        // No raw "text.autoconfig" key may appear, so every label is translated.
        assertFalse(out.stream().anyMatch(l -> l.contains("text.autoconfig")), out::toString);
        // ESCAPE dropped the first emote toggle, so ":shrug:" still expands.
        assertTrue(out.contains("[sent] a ¯\\_(ツ)_/¯"), out::toString);
        // After Save the toggle holds, and the emote is sent as typed.
        assertTrue(out.contains("[sent] b :shrug:"), out::toString);
        // Clicking the Windows-only toggle is refused and it stays false in the saved file.
        assertTrue(out.contains("[chat] §c[Blockgame+] Tabbed-out right click is a Windows-only feature - it has been left disabled."), out::toString);
        String cfg = g.read("config/bgplus.json");
        for (String s : List.of("\"chatEmotesEnabled\": false", "\"deathAutoRespawn\": true", "\"fishingTabbedOutRightClick\": false"))
            assertTrue(cfg.contains(s), s);
    }
}
