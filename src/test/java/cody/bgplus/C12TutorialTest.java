/*
 * Checks the tutorial guide. Chat lines for the tutorial quest start it, step it through
 * objectives and end it on completion, and the completed flag is saved to the config. The second
 * test loads step overrides from bgplus/tutorial.json, where each step's objectiveKey picks it. A
 * step's waypoint is drawn as a beacon, or, when it lies in another dimension, as a head-to hint.
 * Both tests drive the guide only through chat lines and /bgplus tutorial commands.
 */
package cody.bgplus;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** C12 + A3: the tutorial guide follows the quest's chat lines, shows its HUD and ends on completion; /bgplus tutorial. */
class C12TutorialTest {
    @Test
    void questLinesDriveTheGuide(@TempDir Path dir) throws Exception {
        GameRun g = new GameRun(dir);
        // After completion and stop, a new quest-start line must not turn the guide back on.
        List<String> out = g.run("join mc.blockgame.info", "chat Started quest: Blockgame Tutorial", "render",
                "chat New Objective: Equip your new armour", "render", "say /bgplus tutorial step 9",
                "chat Quest complete! Blockgame Tutorial", "say /bgplus tutorial stop", "chat Started quest: Blockgame Tutorial", "render");
        assertEquals(1, out.stream().filter(l -> l.equals("[chat] §6[Blockgame+] §7Tutorial guide on. §8(/bgplus tutorial stop to hide)")).count());
        // Step 9 is rejected because the built-in guide only has steps 0 to 2.
        assertTrue(out.containsAll(List.of("[draw] 28,164 \"§e➤ Open the chest and take your starter gear.\"",
                "[draw] 28,175 \"§e➤ Put on the gear you just looted.\"", "[chat] §c[Blockgame+] No tutorial step 9 (have 0..2)",
                "[title] §6Tutorial Complete!", "[subtitle] §eWelcome to Blockgame - go make your mark.",
                "[chat] §7[Blockgame+] Tutorial guidance off.")), out::toString);
        assertEquals(2, out.stream().filter(l -> l.contains("§e➤")).count()); // nothing after completion
        assertTrue(g.read("config/bgplus.json").contains("\"tutorialCompleted\": true"));
    }

    @Test
    void overrideWaypoints(@TempDir Path dir) throws Exception {
        // The first step's waypoint is in the overworld and the second's is in the resource
        // dimension.
        GameRun g = new GameRun(dir).file("bgplus/tutorial.json", "{\"steps\":[{\"objectiveKey\":\"Find the Smith\",\"waypoint\":"
                + "{\"name\":\"Smith\",\"dim\":\"minecraft:overworld\",\"x\":0,\"y\":-60,\"z\":20}},{\"objectiveKey\":\"Enter Myrkheim\",\"tip\":\"Portal\","
                + "\"waypoint\":{\"name\":\"Portal\",\"dim\":\"resource\",\"x\":5,\"y\":70,\"z\":5}}]}");
        // The objective line carries extra text after "Enter Myrkheim" and still selects that
        // step.
        List<String> out = g.run("join mc.blockgame.info", "say /bgplus tutorial start", "render",
                "chat New Objective: Enter Myrkheim now", "render", "say /bgplus tutorial step 0", "render");
        // The Portal step is shown as a head-to line naming Myrkheim with its tip, and the step 0
        // preview brings back the Smith beacon.
        assertTrue(out.containsAll(List.of("[draw] 174,106 \"§6▼ Smith §7• 20m\"", "[draw] 105,33 \"§6Guide §8» §7Head to §fMyrkheim§7 for: §fPortal\"",
                "[chat] §6[Blockgame+] §7Previewing step 0: §fFind the Smith", "[draw] 174,113 \"§6▼ Smith §7• 12m\"")), out::toString);
    }
}
