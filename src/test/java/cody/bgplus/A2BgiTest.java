/*
 * Checks two clipboard debug outputs: the BGI breakdown of a held item via /bgplus bgi, and a
 * container dump via the copy_container_debug key bound to F8. Each clipboard text is located by
 * its header line, and the lines after it are checked.
 */
package cody.bgplus;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A2: /bgplus bgi copies the held item's BGI breakdown; key copy_container_debug copies the open container. */
class A2BgiTest {
    @Test
    void bgiAndContainerDebug(@TempDir Path dir) throws Exception {
        // The first bgi attempt holds plain stone, and the second holds the sword described below.
        GameRun g = new GameRun(dir).file("options.txt", "key_key.bgplus.copy_container_debug:key.keyboard.f8\n");
        // RUNE_SWORD_3 rev 2, DEFENSE 22 = og 20 + rune 4 + mod -2, ATTACK_SPEED 5 (no history field), one rune, one ability
        List<String> out = g.run("join mc.blockgame.info", "hold stone bgi=0800010000", "say /bgplus bgi",
                "hold diamond_sword bgi=0700010007a8eebdc7030c52554e455f53574f52445f339ef4f3ff020286e11a20084036000000000000f2d477700840140000000000004d"
                        + "3ead91096407444546454e5345010107444546454e5345084034000000000000010100000000000000000000000000000001010744454645"
                        + "4e5345084010000000000000000101000000000000000000000000000000020107444546454e534508c000000000000000f9a57630093f01"
                        + "010b52756e6563617276696e670110c2a76152756e65206f6620506f776572000000000000000000000000000000010000000b52756e6563"
                        + "617276696e67e33d410a09250101094943455f424c4f434b064f4e5f4849540108636f6f6c646f776e4014000000000000", "say /bgplus bgi",
                "container 7 1 Loot", "items 7 0=paper 2 name=Note lore=\"line one|line two\"", "key key.bgplus.copy_container_debug");
        // With the stone held, the command refuses.
        assertTrue(out.contains("[chat] §e[Blockgame+] Hold a Blockgame item in your main hand first."), out::toString);
        // Index of the breakdown header; every expected line must come after it.
        int c = out.indexOf("[clipboard] === BGI breakdown ===");
        // The DEFENSE line shows og 20 + gems 4 + mods -2 = 22, with nothing unexplained.
        for (String l : List.of("itemId: RUNE_SWORD_3  revision: 2", "corruption: -  addsCorruption: -",
                "  gem: name='§aRune of Power' id=null type=null color=null uuid=00000000-0000-0000-0000-000000000001",
                "ability: ICE_BLOCK (ON_HIT)", "  og=20.000000  gems=4.000000  mods=-2.000000  unexplained=0.000000",
                "  (no HSTRY_ field in schema)"))
            assertTrue(out.indexOf(l) > c, l + " in " + out);
        // Besides the clipboard text, chat confirms the copy.
        assertTrue(out.stream().anyMatch(l -> l.startsWith("[chat] §a[Blockgame+] BGI breakdown copied to clipboard (")), out::toString);
        int d = out.indexOf("[clipboard] Title: Loot");
        // The four lines after the title: the slot count, the paper stack named Note with its
        // count, and one line per lore entry split at "|".
        assertEquals(List.of("Total slots: 45", "[0] Note x2", "  >> line one", "  >> line two"), out.subList(d + 1, d + 5));
    }
}
