/*
 * Opens the news screen by command and by key and checks the order of the drawn text and that the
 * newest version is recorded as seen. The cached notifications file supplies one entry newer than
 * the running 1.17.2 and one without an id.
 */
package cody.bgplus;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A22: /bgplus news and key open_news show the bundled and cached notes, newest first; reading them marks them seen. */
class A22NewsTest {
    @Test
    void news(@TempDir Path dir) throws Exception {
        // The second cached entry has no id or version; the expected texts do not include its
        // title.
        GameRun g = new GameRun(dir).file("options.txt", "key_key.bgplus.open_news:key.keyboard.n\n")
                .file("bgplus/notifications-cache.json", "{\"notifications\":[{\"id\":\"n2\",\"version\":\"1.18.0-beta.2\",\"title\":\"Next\","
                        + "\"body\":[\"Faster builds.\"]},{\"title\":\"no id\"}]}");
        List<String> out = g.run("join mc.blockgame.info", "say /bgplus news", "tick", "render", "press ESCAPE", "key key.bgplus.open_news", "tick");
        // Keeps only the text drawn at x 26 or 32 and strips the coordinates, leaving the quoted
        // string.
        List<String> texts = out.stream().filter(l -> l.startsWith("[draw] 26,") || l.startsWith("[draw] 32,")).map(l -> l.substring(l.indexOf('"'))).toList();
        // Because the cached version is newer than 1.17.2, an update banner comes first. The
        // cached entry (title, version, body) follows, and the bundled 1.17.2 notes come after it.
        assertEquals(List.of("\"§e⚠ Update available - §f1.18.0-beta.2\"", "\"§7You're on 1.17.2. Grab the latest from the modpack / Modrinth.\"",
                "\"§f§lNext\"", "\"§7v1.18.0-beta.2\"", "\"Faster builds.\"", "\"§f§lBlockgame+ 1.17.2\""), texts.subList(0, 6));
        // One screen for the command and one for the open_news key bound to N.
        assertEquals(2, out.stream().filter(l -> l.equals("[screen] NewsScreen \"What's New\"")).count());
        // Opening the notes stores the newest version seen.
        assertTrue(g.read("config/bgplus.json").contains("\"lastSeenNotificationVersion\": \"1.18.0-beta.2\""));
    }
}
