/*
 * Checks the booty import and export chat commands end to end. A seeded export file is imported
 * twice and a missing file once, then the booty widget is rendered and the state is exported. Each
 * run step is a scripted client command fed to GameRun. The assertions read its logged output
 * lines and the files it writes under the temporary directory.
 */
package cody.bgplus;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A6: /bgplus booty import <file> merges an export from bgplus/exports (once); booty export writes booty_<UTC time>.json. */
class A6BootyExportTest {
    @Test
    void exportImport(@TempDir Path dir) throws Exception {
        // The seeded export holds one structure cluster with two chests but no ids, looted flags
        // or timestamps, which the export later fills in.
        GameRun g = new GameRun(dir).file("bgplus/exports/booty_20250101_000000.json",
                "{\"clusters\":[{\"chests\":[{\"x\":9,\"y\":60,\"z\":9},{\"x\":12,\"y\":60,\"z\":9}],\"isStructure\":true,\"structureName\":\"Tower\"}]}");
        List<String> out = g.run("join mc.blockgame.info", "dim resource", "say /bgplus booty import booty_20250101_000000.json",
                "say /bgplus booty import booty_20250101_000000.json", "say /bgplus booty import nothere.json", "render",
                "say /bgplus booty export");
        assertTrue(out.contains("[chat] §a[Blockgame+] Imported §f2§a new chests from §fbooty_20250101_000000.json§a."), out::toString);
        // Importing the same file a second time adds 0 chests, so chests already known are not
        // counted again.
        assertTrue(out.contains("[chat] §a[Blockgame+] Imported §f0§a new chests from §fbooty_20250101_000000.json§a."), out::toString);
        assertTrue(out.contains("[chat] §c[Blockgame+] Import failed - make sure §fnothere.json§c is in the §fbgplus/exports/§c folder."), out::toString);
        assertTrue(out.stream().anyMatch(l -> l.endsWith(" \"§6Booty Chests: §f2\"")), out::toString);

        // orElseThrow fails the test if no export message was logged.
        String line = out.stream().filter(l -> l.startsWith("[chat] §a[Blockgame+] State exported: §fbgplus/exports/booty_")).findFirst().orElseThrow();
        String file = line.substring(line.lastIndexOf('/') + 1);
        assertTrue(file.matches("booty_\\d{8}_\\d{6}\\.json"), file);
        assertTrue(out.contains("[chat] §7Share this file or use §f/bgplus booty import " + file + " §7to load it on another instance."));
        // Whitespace is stripped so the checks do not depend on how the JSON is indented.
        String json = g.read("bgplus/exports/" + file).replaceAll("\\s", "");
        // Only a prefix is compared because firstSeenMs holds a run-time timestamp.
        assertTrue(json.startsWith("{\"clusters\":[{\"id\":0,\"chests\":[{\"x\":9,\"y\":60,\"z\":9,\"looted\":false},{\"x\":12,\"y\":60,\"z\":9,"
                + "\"looted\":false}],\"isStructure\":true,\"structureName\":\"Tower\",\"own\":false,\"firstSeenMs\":"), json);
    }
}
