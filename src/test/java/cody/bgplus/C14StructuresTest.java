package cody.bgplus;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * C14: a structure mapped this cycle is cued on entering the Myrk; blocks matching a signature there are detected
 * (cue sound, toast, beacon, waypoint manager row, explored once walked up to); a signature below the threshold, or a
 * portal with portal detection off, is not.
 */
class C14StructuresTest {
    @Test
    void structures(@TempDir Path dir) throws Exception {
        // Portal detection is turned off in the config. Tower's foundMs is the current time, which
        // makes it a structure from this cycle.
        GameRun g = new GameRun(dir).file("config/bgplus.json", "{\"structurePortalDetect\":false}").file("bgplus/structure-scans.json",
                "[{\"name\":\"Tower\",\"x\":-90,\"y\":70,\"z\":0,\"foundMs\":" + System.currentTimeMillis() + "}]"); // mapped already
        List<String> a = new ArrayList<>(List.of("join mc.blockgame.info", "dim resource", "tick", "render",
                "setblock 10 -60 10 brewing_stand", "setblock 11 -60 10 cauldron", "setblock -8 -60 -8 magma_block"));
        // Eight planks under the brewing stand and cauldron make up the Alch Hut signature.
        for (int i = 0; i < 8; i++) a.add("setblock " + (8 + i) + " -61 12 spruce_planks");      // Alch Hut
        // Six of the 14 wool blocks are placed, which leaves the Wool Tent below its threshold.
        for (int i = 0; i < 6; i++) a.addAll(List.of("setblock -" + i + " -60 -10 netherrack", // Ruined Portal
                "setblock -" + i + " -61 -12 white_wool") /* 6 of 14 Wool Tent blocks */);
        // The netherrack and obsidian would form a Ruined Portal, but detection for it is turned
        // off.
        for (int i = 0; i < 4; i++) a.add("setblock -" + i + " -59 -10 obsidian");
        // The player walks up to the hut at 11,11 so that it is marked explored.
        a.addAll(List.of("tick 40", "render", "key key.bgplus.open_waypoint_manager", "tick", "render", "press ESCAPE",
                "pos 11 -60 11", "tick 40"));
        List<String> out = g.run(a.toArray(String[]::new));

        assertTrue(out.stream().anyMatch(l -> l.endsWith(" \"§eTower §ffound to the west!\"")), out::toString); // entering the Myrk
        // Two bells play, one for the Tower cue on entering the Myrk and one for the Alch Hut
        // detection.
        assertEquals(2, out.stream().filter(l -> l.equals("[sound] minecraft:block.note_block.bell 0.8 1.0")).count(), out::toString);
        assertTrue(out.stream().anyMatch(l -> l.endsWith(" \"§eAlch Hut §ffound to the south-east!\"")), out::toString);
        assertTrue(out.stream().anyMatch(l -> l.endsWith(" \"Alch Hut • 14m\"")), out::toString); // beacon
        assertTrue(out.stream().anyMatch(l -> l.endsWith(" \"§711, 11\"")), out::toString);      // manager row
        String scans = g.read("bgplus/structure-scans.json").replaceAll("\\s", "");
        assertTrue(scans.contains("{\"name\":\"AlchHut\",\"x\":11,\"y\":-60,\"z\":11,\"explored\":true,"), scans);
        // Neither the disabled portal nor the wool below its threshold is saved.
        assertFalse(scans.contains("Portal") || scans.contains("Wool"), scans);
    }
}
