/*
 * Plays three test sounds from the settings screen and compares the audio pool before and after. A
 * custom WAV is written into a root-level hunger-pings folder, and the run must move it under
 * bgplus/sounds/. The custom low-health sound is a text file named bad.wav, which must be reported
 * in chat.
 */
package cody.bgplus;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A23 test sounds: a vanilla one goes to the sound manager; a custom .wav (from a legacy folder, moved to
 *  bgplus/sounds/ at start) plays through OpenAL (one source taken); a file that is no WAV is reported in chat. */
class A23TestSoundsTest {
    @Test
    void sounds(@TempDir Path dir) throws Exception {
        // Selects the custom "alert" sound for alerts and the custom "bad.wav" for self low
        // health.
        GameRun g = new GameRun(dir).file("bgplus/sounds/party-sounds/bad.wav", "not a wav").file("config/bgplus.json",
                "{\"soundSource\":\"CUSTOM\",\"customSoundFile\":\"alert\",\"selfLowHealthSoundSource\":\"CUSTOM\",\"selfLowHealthSoundFile\":\"bad.wav\"}");
        // The legacy folder sits at the game folder's root.
        Files.createDirectories(dir.resolve("hunger-pings"));
        // 16000 zero bytes at 8000 Hz, 16-bit mono is 2 bytes per frame, which gives 8000 frames,
        // one second of silence.
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[16000]), new AudioFormat(8000, 16, 1, true, false), 8000),
                AudioFileFormat.Type.WAVE, dir.resolve("hunger-pings/alert.wav").toFile()); // one second
        // /bgplus audio runs before and after the three test buttons, so there are two pool
        // readings.
        List<String> out = g.run("join mc.blockgame.info", "say /bgplus audio", "tick", "modmenu",
                "click \"Hunger Alert\"", "scroll 200 150 -100", "click \"▶ Test Alert Sound: No\"",
                "click \"Structures\"", "scroll 200 150 -100", "click \"▶ Test find sound: No\"",
                "click \"Action Bar\"", "scroll 200 150 -100", "click \"▶ Test Self Low-Health Sound: No\"",
                "click \"Save\"", "say /bgplus audio", "tick");

        // The vanilla bell goes to the sound manager at volume 0.8, pitch 1.0.
        assertTrue(out.contains("[sound] minecraft:block.note_block.bell 0.8 1.0"), out::toString);
        assertTrue(out.contains("[chat] §c[Blockgame+] 'bad.wav': Not a supported WAV format. Try re-saving as standard PCM WAV (16-bit, 44100 Hz, stereo or mono)."), out::toString);
        // Pulls the free count out of each pool report, in order.
        List<Integer> free = out.stream().filter(l -> l.contains("Audio pool")).map(l -> Integer.valueOf(l.replaceAll(".*free§7: §f(\\d+).*", "$1"))).toList();
        // The second reading is one lower than the first, which is the source still held by the
        // one-second custom alert.
        assertEquals(1, free.get(0) - free.get(1), out::toString);
        assertFalse(Files.exists(dir.resolve("hunger-pings")));
        // The legacy folder is gone, and its file now sits under bgplus/sounds/.
        assertTrue(Files.exists(dir.resolve("bgplus/sounds/hunger-pings/alert.wav")));
    }
}
