/*
 * Builds fake contents for the server's Talents container and drives TalentScreen through profile
 * creation, rename, apply, cancel and reset. Each server chat reply is followed by a fresh items
 * line, so the screen always sees the menu after each click. Every test then checks the click_slot
 * packets sent on container 9, the chat and draw lines, and talent-profiles.json.
 */
package cody.bgplus;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** C8: the server's "Talents" menu becomes TalentScreen: profiles, applying a build by slot clicks, +1, reset, cancel. */
class C8TalentsTest {
    /** The menu's contents: Strength and Vitality cost 1 point a level, Wisdom 2. */
    static String items(int str, int vit, int wis, int avail) {
        // Slots 10, 11 and 12 hold the three attributes, and slot 49 holds the reallocate button,
        // whose lore reports the sum of all three spends. The leading 9 is the container id that
        // clicks() filters on.
        return "items 9 10=iron_sword name=Strength " + lore(str, "+0.5% Critical Strike Chance", 1, avail) + " 11=apple name=Vitality "
                + lore(vit, "+2 Max Health", 1, avail) + " 12=book name=Wisdom " + lore(wis, "+1% Mining Skill", 2, avail)
                + " 49=barrier name=\"Reallocate Attributes\" lore=\"You have spent a total of " + (str + vit + wis) + " attributes.\"";
    }

    static String lore(int spent, String buff, int cost, int avail) {
        // The lore lines are joined with a bar. For example, lore(2, buff, 1, 5) gives "Points
        // Spent: 2/10", the buff line, a cost of 1 and "Available Points: 5".
        return "lore=\"Points Spent: " + spent + "/10|" + buff + " (+0)|Click to level up for " + cost + " attribute points.|Available Points: " + avail + "\"";
    }

    static List<String> clicks(List<String> out) {
        // Takes the fourth space-separated token, which is the slot. For example, "[packet]
        // click_slot 9 49 ..." gives "49".
        return out.stream().filter(l -> l.startsWith("[packet] click_slot 9 ")).map(l -> l.split(" ")[3]).toList();
    }

    @Test
    void newProfileApplyDelete(@TempDir Path dir) throws Exception {
        // Old is the only saved profile, and the file later starts with Tank, so Old is gone by
        // the end.
        GameRun g = new GameRun(dir).file("bgplus/talent-profiles.json", "{\"profiles\":[{\"name\":\"Old\",\"allocations\":{\"Strength\":9}}]}");
        // The new build starts from the menu's current spend of Strength 2, as the last test
        // shows. Two Vitality clicks, one Wisdom click worth 2 points and a right click on
        // Strength then give Strength 1, Vitality 2 and Wisdom 2.
        List<String> out = g.run("join mc.blockgame.info", "key key.bgplus.open_talents", "tick", "container 9 6 Talents", items(2, 0, 0, 5),
                "render", "click 60 186", "click 200 50", "type Tank", "click 190 115", "click 190 115", "click 190 148", "click 190 82 1", "click \"§aSave\"",
                "hover 60 74", "click 60 74", "chat You successfully reset your attributes.", items(0, 0, 0, 7),
                "chat You successfully leveled up your Strength attribute!", items(1, 0, 0, 6),
                "chat You successfully leveled up your Vitality attribute!", items(1, 1, 0, 5),
                "chat You successfully leveled up your Vitality attribute!", items(1, 2, 0, 4),
                "chat You successfully leveled up your Wisdom attribute!", items(1, 2, 2, 2), "render", "hover 155 62", "click 155 62");
        assertTrue(out.containsAll(List.of("[sent] /talents", "[screen] TalentScreen \"Talents\"",
                "[chat] §a[Blockgame+] Build §fTank§a applied (5 clicks).", "[draw] 8,38 \"§7Build: §fTank\"",
                "[draw] 203,142 \"§a+1% §7Mining Skill\"")), out::toString);
        // Wisdom's 2 points take a single click, so applying the build sends a reset and then four
        // level clicks, five in all, which matches "(5 clicks)".
        assertEquals(List.of("49", "10", "11", "11", "12"), clicks(out)); // reset, then one click a level
        // The server's success lines arrive while the build is being applied, and none of them
        // reach chat.
        assertFalse(out.stream().anyMatch(l -> l.startsWith("[chat] You successfully")), out::toString);
        String file = g.read("bgplus/talent-profiles.json").replaceAll("\\s", "");
        assertTrue(file.startsWith("{\"profiles\":[{\"name\":\"Tank\",\"allocations\":{\"Strength\":1,\"Vitality\":2,\"Wisdom\":2}}]"), file);
        assertTrue(file.contains("\"activeProfile\":\"Tank\""), file);
    }

