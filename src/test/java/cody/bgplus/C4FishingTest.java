/*
 * Feeds catch, personal-best and discovery chat lines, plus a fishing cast, splash sounds and a
 * reel, into one session with fishing utilities and both suppression flags on. It then checks the
 * output for three things: which chat lines get through, the session count, and the sounds played.
 * It also checks the records written to fishing-stats.json.
 */
package cody.bgplus;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** C4: catch lines are recorded (fishing-stats.json, session, suppression toggles); a bite 2 s after the cast plays the bite sound. */
class C4FishingTest {
    @Test
    void catchesAndBite(@TempDir Path dir) throws Exception {
        GameRun g = new GameRun(dir).file("config/bgplus.json",
                "{\"fishingUtilsEnabled\":true,\"fishingChatSuppressEnabled\":true,\"fishingChatSuppressBigPb\":true}");
        List<String> out = g.run("join mc.blockgame.info", "chat You caught a Salmon. It's HUGE! 55.5 cm / 21.8 inches",
                "chat You've never seen it this big before!", "chat You caught a Cod. 20.0 cm / 7.9 inches",
                "chat You've never seen it this small before!", "chat You caught a Old Boot.", "chat You reeled in some Kelp.",
                "chat Discovery! Kelp", "chat You caught a Pike. abc cm / x inches", "say /bgplus session",
                "hook cast", "sound entity.fishing_bobber.splash", "wait 2100", "sound entity.fishing_bobber.splash",
                "hook reel", "tick", "sound entity.fishing_bobber.splash");
        // The first three output lines show what gets through suppression. The catch lines and the
        // big personal-best line are hidden, while the small personal-best line, the Discovery
        // line and a catch whose size is not a number are shown.
        assertEquals(List.of("[chat] You've never seen it this small before!", "[chat] Discovery! Kelp",
                "[chat] You caught a Pike. abc cm / x inches"), out.subList(0, 3));
        // Only four of the five catch lines count toward the session.
        assertTrue(out.contains("[chat] §7Fish caught: §b4"), out::toString);
        // Three splashes give exactly three sound lines, with the pickup sound in the middle. So
        // only the splash 2.1 s after the cast is taken as a bite, and the splash right after the
        // cast and the one after the reel stay splashes.
        assertEquals(List.of("[sound] minecraft:entity.fishing_bobber.splash 1.0 1.0", "[sound] minecraft:entity.experience_orb.pickup 1.0 1.0",
                "[sound] minecraft:entity.fishing_bobber.splash 1.0 1.0"), out.stream().filter(l -> l.startsWith("[sound]")).toList());
        String stats = g.read("bgplus/fishing-stats.json").replaceAll("\\s", "");
        assertTrue(stats.contains("\"itemName\":\"Salmon\",\"sizeCm\":55.5,\"qualifier\":\"HUGE\",\"bigPb\":true"), stats);
        assertTrue(stats.contains("\"itemName\":\"Cod\",\"sizeCm\":20.0,\"bigPb\":false,\"smallPb\":true"), stats);
        // Kelp has no size, so it is stored as 0.0, and the Discovery line that follows it marks
        // it as a discovery.
        assertTrue(stats.contains("\"itemName\":\"Kelp\",\"sizeCm\":0.0,\"bigPb\":false,\"smallPb\":false,\"discovery\":true"), stats);
    }
}
