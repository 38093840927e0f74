/*
 * Checks several HUD widgets in one run: the tracked-item list built from the held item by key or
 * command, the pickup feed, durability numbers and the air timer. It also covers hidden effect
 * icons and chat emote replacement. The config is seeded to enable each widget, and the tracked
 * ids are saved back to it.
 */
package cody.bgplus;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** C15 + A12: item tracker (key, /bgplus track, list, clear), pickup and air widgets, durability numbers, effect icons hidden, chat emotes. */
class C15HudWidgetsTest {
    @Test
    void widgets(@TempDir Path dir) throws Exception {
        GameRun g = new GameRun(dir).file("config/bgplus.json", "{\"itemTrackerEnabled\":true,\"pickupWidgetEnabled\":true,"
                + "\"durabilityNumberEnabled\":true,\"hideEffectIcons\":true}");
        // Holding coal replaces the five diamonds in hand, so the later diamond count comes only
        // from slots 9 and 10.
        List<String> out = g.run("join mc.blockgame.info", "say /bgplus track", "hold diamond 5", "key key.bgplus.track_held_item", "tick",
                "slot 9 diamond 3", "hold coal 2", "say /bgplus track", "say /bgplus track list", "slot 1 diamond_sword damage=561/1561", "tick",
                "slot 10 diamond 4", "effect speed", "air 150", "tick", "render", "say /bgplus track clear", "say /bgplus track list",
                "say hi :shrug: :nosuch:");
        assertEquals(List.of("[chat] §e[Blockgame+] Hold an item in your main hand to track it.", "[chat] §a[Blockgame+] Now tracking §fDiamond§a on your HUD.",
                "[chat] §a[Blockgame+] Now tracking §fCoal§a on your HUD.", "[chat] §e[Blockgame+] Tracking: §fDiamond§7, §fCoal"), out.subList(0, 4));
        // x7 is 3 + 4 diamonds and x2 is the held coal; 1000 is 1561 - 561 durability left; 150
        // air ticks at 20 a second floor to 7s.
        for (String s : List.of("[draw] 147,232 \"1000\"", "[draw] 212,173 \"x7\"", "[draw] 212,191 \"x2\"", "[draw] 222,201 \"§bAir §f7s\"", "[chat] §a[Blockgame+] Cleared §f2§a tracked item(s).",
                "[chat] §7[Blockgame+] Not tracking any items. Hold one and run §f/bgplus track§7.", "[sent] hi ¯\\_(ツ)_/¯ :nosuch:")) {
            assertTrue(out.contains(s), s + " in " + out);
        }
        // Slot 10's four diamonds, the sword and the held coal all arrive in the same tick, so
        // only each row's x and text are checked.
        for (String row : List.of("\"+4 Diamond\"", "\"+1 Diamond Sword\"", "\"+2 Coal\"")) // pickups of one tick: any order
            assertTrue(out.stream().anyMatch(l -> l.startsWith("[draw] 229,") && l.endsWith(row)), row + " in " + out);
        // No mob_effect texture is drawn while hideEffectIcons is on.
        assertFalse(out.stream().anyMatch(l -> l.contains("mob_effect")), out::toString);
        // Clearing also empties the saved list.
        assertTrue(g.read("config/bgplus.json").contains("\"itemTrackerIds\": []"));
    }
}
