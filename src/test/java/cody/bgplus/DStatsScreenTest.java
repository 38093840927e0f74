/*
 * Seeds loot-stats.json with three chest records, then feeds XP, level, fishing and supply drop
 * lines into a session at 50 % Stats screen scale. It then clicks through every tab and chip and
 * checks the drawn cells. Two records are stamped with the current time and one with timestamp
 * 1000, so the loot window chips change which records count.
 */
package cody.bgplus;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Stats screen (open_stats, at 50 % scale so every column fits): Loot Stats with its Window and Struct chips, XP
 * Stats, the Level Calculator (digits only), Fishing and Supply Drops (Locations, then History by the Mode chip).
 */
class DStatsScreenTest {
    @Test
    void stats(@TempDir Path dir) throws Exception {
        // Record and item templates filled by String.format: the timestamp, structure type and
        // item list, then id, name and count.
        String rec = "{\"timestamp\":%d,\"dimensionId\":\"minecraft:resource\",\"structureType\":\"%s\",\"items\":[%s]}";
        String item = "{\"id\":\"minecraft:%s\",\"displayName\":\"%s\",\"count\":%d}";
        long now = System.currentTimeMillis();
        // The Alch Hut chest holds 5 Redstone and 2 Diamond, the Misc Myrk chest 1 Diamond, and
        // the old Alch Hut chest 9 Emerald.
        GameRun g = new GameRun(dir).file("config/bgplus.json", "{\"xpTrackerEnabled\":true,\"statsScreenScalePercent\":50}")
                .file("bgplus/loot-stats.json", "{\"records\":[" + String.format(rec, now, "Alch Hut", String.format(item, "redstone", "Redstone", 5)
                        + "," + String.format(item, "diamond", "Diamond", 2)) + "," + String.format(rec, now, "Misc Myrk", String.format(item, "diamond", "Diamond", 1))
                        + "," + String.format(rec, 1000, "Alch Hut", String.format(item, "emerald", "Emerald", 9)) + "]}");
        // The boss bar gives Mining's 45.5%, and the chat line sets its level to 12.
        List<String> out = g.run("join mc.blockgame.info", "bossbar Mining +120 EXP - 45.5% 50", "tick", "chat You are now level 12 in Mining!",
                "chat You caught a Salmon. It's HUGE! 55.2 cm / 21.7 inches", "chat You caught a Salmon. 30.1 cm / 11.9 inches",
                "chat You've never seen it this big before!", "chat You reeled in some Seaweed.",
                "chat A supply drop has landed in Myrkheim at 100 70 -200.", "chat Alex opened the supply drop at 100 70 -200!",
                "chat A supply drop has landed in Myrkheim at -50 65 40.", "key key.bgplus.open_stats", "tick", "render",
                "click 250 34", "click 250 61", "click 350 34", "click 350 48", "render",        // Window: All Time, Struct: Alch Hut
                "click 50 32", "render", "click 50 39", "click 165 43", "type 1x2", "render",     // XP Stats, Level Calculator
                "click 50 46", "render", "click 50 53", "render", "click 150 34", "click 150 48", "render"); // Fishing, Supply x2

        // In the default window the old chest drops out, leaving 2 chests of 3. Redstone 5 across
        // 2 chests averages 2.50, and Diamond totals 2 + 1 = 3 and is found in 2 chests.
        assertTrue(out.containsAll(List.of("[draw] 109,46 \"Redstone\"", "[draw] 192,46 \"5\"", "[draw] 215,46 \"2.50\"", "[draw] 109,51 \"Diamond\"",
                "[draw] 192,51 \"3\"", "[draw] 263,51 \"2\"", "[draw] 109,224 \"2 chests in view  ·  3 total recorded\"")), out::toString);
        // All Time with the Alch Hut filter brings back the old chest. Emerald 9 across 2 chests
        // averages 4.50, and Diamond now counts only 2.
        assertTrue(out.containsAll(List.of("[draw] 208,32 \"§7Window: §fAll Time\"", "[draw] 306,32 \"§7Struct: §fAlch Hut\"",
                "[draw] 109,46 \"Emerald\"", "[draw] 215,46 \"4.50\"", "[draw] 192,57 \"2\"")), out::toString);
        assertTrue(out.containsAll(List.of("[draw] 109,37 \"Mining\"", "[draw] 164,37 \"12\"", "[draw] 208,37 \"45.5%\"")), out::toString);
        // Typing "1x2" into the calculator keeps only the digits, so the field reads 12 and shows
        // the cost of going from level 12 to 13.
        assertTrue(out.containsAll(List.of("[draw] 158,41 \"12\"", "[draw] 109,60 \"Lv 12 → 13:  50.8K XP  (§e50.8K §7remaining§r)\"",
                "[draw] 122,79 \"2500\"", "[draw] 122,85 \"5400\"", "[draw] 164,85 \"2500\"")), out::toString);
        // Two Salmon, one of them HUGE, range from 30.10 to 55.20 cm. Seaweed makes a third catch
        // and a second species.
        assertTrue(out.containsAll(List.of("[draw] 184,46 \"2 §6(1H)§r\"", "[draw] 219,46 \"30.10 cm\"", "[draw] 251,46 \"55.20 cm\"",
                "[draw] 283,46 \"1\"", "[draw] 109,224 \"3 catches in view  ·  2 species all-time\"")), out::toString);
        // Locations lists the one active drop at -50, and History lists Alex's collection at 100
        // 70 -200.
        assertTrue(out.containsAll(List.of("[draw] 109,46 \"-50\"", "[draw] 189,46 \"§aActive§r\"", "[draw] 254,46 \"§fClient§r\"",
                "[draw] 109,46 \"Alex\"", "[draw] 164,46 \"100 70 -200\"", "[draw] 109,224 \"1 active this Myrk  ·  2 total recorded\"")), out::toString);
    }
}
