package cody.bgplus;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** E4: /bgplus feedback opens FeedbackScreen; empty text is refused; a bug report reaches the server. */
class E4FeedbackTest {
    @Test
    void feedback(@TempDir Path dir) throws Exception {
        try (ServerRun server = new ServerRun()) {
            GameRun game = new GameRun(dir).file("config/bgplus.json", server.user("Carl", ""));
            game.username = "Carl";
            // The type button starts on Suggestion and one click switches it, so the report goes
            // out as a bug.
            List<String> out = game.start("join mc.blockgame.info", "say /bgplus feedback", "tick", "click \"§aSend\"", "render",
                    "click \"§aType: Suggestion §7(click to switch)\"", "click 150 100", "type The map could show towns",
                    "click \"§aSend\"").await("[draw] 83,183 \"§aThanks! Your bug was sent.\"", "tick", "render").stop();

            assertTrue(out.contains("[draw] 83,183 \"§eType something first.\""), out::toString);
            // v1.17.2 is the client's own version, the same one named in E13NewsTest's block
            // message.
            assertTrue(server.printed().contains("[feedback] Carl (bug, v1.17.2): The map could show towns"), server.printed()::toString);
        }
    }
}
