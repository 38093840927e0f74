/*
 * Opens the layout editor, drags the balance widget by 100 by 50 pixels, scrolls over it twice and
 * once elsewhere, then presses Done. The editor's scale line, the closed screen and the saved
 * config are checked. Positions are stored as fractions of the scaled screen, so the expected
 * values add the pixel offset divided by the 427 by 240 screen to the start fractions.
 */
package cody.bgplus;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Layout editor (key open_layout_editor): drag a widget, scroll over it to resize (not elsewhere), Done saves config/bgplus.json. */
class LayoutEditorTest {
    @Test
    void dragScrollDone(@TempDir Path dir) throws Exception {
        GameRun g = new GameRun(dir);
        // Scrolling twice at 112 62, where the dragged widget now is, raises its scale from 1.0 to
        // 1.2 in steps of 0.1; the scroll at 300 150 misses every widget and changes nothing.
        List<String> out = g.run("join mc.blockgame.info", "key key.bgplus.open_layout_editor", "tick", "hover 0 0", "drag 10 10 110 60",
                "scroll 112 62 1", "scroll 112 62 1", "scroll 300 150 1", "render", "click \"Done\"", "tick", "screen");
        assertTrue(out.contains("[screen] HudLayoutScreen \"Blockgame+ Layout Editor\""), out::toString);
        assertTrue(out.contains("[draw] 54,20 \"§7Coin scale: 1.2x   §7Booty scale: 1.0x   §7CD scale: 1.0x\""), out::toString);
        // The final "screen" action must report no open screen, so Done closed the editor.
        assertEquals("[screen] none", out.get(out.size() - 1));
        JsonObject cfg = JsonParser.parseString(g.read("config/bgplus.json")).getAsJsonObject();
        // 0.02 + 100 / 427 is about 0.254, within the 0.005 tolerance.
        assertEquals(0.02 + 100 / 427.0, cfg.get("balanceWidgetX").getAsDouble(), 0.005);
        // 0.04 + 50 / 240 is about 0.248.
        assertEquals(0.04 + 50 / 240.0, cfg.get("balanceWidgetY").getAsDouble(), 0.005);
        assertEquals(1.2, cfg.get("widgetScale").getAsDouble(), 0.001);
    }
}
