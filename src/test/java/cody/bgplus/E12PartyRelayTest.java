package cody.bgplus;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** E12: two party members on the relay: health alerts, buffs on the party HUD, a ping (marker, sound, clear), the link key. */
class E12PartyRelayTest {
    /**
     * Starts a relay server and two clients who form Carl's party. Carl drops to low health, opens
     * a Character Stats container with buff items, pings a block, clears the ping, dies, and
     * finally turns the party link off. It checks Admin1's sounds and draws, and Carl's action bar
     * lines in order.
     */
    @Test
    void partyRelay(@TempDir Path dir) throws Exception {
        try (ServerRun server = new ServerRun()) {
            // Carl keeps the vanilla action bar, so his health lines show up among the action bar
            // lines checked at the end.
            GameRun carl = new GameRun(dir.resolve("c"))
                    .file("config/bgplus.json", server.user("Carl", ",\"actionBarHideVanilla\":false,\"profileBuffEnabled\":true"));
            GameRun admin = new GameRun(dir.resolve("a")).file("config/bgplus.json", server.user("Admin1", ""));
            carl.username = "Carl";
            admin.username = "Admin1";
            // Carl presses the ping key before anyone has joined, which gives the first line,
            // "You're not in a party."
            carl.start("join mc.blockgame.info", "key key.bgplus.party_ping", "tick", "chat Admin1 joined your party!", "look 2 -61 2",
                    "wait 2500");
            admin.start("join mc.blockgame.info", "chat You successfully joined Carl's party.", "look 2 -61 2", "wait 2500");
            // Both clients wait on a condition checked against the server's printed lines until
            // the relay reports them in the party.
            carl.await(() -> server.printed().contains("[relay] Carl joined party-carl"), "relay join");
            admin.await(() -> server.printed().contains("[relay] Admin1 joined party-carl"), "relay join");
            admin.send("wait 3000"); // Admin1 takes in Carl's full health on a tick before it drops
            Thread.sleep(1500);
            // The health line puts Carl at 5/20. The items in slots 45 and 46 become the buffs
            // shown on Admin1's party HUD, and the ping marks the block at 2 -61 2.
            carl.send("actionbar ❤ 5/20", "container 7 6 Character Stats", "items 7 45=diamond name=\"Luck Buff\" 46=chest name=X",
                    "tick 2", "press ESCAPE", "key key.bgplus.party_ping", "tick");
            // The awaits are chained, so the alert sound, the ping sound and the diamond drawn at
            // 102,83 must arrive in that order.
            admin.await("[sound] minecraft:block.note_block.pling 0.8 1.0")
                    .await("[sound] minecraft:entity.experience_orb.pickup 0.25 1.0") // Carl's ping arrives
                    .await("[item] 102,83 minecraft:diamond", "tick", "render").send("render");
            // A second ping press clears the ping, and health 0/20 follows.
            carl.send("key key.bgplus.party_ping", "tick", "actionbar ❤ 0/20", "tick");
            admin.await("[sound] minecraft:entity.wither.spawn 0.7 1.0"); // Carl died
            // Turning the link off disconnects Carl, so his next ping reports the relay as
            // offline.
            List<String> out = carl.send("key key.bgplus.toggle_party_relay", "tick", "key key.bgplus.party_ping", "tick").stop(),
                    adm = admin.stop();

            // Admin1 draws the ping marker 3 m away with its block name, and the chest buff 9
            // pixels right of the diamond.
            assertTrue(adm.containsAll(List.of("[draw] 186,98 \"Carl • 3m\"", "[draw] 180,107 \"Grass Block\"",
                    "[item] 111,83 minecraft:chest")), adm::toString);
            assertEquals(List.of("[actionbar] §e[Blockgame+] You're not in a party.", "[actionbar] ❤ 5/20",
                    "[actionbar] §a[Blockgame+] Pinged Grass Block at 2 -61 2.", "[actionbar] §e[Blockgame+] Ping cleared.",
                    "[actionbar] ❤ 0/20", "[actionbar] §e[Blockgame+] Party link §cOFF §7(disconnected - no health/pings to or from others)",
                    "[actionbar] §e[Blockgame+] Party relay offline - pings unavailable."),
                    out.stream().filter(l -> l.startsWith("[actionbar]")).toList());
        }
    }

    /** A ping the relay still lists is taken down once the ping duration is up. */
    @Test
    void pingDuration(@TempDir Path dir) throws Exception {
        // Only Admin1 sets partyPingDurationSeconds, to 5, so only Admin1's marker is limited to
        // that time.
        try (ServerRun server = new ServerRun()) {
            GameRun carl = new GameRun(dir.resolve("c")).file("config/bgplus.json", server.user("Carl", ""));
            GameRun admin = new GameRun(dir.resolve("a")).file("config/bgplus.json", server.user("Admin1", ",\"partyPingDurationSeconds\":5"));
            carl.username = "Carl";
            admin.username = "Admin1";
            carl.start("join mc.blockgame.info", "chat Admin1 joined your party!", "look 2 -61 2");
            admin.start("join mc.blockgame.info", "chat You successfully joined Carl's party.", "look 2 -61 2");
            carl.await(() -> server.printed().contains("[relay] Carl joined party-carl"), "relay join");
            admin.await(() -> server.printed().contains("[relay] Admin1 joined party-carl"), "relay join");
            carl.send("key key.bgplus.party_ping", "tick");
            // Admin1 renders once right after the ping sound and again after 5.5 s.
            List<String> adm = admin.await("[sound] minecraft:entity.experience_orb.pickup 0.25 1.0").send("render", "wait 5500", "render").stop();
            carl.stop();
            // Exactly one marker line across both renders means the second render, after the 5 s
            // duration, drew none.
            assertEquals(1, adm.stream().filter(l -> l.endsWith(" \"Carl • 3m\"")).count(), adm::toString);
        }
    }
}
