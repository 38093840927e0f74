package cody.bgplus;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.nio.file.Path;
import java.util.Map;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A1 startup migrations of config/bgplus.json: blank and retired URLs, the old serverFilter, the stale Xaero folder
 *  and unmoved widget X are replaced; one-time defaults are applied once; the player's own choices are kept. */
class A1MigrationsTest {
    @Test
    void migrations(@TempDir Path dir) throws Exception {
        // The input mixes values each migration must rewrite (placeholder endpoint, blank relay,
        // retired map host, padded old filter, stale Xaero folder, actionBarWidgetX 0.5) with
        // values it must keep: xpTrackerWidgetX 0.6, and mapTextureColors false, since
        // mapTextureColorsForced is already set.
        GameRun g = new GameRun(dir).file("config/bgplus.json", """
                {"communityEndpointUrl":"https://script.google.com/macros/s/YOUR_SCRIPT_ID/exec","partyRelayUrl":" ",
                 "mapServerUrl":"http://legacy-tunnel.example:1076","serverFilter":" mc.blockgame.info ",
                 "minimapDefaultedOn":false,"minimapEnabled":false,"mapTextureColorsForced":true,"mapTextureColors":false,
                 "bootyXaeroFolder":"Multiplayer_mc.blockgame.info","actionBarWidgetX":0.5,"xpTrackerWidgetX":0.6}""");
        g.run();
        JsonObject cfg = JsonParser.parseString(g.read("config/bgplus.json")).getAsJsonObject();
        Map<String, String> want = Map.of("communityEndpointUrl", "\"https://api.community-host.example/community\"",
                "partyRelayUrl", "\"wss://relay.community-host.example/party\"", "mapServerUrl", "\"https://api.community-host.example\"",
                "serverFilter", "\"\"", "minimapEnabled", "true", "minimapDefaultedOn", "true", "mapTextureColors", "false",
                "bootyXaeroFolder", "\"\"", "actionBarWidgetX", "0.42", "xpTrackerWidgetX", "0.6");
        // Compares JSON text through toString, so strings keep their quotes and numbers must match
        // exactly, e.g. 0.42.
        want.forEach((k, v) -> assertEquals(v, cfg.get(k).toString(), k));
    }
}
