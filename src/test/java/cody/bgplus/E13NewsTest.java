package cody.bgplus;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** E13: the news feed from the map server: the update nudge 5 s after joining (1.17.10 is newer than 1.17.2), /bgplus news,
 *  the update gate on rejoin. */
class E13NewsTest {
    /**
     * A format template: the %s sits after the notifications array inside the top-level object, so
     * formatting with "" gives the plain feed and a leading-comma fragment adds top-level fields;
     * E14OfflineModeTest reuses it.
     */
    static final String NOTES = "{\"notifications\":[{\"id\":\"v1.17.10\",\"version\":\"1.17.10\",\"date\":\"2025-02-01\",\"type\":\"update\","
            + "\"title\":\"Party pings\",\"body\":[\"Ping blocks for your party.\",\"\",\"Faster map.\"]}]%s}";

    @Test
    void newsNudgeAndGate(@TempDir Path dir) throws Exception {
        Path notes = Files.writeString(dir.resolve("notes.json"), NOTES.formatted(""));
        try (ServerRun server = new ServerRun("--notes", notes.toString())) {
            GameRun game = new GameRun(dir.resolve("g")).file("config/bgplus.json", server.config(""));
            // await keeps sending "tick" every 250 ms until the nudge line appears, for 30 s at
            // most, and the news actions are queued only after that.
            game.start("join mc.blockgame.info", "wait 5000").await("[chat] §b[Blockgame+] §e⚠ Update available - v1.17.10 §7§n[view]")
                    .send("say /bgplus news", "tick", "render", "press ESCAPE");
            Files.writeString(notes, NOTES.formatted(",\"minVersion\":\"9.0.0\",\"blockBelow\":true"));
            // stop() reads the whole stdout.txt of this one process, so out holds lines from both
            // joins, including the news screen draws from the first.
            List<String> out = game.send("join mc.blockgame.info").await("[disconnected] §c§lBlockgame+ update required").stop();

            assertTrue(out.containsAll(List.of("[screen] NewsScreen \"What's New\"", "[draw] 32,51 \"§e⚠ Update available - §f1.17.10\"",
                    "[draw] 26,82 \"§f§lParty pings\"", "[draw] 26,92 \"§7v1.17.10  ·  2025-02-01\"", "[draw] 26,104 \"Ping blocks for your party.\"",
                    "§rThis server now requires Blockgame+ §ev9.0.0§r or newer.", "§7You're on v1.17.2.")), out::toString);
            // The game writes the version it last showed, so opening the news counts as having
            // seen 1.17.10.
            assertTrue(game.read("config/bgplus.json").contains("\"lastSeenNotificationVersion\": \"1.17.10\"")); // opened = seen
        }
    }
}
