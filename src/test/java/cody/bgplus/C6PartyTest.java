package cody.bgplus;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** C6: party lines fill the party HUD and ask /p, whose reply is read out of chat; leaving clears it (second render: no rows). */
class C6PartyTest {
    @Test
    void partyHud(@TempDir Path dir) throws Exception {
        List<String> out = new GameRun(dir).run("join mc.blockgame.info", "chat You successfully joined Bob's party.",
                "chat Members: Bob, Steve, Carl", "chat Alice joined your party!", "chat Carl has left the party.", "render",
                "chat You left Bob's party.", "render");
        // /p is sent before each join line is shown, so the member list can be read from its
        // reply.
        assertEquals(List.of("[sent] /p", "[chat] You successfully joined Bob's party.", "[sent] /p", "[chat] Alice joined your party!",
                "[sent] /p", "[chat] Carl has left the party."), out.subList(0, 6));
        // Carl has left and Alice has joined, which leaves three rows. After leaving the party,
        // the second render draws no party rows.
        assertEquals(List.of("[draw] 8,72 \"§bBob's Party §7(3)\"", "[draw] 18,83 \"Bob\"", "[draw] 18,94 \"Steve\"", "[draw] 18,105 \"Alice\""),
                out.stream().filter(l -> l.matches("\\[draw] (8|18),.*")).toList());
    }
}
