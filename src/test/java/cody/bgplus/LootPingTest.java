/*
 * Scripts a game session through GameRun and checks the chat, screen, sound and saved-config
 * output that the loot-ping key produces.
 */
package cody.bgplus;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Loot ping: the key adds the held item to watchedItems; a Booty chest holding it pings, other chests don't. */
class LootPingTest {
    @Test
    void lootPing(@TempDir Path dir) throws Exception {
        GameRun g = new GameRun(dir);
        // The key is pressed empty-handed first, then with the named ingot; chest 3 holds an
        // unnamed ingot and chest 4 is titled Storage, so neither may ping.
        List<String> out = g.run("join mc.blockgame.info", "key key.bgplus.add_loot_ping_item", "tick", "hold gold_ingot name=\"Myrk Gem\"",
                "key key.bgplus.add_loot_ping_item", "tick", "container 2 3 Booty Chest", "items 2 0=dirt 5=gold_ingot name=\"Myrk Gem\"", "tick 3",
                "press ESCAPE", "container 3 3 Booty Chest", "items 3 0=gold_ingot", "tick 3", "press ESCAPE",
                "container 4 3 Storage", "items 4 5=gold_ingot name=\"Myrk Gem\"", "tick 3");
        assertEquals(List.of("[chat] §c[Blockgame+] Hold an item to add it to the loot ping list.", "[chat] §a[Blockgame+] Now pinging for: Myrk Gem",
                "[screen] class_476 \"Booty Chest\"", "[sound] minecraft:entity.experience_orb.pickup 0.75 1.0"), out.subList(0, 4));
        assertEquals(1, out.stream().filter(l -> l.startsWith("[sound]")).count(), out::toString);
        // Whitespace is stripped before matching, so the stored "Myrk Gem" appears here as
        // MyrkGem; the item id and the name are joined by a pipe.
        assertTrue(g.read("config/bgplus.json").replaceAll("\\s", "").contains("\"watchedItems\":[\"minecraft:gold_ingot|MyrkGem\"]"));
    }
}
