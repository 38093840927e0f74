/*
 * Checks item tooltips built from an item data string given as bgi. Stat ranges are learned from
 * items seen in a container and saved under bgplus, and a percent chip follows each stat line.
 * Ctrl and Alt panels show roll details and a comparison, and the pin key sets the compare
 * baseline. The second test checks that a stored observation file and a community file are joined
 * and that the old v1 file is deleted. It also checks that chips appear only on the Blockgame
 * server.
 */
package cody.bgplus;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** C16: Blockgame item tooltips: ranges learned from containers and kept in bgplus/, chips, Ctrl and Alt panels, pin key. */
class C16TooltipsTest {
    static final String HEAD = "0700010003a8eebdc7030441435f3486e11a2008", MS = "5af9dc9708"; // ITEM_ID AC_4, DEFENSE, MOVEMENT_SPEED
    /**
     * The three constants share HEAD and MS and differ only in the value segments that follow each
     * of them.
     */
    static final String D30 = HEAD + "403e000000000000" + MS + "3f60624dd2f1a9fc", D40 = HEAD + "4044000000000000" + MS + "3f70624dd2f1a9fc",
            D35 = HEAD + "4041800000000000" + MS + "3f689374bc6a7efa";

    @Test
    void learnChipsPanelsPin(@TempDir Path dir) throws Exception {
        // The vanilla action bar stays, so the pin message can be checked as an [actionbar] line.
        GameRun g = new GameRun(dir).file("config/bgplus.json", "{\"actionBarHideVanilla\":false}");
        // The Worn chestplate in slot 38 is the equipped item the Alt panel compares against.
        // Slots 0, 1 and 3 of the chest are the items whose values form the learned range checked
        // at the end.
        List<String> out = g.run("join mc.blockgame.info", "slot 38 iron_chestplate name=Worn bgi=" + D30,
                "container 5 3 Chest", "items 5 0=iron_chestplate bgi=" + D30 + " 1=iron_chestplate name=C lore=\"Defense: +35|Tier: 4\" bgi="
                        + D35 + " 2=iron_chestplate lore=\"Left-Click to craft!\" bgi=0700010002a8eebdc7030441435f3486e11a20084058c00000000000"
                        + " 3=iron_chestplate bgi=" + D40,
                "tooltip 1", "hover 159 62", "mods ctrl shift", "render", "mods alt", "render", "key key.bgplus.pin_compare");
        // With the range 30 to 40, Defense 35 gives (35 - 30) / (40 - 30) = 50%.
        int t = out.indexOf("[tooltip] Defense: +35 [50%]");
        // The Ctrl hint and a blank line sit right after the chipped stat and before the rest of
        // the lore.
        assertEquals(List.of("[tooltip] [Left Ctrl] roll details", "[tooltip] ", "[tooltip] Tier: 4"), out.subList(t + 1, t + 4));
        // Panel lines are matched by suffix because their draw positions are not checked.
        for (String l : List.of(" ◆ Roll 50% - Good", "  Defense: +35.00", "  ▰▰▰▰▰▱▱▱▱▱ 50%", "   range [30.00 - 40.00]",
                "Compared to Worn (equipped)", " Defense: +35.00 ▲ +5.00", "vs your equipped item - pin key sets a custom baseline"))
            assertTrue(out.stream().anyMatch(o -> o.endsWith("\"" + l + "\"")), l + " in " + out);
        assertTrue(out.contains("[actionbar] §e[Blockgame+] Pinned for compare: §fC §7(Alt-hover another item)"), out::toString);
        String db = g.read("bgplus/tooltip-observations-v2.json").replaceAll("\\s", "");
        assertTrue(db.contains("\"DEFENSE\":{\"min\":30.0,\"max\":40.0}"), db); // the recipe preview's 99 is not learned
    }

    @Test
    void rangeFilesAndServerGate(@TempDir Path dir) throws Exception {
        GameRun g = new GameRun(dir).file("bgplus/tooltip-observations.json", "[]")
                .file("bgplus/tooltip-observations-v2.json", "[{\"id\":\"X_1\",\"stats\":{\"DEFENSE\":{\"min\":10,\"max\":20}}}]")
                .file("bgplus/tooltip-community-v2.json", "[{\"id\":\"X_1\",\"stats\":{\"DEFENSE\":{\"min\":0,\"max\":10},"
                        + "\"MOVEMENT_SPEED\":{\"min\":-0.004,\"max\":-0.002}}}]");
        String held = "hold stick lore=\"Defense: +15|Movement Speed: -2.5\" bgi=0700010003a8eebdc70303585f3186e11a2008402e000000000000"
                + MS + "bf647ae147ae147b";
        // The same item is shown again after joining another server, where its tooltip must carry
        // no chips.
        List<String> out = g.run("join mc.blockgame.info", held, "tooltip hand", "join play.example.net", held, "tooltip hand");
        // The ranges 10 to 20 and 0 to 10 join to 0 to 20, so Defense 15 gives 15 / 20 = 75%.
        assertEquals(List.of("[tooltip] Defense: +15 [75%]", "[tooltip] Movement Speed: -2.5 [25%]"), out.subList(1, 3)); // union; negatives flip
        assertEquals(List.of("[tooltip] Defense: +15", "[tooltip] Movement Speed: -2.5"), out.subList(4, 6));
        // The v1 file seeded as [] is gone after the run.
        assertFalse(Files.exists(dir.resolve("bgplus/tooltip-observations.json")));
    }
}
