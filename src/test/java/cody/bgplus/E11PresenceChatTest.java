/*
 * Starts a relay server and two clients, Carl and Admin1, with presence on. It checks three
 * things: online lists and join and leave notices, mod chat for the admin and its refusal for
 * Carl, and the bridge of game chat to the server and of server lines into game chat.
 */
package cody.bgplus;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** E11: two players on the relay: presence lines and /bgplus online, mod chat for admins, the chat bridge both ways. */
class E11PresenceChatTest {
    @Test
    void presenceModChatBridge(@TempDir Path dir) throws Exception {
        try (ServerRun server = new ServerRun()) {
            GameRun carl = new GameRun(dir.resolve("c")).file("config/bgplus.json", server.user("Carl", ",\"presenceEnabled\":true"));
            GameRun admin = new GameRun(dir.resolve("a")).file("config/bgplus.json", server.user("Admin1", ",\"presenceEnabled\":true"));
            carl.username = "Carl";
            admin.username = "Admin1";
            admin.start();
            // Admin1 is started but has not joined yet, so Carl's first online list holds only
            // Carl.
            carl.start("join mc.blockgame.info", "say /bgplus online")
                    .await("[chat] §e[Blockgame+] Online (§f1§e): §fCarl", "tick", "say /bgplus online");
            // Once Admin1 joins, the list has two names in the order Admin1, Carl.
            admin.send("join mc.blockgame.info").await("[chat] §e[Blockgame+] Online (§f2§e): §fAdmin1§7, §fCarl", "tick", "say /bgplus online");
            carl.await("[chat] §a[Blockgame+] §fAdmin1 §7is now online.");

            // With the admin channel selected, a plain message goes to mod chat instead of the
            // server, and the channel is turned off afterwards.
            admin.send("say /bgplus modchat Hello mods", "say /bgplus channel admin", "say secret plans", "say /bgplus channel off")
                    .await("[chat] §c[Mod Chat] §fAdmin1§c: §7secret plans");
            // Both clients see the same Global line, and the server must still log it only once.
            // The party-chat line must not be bridged at all.
            carl.send("say /bgplus modchat hi", "chat [LC] Bob: near you", "chat [PC] Bob: party only", "chat [Global] Bob: hi there");
            admin.send("chat [Global] Bob: hi there");
            server.await("[gamechat] (general) Bob: hi there");
            // The server injects a Discord message, which must reach both clients.
            server.line("discord Dave hello game");
            carl.await("[chat] §9[Discord] §bDave§7: §fhello game");
            admin.await("[chat] §9[Discord] §bDave§7: §fhello game").send("leave", "tick");
            List<String> out = carl.await("[chat] §7[Blockgame+] §fAdmin1 §7went offline.").stop(), adm = admin.stop();

            assertTrue(adm.contains("[chat] §c[Mod Chat] §fAdmin1§c: §7Hello mods"), adm::toString);
            assertFalse(adm.contains("[sent] secret plans"), adm::toString); // the admin channel took it, not the server
            assertTrue(out.contains("[chat] §c[Blockgame+] Mod chat is for admins only."), out::toString);
            assertFalse(out.stream().anyMatch(l -> l.contains("[Mod Chat]")), out::toString);
            List<String> bridged = server.printed().stream().filter(l -> l.startsWith("[gamechat]")).sorted().toList();
            assertEquals(List.of("[gamechat] (general) Bob: hi there", "[gamechat] (local) Bob: near you"), bridged); // once, no [PC]
        }
    }
}
