/*
 * Checks Import Newest Config and Export Config from the settings screen in two separate game
 * folders. Folder "a" has no exports and gets the not-found message. Folder "b" has a community
 * login and a shared export that carries a different token. After the import, an emote typed in
 * chat shows the imported setting is live, and the export that follows is read back from disk.
 */
package cody.bgplus;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A23 Export Config / Import Newest Config: import applies the newest bgplus/config-exports file to the running mod
 *  but keeps the community login; export writes the settings without it; no file -> its own message. */
class A23ConfigPortabilityTest {
    /**
     * One settings session: opens Mod Menu, scrolls, clicks the "%s Config: No" button and saves;
     * formatted as "Import Newest" or "Export".
     */
    static final String OPEN = "modmenu\nscroll 200 150 -100\nclick \"%s Config: No\"\nclick \"Save\"";

    @Test
    void exportImport(@TempDir Path dir) throws Exception {
        // Folder "a" has no bgplus/config-exports folder at all.
        List<String> out = new GameRun(dir.resolve("a")).run("join mc.blockgame.info", OPEN.formatted("Import Newest"));
        assertTrue(out.contains("[chat] §c[Blockgame+] No config exports found in bgplus/config-exports/."), out::toString);

        // The export carries its own communityToken "x", which the import must not apply.
        GameRun g = new GameRun(dir.resolve("b")).file("config/bgplus.json", "{\"communityToken\":\"tok\",\"communityUsername\":\"Steve\"}")
                .file("bgplus/config-exports/shared.json", "{\"chatEmotesEnabled\":false,\"volume\":12,\"communityToken\":\"x\"}");
        // Import, then a chat line, then export, all in one run.
        out = g.run("join mc.blockgame.info", OPEN.formatted("Import Newest"), "say :shrug:", OPEN.formatted("Export"));
        assertTrue(out.contains("[chat] §a[Blockgame+] Config imported from §fshared.json§a. §7HUD layout and server filter may need a rejoin/restart."), out::toString);
        // ":shrug:" goes out unexpanded, because the imported chatEmotesEnabled=false took effect
        // without a restart.
        assertTrue(out.contains("[sent] :shrug:"), out::toString);
        // The file name is cut from the chat line by dropping everything up to the last slash.
        String name = out.stream().filter(l -> l.startsWith("[chat] §a[Blockgame+] Config exported: §fbgplus/config-exports/bgplus-config_"))
                .findFirst().orElseThrow().replaceAll(".*/", "");
        String exported = Files.readString(g.dir.resolve("bgplus/config-exports/" + name));
        // The exported settings include the imported volume but no token.
        assertTrue(exported.contains("\"volume\": 12") && !exported.contains("communityToken"), exported);
        // The login stays "tok", not the imported "x".
        assertTrue(g.read("config/bgplus.json").contains("\"communityToken\": \"tok\""));
    }
}
