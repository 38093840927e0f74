/*
 * Records one session by hand and arms a one-shot auto recording for the next join, then reads
 * both .jsonl files back. The first run covers chat, commands, plain chat, title, action bar, boss
 * bar, container and a mark, with ticks between them. After "record auto", the second join is
 * recorded on its own until leave.
 */
package cody.bgplus;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A4: /bgplus record writes what the server shows and the player does to bgplus/recordings/*.jsonl; auto records the next join. */
class A4RecorderTest {
    @Test
    void recordAndAuto(@TempDir Path dir) throws Exception {
        GameRun g = new GameRun(dir);
        // The ticks give the boss bar, its removal and the container contents time to be recorded.
        List<String> out = g.run("join mc.blockgame.info", "say /bgplus record start run1", "chat Welcome", "say /spawn", "say hi",
                "title Big News", "actionbar HP 20", "bossbar Dragon 80", "tick 10", "bossbar remove Dragon", "tick 10",
                "container 4 1 Shop", "items 4 0=diamond 3 name=Gem", "tick 21", "say /bgplus record mark boss down", "say /bgplus record stop",
                "say /bgplus record auto", "join mc.blockgame.info", "chat after", "leave");
        assertTrue(out.contains("[chat] §a[Blockgame+] Armed - recording starts at the NEXT join (any account, this instance). One-shot."), out::toString);
        List<Path> files;
        // try-with-resources closes the directory stream; sorting gives a stable order.
        try (var s = Files.list(dir.resolve("bgplus/recordings"))) { files = s.sorted().toList(); }
        // Exactly two files: the manual run1 and the auto-armed join.
        assertEquals(2, files.size(), files::toString);
        int first = files.get(0).toString().endsWith("-run1.jsonl") ? 0 : 1; // both may be named in the same second
        assertTrue(files.get(first).toString().endsWith("-run1.jsonl") && files.get(1 - first).toString().endsWith("-join.jsonl"), files::toString);
        String run = Files.readString(files.get(first));
        // Each fragment is one event with its "e" type; the start event carries the account, mod
        // version, dimension and position.
        for (String e : List.of("{\"account\":\"Steve\",\"modVersion\":\"1.17.2\",\"dim\":\"minecraft:overworld\",\"x\":0.5,\"y\":-60.0,\"z\":0.5,\"e\":\"start\"",
                "{\"text\":\"Welcome\",\"e\":\"chat\"", "{\"cmd\":\"spawn\",\"e\":\"cmd\"", "{\"msg\":\"hi\",\"e\":\"say\"",
                "{\"kind\":\"title\",\"text\":\"Big News\",\"e\":\"title\"", "{\"text\":\"HP 20\",\"e\":\"actionbar\"",
                "{\"name\":\"Dragon\",\"progress\":0.8,\"e\":\"bossbar\"", "{\"removedName\":\"Dragon\",\"e\":\"bossbarGone\"", "{\"screen\":\"class_476|Shop\",\"e\":\"screen\"",
                "{\"title\":\"Shop\",\"items\":[{\"slot\":0,\"name\":\"Gem\",\"n\":3}],\"e\":\"containerItems\"",
                "{\"note\":\"boss down\",\"e\":\"mark\"", "{\"e\":\"stop\""))
            assertTrue(run.contains(e), e + " in " + run);
        // The auto recording holds the chat from after the second join and ends with stop on
        // leave.
        String join = Files.readString(files.get(1 - first));
        assertTrue(join.contains("{\"text\":\"after\",\"e\":\"chat\"") && join.contains("{\"e\":\"stop\""), join);
    }
}