    @Test
    void renameQuickResetCancelAbort(@TempDir Path dir) throws Exception {
        GameRun g = new GameRun(dir).file("bgplus/talent-profiles.json",
                "{\"profiles\":[{\"name\":\"Tank\",\"allocations\":{\"Strength\":1,\"Vitality\":2}},{\"name\":\"Glass\",\"allocations\":{}}]}");
        // Pressing E on the second row renames Glass. END and two backspaces drop "ss", and typing
        // "ze" makes the name "Glaze".
        List<String> out = g.run("join mc.blockgame.info", "container 9 6 Talents", items(2, 0, 0, 5), "render",
                "hover 60 74", "press E", "click 200 50", "press END", "press BACKSPACE", "press BACKSPACE", "type ze", "click \"§aSave\"",
                "hover 60 62", "click 60 62", "click \"Cancel\"",
                "hover 190 115", "click 190 115", "chat You successfully leveled up your Vitality attribute!", items(2, 1, 0, 4),
                "click \"§cReset all\"", "chat You successfully reset your attributes.", items(0, 0, 0, 7),
                "hover 60 62", "click 60 62", "chat You successfully leveled up your Strength attribute!", items(1, 0, 0, 6),
                "chat You do not have 1 attribute point to spend.");
        // "available 5/7" means 5 points are free out of 7, with 2 already spent on Strength.
        assertTrue(out.containsAll(List.of("[draw] 186,47 \"§fAttributes §7- available §a5§7/7\"", "[chat] §7[Blockgame+] Build switch cancelled.",
                "[chat] §a[Blockgame+] Attributes reset.", "[chat] §c[Blockgame+] Build switch stopped (ran out of attribute points) at step 2/3. "
                        + "§7Re-open Talents and apply again - it picks up where it left off.")), out::toString);
        // The first 49 is the reset sent when Tank was picked before Cancel, and the 11 is the
        // manual +1. The second 49 is Reset all. The final apply sends 10 and then 11, and the
        // server refuses the 11, so the apply stops at step 2 of 3.
        assertEquals(List.of("49", "11", "49", "10", "11"), clicks(out));
        String file = g.read("bgplus/talent-profiles.json");
        assertTrue(file.contains("\"Glaze\"") && !file.contains("Glass"), file);
    }

    @Test
    void unnamedProfileAfterDelete(@TempDir Path dir) throws Exception { // "Build 1" was deleted: the new build is not "Build 2" again
        GameRun g = new GameRun(dir).file("bgplus/talent-profiles.json", "{\"profiles\":[{\"name\":\"Build 2\",\"allocations\":{\"Strength\":9}}]}");
        g.run("join mc.blockgame.info", "container 9 6 Talents", items(2, 0, 0, 5), "render", "click 60 186", "click \"§aSave\"");
        String file = g.read("bgplus/talent-profiles.json").replaceAll("\\s", "");
        // Only "Build 2" exists, so the unnamed new build becomes "Build 3" and copies the menu's
        // Strength 2. The names read "Build2" and "Build3" only because all whitespace was
        // stripped.
        assertTrue(file.startsWith("{\"profiles\":[{\"name\":\"Build2\",\"allocations\":{\"Strength\":9}},"
                + "{\"name\":\"Build3\",\"allocations\":{\"Strength\":2}}]"), file);
    }
}
