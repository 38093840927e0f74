/*
 * Shares a waypoint from one client and looks for it on another client's map. Carl right-clicks
 * the map, adds a waypoint named Camp, turns on sharing from the same menu and reopens the menu to
 * check the toggle. Admin1 then joins, waits for the delayed fetch, opens the map and hovers near
 * the same point until the tooltip names the waypoint and its owner.
 */
package cody.bgplus;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** E5: a waypoint shared from the map's context menu shows on another player's map 5 s after they join. */
class E5SharedWaypointsTest {
    @Test
    void shareAndFetch(@TempDir Path dir) throws Exception {
        try (ServerRun server = new ServerRun()) {
            GameRun carl = new GameRun(dir.resolve("c")).file("config/bgplus.json", server.user("Carl", ""));
            GameRun admin = new GameRun(dir.resolve("a")).file("config/bgplus.json", server.user("Admin1", ""));
            carl.username = "Carl";
            admin.username = "Admin1";
            // Each "click 213 120 1" reopens the context menu at the same spot: 220 125 adds the
            // waypoint, 220 150 toggles sharing, and the last one is rendered to read the toggle.
            List<String> out = carl.run("join mc.blockgame.info", "key key.bgplus.open_map", "tick", "click 213 120 1",
                    "click 220 125", "type Camp", "press ENTER", "click 213 120 1", "click 220 150", "click 213 120 1", "render", "wait 500");
            assertTrue(out.contains("[draw] 219,148 \"§fShare to community: §aON\""), out::toString);

            // Hovering one pixel left of the waypoint's position still shows its tooltip, drawn
            // with the owner's name.
            admin.start("join mc.blockgame.info", "wait 5000", "key key.bgplus.open_map", "tick", "hover 212 120")
                    .await("[draw] 226,134 \"Camp §8(Carl)\"", "tick", "render").stop();
        }
    }
}
