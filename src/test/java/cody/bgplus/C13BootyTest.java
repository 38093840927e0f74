package cody.bgplus;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * C13: a "Booty" container opened while looking at a chest in the Myrk records the chest (clustered, drawn open,
 * shown on the map and the booty widget) and its loot once (committed with the structure when the next cluster is
 * opened); a chest from an earlier Myrk cycle is pruned at start; toggle_booty_tracker stops the recording.
 */
class C13BootyTest {
    @Test
    void bootyChests(@TempDir Path dir) throws Exception {
        // A looted chest stored with firstSeenMs 1000 belongs to an earlier Myrk cycle, so it is
        // pruned when the game starts.
        GameRun g = new GameRun(dir).file("bgplus/booty_state.json", "{\"clusters\":[{\"id\":0,\"chests\":[{\"x\":2,\"y\":-60,\"z\":3,\"looted\":true}],\"own\":true,\"firstSeenMs\":1000}]}");
        // The chest at z 0 and the barrel at z 2 form one cluster, and the chest is opened a
        // second time to prove its loot is kept once. The chest near 200,200 is a separate
        // cluster.
        List<String> out = g.run("join mc.blockgame.info", "dim resource", "setblock 2 -60 0 chest", "setblock 2 -60 2 barrel",
                "setblock 2 -60 3 chest", "look 2 -60 0", "container 3 3 Booty Chest", "items 3 0=diamond 2 4=redstone 5", "tick 5",
                "press ESCAPE", "look 2 -60 2", "container 4 3 Booty Barrel", "items 4 0=lapis_lazuli 3", "tick 5", "press ESCAPE",
                "look 2 -60 0", "container 7 3 Booty Chest", "items 7 0=diamond", "tick 5", "press ESCAPE", // opened again
                "render", "key key.bgplus.open_map", "tick", "hover 214 120", "render", "press ESCAPE",
                "pos 200.5 -60 200.5", "setblock 202 -60 200 chest", "look 202 -60 200", "container 5 3 Booty Chest",
                "items 5 0=magma_block", "tick 5", "press ESCAPE",
                "key key.bgplus.toggle_booty_tracker", "tick", "setblock 202 -60 203 chest", "look 202 -60 203",
                "container 6 3 Booty Chest", "items 6 0=magma_block", "tick 5", "press ESCAPE"); // no cluster: still named

        // lid=1.0 means the recorded chest is drawn open; a barrel has no lid, so it shows
        // open=true in its block state instead.
        assertTrue(out.contains("[chest] 2,-60,0 lid=1.0"), out::toString);
        assertTrue(out.contains("[block] 2,-60,2 minecraft:barrel open=true"), out::toString);
        assertTrue(out.contains("[chest] 2,-60,3 lid=0.0"), out::toString); // last cycle's chest: pruned, drawn shut
        // The count is 2, the chest and the barrel; the pruned chest at z 3 is not counted.
        assertTrue(out.stream().anyMatch(l -> l.endsWith(" \"§6Booty Chests: §f2\"")), out::toString);
        assertTrue(out.stream().anyMatch(l -> l.endsWith(" \"Booty Chest (2)\"")), out::toString); // map marker tooltip
        // The marker sits at the cluster centre: chests at z 0 and z 2 average to z 1.
        assertTrue(out.stream().anyMatch(l -> l.endsWith(" \"X 2   Z 1\"")), out::toString);
        String state = g.read("bgplus/booty_state.json").replaceAll("\\s", "");
        // The first cluster is committed as a structure named AlchHut once the next cluster at
        // 200,200 is opened.
        assertTrue(state.contains("{\"x\":2,\"y\":-60,\"z\":0,\"looted\":true},{\"x\":2,\"y\":-60,\"z\":2,\"looted\":true}],\"isStructure\":true,\"structureName\":\"AlchHut\""), state);
        // The chest opened after the tracker was switched off never enters the booty state, and
        // the pruned z 3 chest is gone too.
        assertTrue(state.contains("\"x\":202,\"y\":-60,\"z\":200") && !state.contains("\"z\":203") && !state.contains("\"z\":3,"), state);
        String loot = g.read("bgplus/loot-stats.json").replaceAll("\\s", "");
        assertTrue(loot.contains("\"structureType\":\"AlchHut\",\"chestX\":2,\"chestY\":-60,\"chestZ\":0,\"items\":[{\"id\":\"minecraft:diamond\",\"displayName\":\"Diamond\",\"count\":2},{\"id\":\"minecraft:redstone\""), loot);
        assertTrue(loot.contains("\"structureType\":\"AlchHut\",\"chestX\":2,\"chestY\":-60,\"chestZ\":2"), loot);
        // The chest opened after the toggle is missing from the state file but still has loot
        // recorded, under RuinedPortal.
        assertTrue(loot.contains("\"structureType\":\"RuinedPortal\",\"chestX\":202,\"chestY\":-60,\"chestZ\":203"), loot);
        // Splitting on the coordinates gives one more piece than there are matches, so this
        // asserts one loot record despite two openings.
        assertEquals(1, loot.split("\"chestX\":2,\"chestY\":-60,\"chestZ\":0").length - 1, loot);
        // The toggle key writes the disabled state to the config.
        assertTrue(g.read("config/bgplus.json").contains("\"bootyTrackerEnabled\": false"));
    }
}
