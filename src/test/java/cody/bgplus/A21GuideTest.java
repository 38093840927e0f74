/*
 * Covers the help guide from its three entry points and the first-run setup tour. The first test
 * opens the guide by command and by key, walks the setup tour to the layout editor, and holds H
 * over a widget. The second checks that a guide page's own tour can turn its feature on.
 */
package cody.bgplus;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A21: /bgplus guide, key open_help, /bgplus guide setup (apply buttons, then the layout editor, where holding H opens the
 *  hovered widget's page) and the first-run prompt. */
class A21GuideTest {
    /**
     * Four guide screens are expected: the command, the key, the Finish of the tour, and H held
     * over the coin widget.
     */
    @Test
    void guideTourPrompt(@TempDir Path dir) throws Exception {
        // Binds open_help to G through options.txt, so the "key" action has a key to press.
        GameRun g = new GameRun(dir).file("options.txt", "key_key.bgplus.open_help:key.keyboard.g\n");
        // Ten Next clicks and one Enable click walk the whole tour; "wait 4100" keeps H held long
        // enough before the final "screen" dump.
        List<String> out = g.run("join mc.blockgame.info", "say /bgplus guide", "tick", "click \"§fMinimap\"", "render", "press ESCAPE",
                "key key.bgplus.open_help", "tick", "press ESCAPE", "say /bgplus guide setup", "tick", "click \"Next ▶\"",
                "click \"Next ▶\"", "click \"Next ▶\"", "click \"§aEnable Action Bar\"", "click \"Next ▶\"", "click \"Next ▶\"",
                "click \"Next ▶\"", "click \"Next ▶\"", "click \"Next ▶\"", "click \"Next ▶\"", "click \"§aFinish\"",
                "hover 20 12", "press H", "wait 4100", "screen");
        // guide, open_help key, H held over the coin widget (then `screen` shows that page chosen)
        assertEquals(4, out.stream().filter(l -> l.equals("[screen] HelpScreen \"Blockgame+ Guide\"")).count(), out::toString);
        // Checks the minimap page heading, both tour and editor screens, the welcome prompt and
        // the coin widget's button in the chosen page.
        assertTrue(out.containsAll(List.of("[draw] 136,38 \"§f§lMinimap\"", "[screen] TourOverlay \"First-time setup\"", "[screen] HudLayoutScreen \"Blockgame+ Layout Editor\"",
                "[chat] §b[Blockgame+] §fWelcome! §a§n[Start setup] §7§n[Open guide]", "[button] 12,44 \"§eCoin Counter\"")), out::toString);
        String cfg = g.read("config/bgplus.json");
        // The Enable button in the tour writes actionBarEnabled, and showing the welcome prompt is
        // recorded so that it appears once.
        assertTrue(cfg.contains("\"actionBarEnabled\": true") && cfg.contains("\"setupPromptShown\": true"), cfg);
    }

    @Test
    void coinPageOffersItsTour(@TempDir Path dir) throws Exception {
        // Starts with the coin counter off, so the tour's enable button has something to change.
        GameRun g = new GameRun(dir).file("config/bgplus.json", "{\"coinCounterEnabled\":false}");
        List<String> out = g.run("join mc.blockgame.info", "say /bgplus guide", "tick", "click \"§fCoin Counter\"",
                "click \"§a▶ Coin Counter setup\"", "click \"Next ▶\"", "click \"Next ▶\"", "click \"§aEnable Coin Counter\"");
        // The coin page's tour button opens a tour titled for that feature.
        assertTrue(out.contains("[screen] TourOverlay \"Coin Counter setup\""), out::toString);
        assertTrue(g.read("config/bgplus.json").contains("\"coinCounterEnabled\": true"));
    }
}
