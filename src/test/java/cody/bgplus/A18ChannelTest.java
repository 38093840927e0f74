/*
 * Steps through /bgplus channel with no name, with an unknown name, with a known name in different
 * case, and with "off", and checks the exact chat replies in order. The two "say hi" lines show
 * where chat goes while a channel is active and after leaving it.
 */
package cody.bgplus;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A18: /bgplus channel shows or switches the chat channel; chat then goes to it, not to the server; unknown names are refused. */
class A18ChannelTest {
    @Test
    void channels(@TempDir Path dir) throws Exception {
        // The admin role, admin chat flag, token and username make admin the only listed channel.
        List<String> out = new GameRun(dir).file("config/bgplus.json", "{\"communityRole\":\"admin\",\"adminChatEnabled\":true,\"communityToken\":\"t\",\"communityUsername\":\"Steve\"}")
                .run("join mc.blockgame.info", "say /bgplus channel", "say /bgplus channel town", "say /bgplus channel Admin", "say /bgplus channel",
                        "say hi", "say /bgplus channel off", "say hi");
        // "Admin" is accepted although the listed name is "admin", so matching ignores case. The
        // first "hi" goes to the disconnected channel and is refused, and only the second "hi"
        // reaches the server.
        assertEquals(List.of("[chat] §7[Blockgame+] Normal chat. Switch with §f/bgplus channel <name>§7. Channels: §fadmin",
                "[chat] §c[Blockgame+] Unknown channel 'town'. Available: §fadmin",
                "[chat] §7[Blockgame+] Now chatting in §cBG+ Admin§7. Type normally; §f/bgplus channel off§7 to leave.",
                "[chat] §7[Blockgame+] You're in §cBG+ Admin§7. §f/bgplus channel off§7 to leave.",
                "[chat] §e[Blockgame+] §cBG+ Admin§e isn't connected - message not sent.",
                "[chat] §7[Blockgame+] Back to normal chat.", "[sent] hi"), out);
    }
}
