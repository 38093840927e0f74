/*
 * Runs /bgplus audio and matches its single report line against a pattern. Counts vary from run to
 * run, so the pattern only requires at least one free source, numeric totals and no AL error.
 */
package cody.bgplus;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A20: /bgplus audio probes the OpenAL source pool and reports it. */
class A20AudioTest {
    @Test
    void audio(@TempDir Path dir) throws Exception {
        List<String> out = new GameRun(dir).run("join mc.blockgame.info", "say /bgplus audio", "tick");
        // [1-9]\d* rules out a free count of zero.
        assertTrue(out.stream().anyMatch(l -> l.matches("\\[chat] §a\\[Blockgame\\+] §7Audio pool: §aHealthy§7  ·  §afree§7: §f[1-9]\\d*§7  ·  "
                + "§coccupied§7: §f.+§7  ·  §7total§7: §f\\d+§7  ·  §7AL error§7: §aNONE")), out::toString);
    }
}
