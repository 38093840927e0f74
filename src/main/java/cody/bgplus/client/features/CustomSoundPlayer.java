package cody.bgplus.client.features;

import cody.bgplus.BlockgamePlus;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ShortBuffer;
import java.nio.file.Files;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_310;

import org.lwjgl.openal.AL10;
import org.lwjgl.system.MemoryUtil;

/**
 * Plays custom .ogg or .wav files through OpenAL from a named folder inside
 * {@code .minecraft/bgplus/sounds/}.
 *
 * <ul>
 *   <li>.ogg files are decoded with STBVorbis (bundled with LWJGL, already on classpath).
 *   <li>.wav files are decoded via the standard Java Sound API.
 *   <li>If a file does not exist, a warning is printed to the game log.
 *       Files that cannot be decoded are also reported in chat.
 * </ul>
 */
@Environment(EnvType.CLIENT)
public final class CustomSoundPlayer {

    private CustomSoundPlayer() {}

    /** Legacy folder names that previously lived in {@code .minecraft/} root. */
    private static final String[] LEGACY_FOLDERS =
            {"fishing-sounds", "hunger-pings", "loot-pings", "party-sounds", "structure-sounds"};

    /** Returns the canonical sounds directory for {@code name}: {@code .minecraft/bgplus/sounds/<name>/}. */
    public static java.nio.file.Path soundDir(String name) {
        return net.fabricmc.loader.api.FabricLoader.getInstance()
                .getGameDir().resolve("bgplus").resolve("sounds").resolve(name);
    }

    /** Moves sound files from the old root-level folders into {@code bgplus/sounds/}. */
    public static void migrateLegacyFolders() {
        java.nio.file.Path gameDir = net.fabricmc.loader.api.FabricLoader.getInstance().getGameDir();
        for (String name : LEGACY_FOLDERS) {
            java.nio.file.Path newDir = soundDir(name);
            // If the new folder cannot be created, this name is skipped and its old files stay
            // where they are.
            try { java.nio.file.Files.createDirectories(newDir); } catch (IOException ignored) { continue; }
            java.nio.file.Path oldDir = gameDir.resolve(name);
            if (!java.nio.file.Files.isDirectory(oldDir)) continue;
            try {
                try (java.util.stream.Stream<java.nio.file.Path> files =
                             java.nio.file.Files.list(oldDir)) {
                    for (java.nio.file.Path f : (Iterable<java.nio.file.Path>) files::iterator) {
                        // Subfolders are not moved, so an old folder holding one is never removed.
                        if (java.nio.file.Files.isDirectory(f)) continue;
                        java.nio.file.Path target = newDir.resolve(f.getFileName());
                        // An existing file in the new folder is never overwritten. The old copy
                        // stays, which also keeps the old folder from being deleted.
                        if (!java.nio.file.Files.exists(target)) {
                            try { java.nio.file.Files.move(f, target); } catch (IOException ignored) {}
                        }
                    }
                }
                // Remove the old folder if it is now empty
                try (java.util.stream.Stream<java.nio.file.Path> rem =
                             java.nio.file.Files.list(oldDir)) {
                    // A fresh listing is needed because files that failed to move are still there.
                    if (rem.findAny().isEmpty()) java.nio.file.Files.delete(oldDir);
                }
            } catch (IOException ignored) {}
        }
    }

    /**
     * Resolves {@code filename} in {@code folder} (trying .ogg/.wav auto-detect) and plays it.
     * The actual OpenAL work is deferred onto the game thread.
     */
    public static void play(java.nio.file.Path folder, String filename, float volume) {
        File file = resolveFile(folder, filename);
        if (file == null) {
            BlockgamePlus.LOGGER.warn("[Blockgame+] Custom sound not found: {} (searched in {})", filename, folder);
            return;
        }
        // The lookup happens on the caller's thread; decoding and all OpenAL calls run on the game
        // thread.
        class_310.method_1551().execute(() -> {
            String lower = file.getName().toLowerCase();
            // Only a .wav ending takes the Java Sound path. Every other name, including an exact
            // match with another extension, goes to the Vorbis decoder.
            if (lower.endsWith(".wav")) playWav(file, volume);
            else playOgg(file, volume);
        });
    }

    /**
     * Tries to find the file:
     * <ol>
     *   <li>Exact name as given
     *   <li>name + .ogg
     *   <li>name + .wav
     * </ol>
     * Returns null if nothing is found.
     */
    private static File resolveFile(java.nio.file.Path folder, String filename) {
        File f = folder.resolve(filename).toFile();
        if (f.exists()) return f;

        String lower = filename.toLowerCase();
        // Extensions are tried only for bare names: "ding" checks ding, ding.ogg and ding.wav,
        // while a missing "ding.ogg" returns null straight away.
        if (!lower.endsWith(".ogg") && !lower.endsWith(".wav")) {
            f = folder.resolve(filename + ".ogg").toFile();
            if (f.exists()) return f;
            f = folder.resolve(filename + ".wav").toFile();
            if (f.exists()) return f;
        }

        return null;
    }

    // ─── OGG playback ────────────────────────────────────────────────────────

    /**
     * Plays an .ogg/Vorbis file through OpenAL.
     *
     * The file bytes are read into a direct {@link ByteBuffer} (required by STBVorbis),
     * passed to {@code stb_vorbis_open_memory}, and decoded to a {@link ShortBuffer}
     * of interleaved PCM samples in one shot. All native buffers are freed after decoding;
     * OpenAL copies the data into its own buffer on {@code alBufferData}.
     *
     * Common failure causes:
     * <ul>
     *   <li>File is .ogg but uses Opus codec (not Vorbis) — STBVorbis cannot decode Opus.
     *       Re-export from Audacity using "OGG Vorbis" to fix.
     *   <li>File is .wav renamed to .ogg — no valid Vorbis header found.
     *   <li>File is empty (0 samples) — re-export with audio content before converting.
     * </ul>
     */
    private static void playOgg(File file, float volume) {
        // Read raw file bytes into a direct buffer (required by stb_vorbis_open_memory)
        ByteBuffer fileBuffer = null;
        ShortBuffer pcm = null;
        try {
            byte[] bytes = Files.readAllBytes(file.toPath());
            fileBuffer = MemoryUtil.memAlloc(bytes.length);
            fileBuffer.put(bytes).flip();

            // Open decoder; returned handle freed by stb_vorbis_close
            long decoder;
            try (org.lwjgl.system.MemoryStack stack = org.lwjgl.system.MemoryStack.stackPush()) {
                // The error-code slot lives on the stack frame and is released when the block
                // ends.
                decoder = org.lwjgl.stb.STBVorbis.stb_vorbis_open_memory(
                        fileBuffer, stack.mallocInt(1), null);
            }

            if (decoder == MemoryUtil.NULL) {
                warnPlayer(file.getName(), "Couldn't open OGG - must be OGG Vorbis (not OGG Opus). " +
                        "Re-export from Audacity as OGG Vorbis.");
                // No decoder exists to close on this path; fileBuffer is still freed by the
                // finally block.
                return;
            }

            // Read channel count and sample rate; STBVorbisInfo freed by try-with-resources
            int channels, sampleRate;
            try (org.lwjgl.stb.STBVorbisInfo info = org.lwjgl.stb.STBVorbisInfo.malloc()) {
                org.lwjgl.stb.STBVorbis.stb_vorbis_get_info(decoder, info);
                channels   = info.channels();
                sampleRate = info.sample_rate();
            }

            int numSamples = org.lwjgl.stb.STBVorbis.stb_vorbis_stream_length_in_samples(decoder);
            if (numSamples <= 0) {
                // Closed here because this early return skips the close below.
                org.lwjgl.stb.STBVorbis.stb_vorbis_close(decoder);
                warnPlayer(file.getName(), "OGG reported 0 samples - re-export at 44100 or 48000 Hz as OGG Vorbis Quality 5.");
                return;
            }

            // Decode all samples; pcm freed before launchSource to avoid long-lived alloc
            pcm = MemoryUtil.memAllocShort(numSamples * channels);
            org.lwjgl.stb.STBVorbis.stb_vorbis_get_samples_short_interleaved(decoder, channels, pcm);
            org.lwjgl.stb.STBVorbis.stb_vorbis_close(decoder);

            // fileBuffer no longer needed — free it before handing off to launchSource
            MemoryUtil.memFree(fileBuffer);
            // Nulled after freeing so the finally block does not free it twice. pcm is nulled
            // after submitToAL for the same reason, since that method frees it.
            fileBuffer = null;

            submitToAL(pcm, channels, sampleRate, volume, file.getName());
            pcm = null; // ownership transferred to AL
        } catch (IOException e) {
            BlockgamePlus.LOGGER.warn("[Blockgame+] Failed to read OGG '{}': {}", file.getName(), e.getMessage());
        } finally {
            // Guard-free any buffers that survived an exception path
            if (pcm != null) MemoryUtil.memFree(pcm);
            if (fileBuffer != null) MemoryUtil.memFree(fileBuffer);
        }
    }

    // ─── WAV playback ─────────────────────────────────────────────────────────

    /**
     * Plays a .wav file through OpenAL using the Java Sound API.
     *
     * Unsupported files cause {@link AudioSystem#getAudioInputStream} to throw
     * {@link UnsupportedAudioFileException}; a failed format conversion throws
     * {@link IllegalArgumentException}. Both are caught and reported to
     * the player instead of crashing the game.
     */
    private static void playWav(File file, float volume) {
        try (AudioInputStream raw = AudioSystem.getAudioInputStream(file)) {
            AudioFormat original = raw.getFormat();

            // Convert to PCM signed 16-bit little-endian — the format OpenAL's MONO16/STEREO16 expects.
            AudioFormat target = new AudioFormat(
                    AudioFormat.Encoding.PCM_SIGNED,
                    original.getSampleRate(), 16,
                    original.getChannels(), original.getChannels() * 2,
                    original.getSampleRate(), false);

            // Data that is already 16-bit signed little-endian is used as is. Anything else goes
            // through a Java Sound conversion, which may throw IllegalArgumentException.
            AudioInputStream pcmStream = formatsCompatible(original, target)
                    ? raw
                    : AudioSystem.getAudioInputStream(target, raw);

            byte[] pcmBytes = pcmStream.readAllBytes();
            int channels  = target.getChannels();
            int sampleRate = (int) target.getSampleRate();

            // Allocate a direct (off-heap) ByteBuffer for OpenAL
            ByteBuffer buf = MemoryUtil.memAlloc(pcmBytes.length);
            try {
                buf.put(pcmBytes).flip();
                int alFormat = channels == 1 ? AL10.AL_FORMAT_MONO16 : AL10.AL_FORMAT_STEREO16;
                int alBuffer = AL10.alGenBuffers();
                AL10.alBufferData(alBuffer, alFormat, buf, sampleRate);
                launchSource(alBuffer, volume, file.getName());
            } finally {
                // alBufferData copies the samples, so the direct buffer can be freed right after
                // the upload while playback goes on.
                MemoryUtil.memFree(buf);
            }
        } catch (UnsupportedAudioFileException e) {
            warnPlayer(file.getName(), "Not a supported WAV format. " +
                    "Try re-saving as standard PCM WAV (16-bit, 44100 Hz, stereo or mono).");
        } catch (IllegalArgumentException e) {
            // Thrown when the conversion to 16-bit PCM is not supported for the source format.
            warnPlayer(file.getName(), "WAV conversion failed - try re-saving as 16-bit PCM WAV at 44100 Hz.");
            BlockgamePlus.LOGGER.warn("[Blockgame+] WAV conversion failed for '{}': {}", file.getName(), e.getMessage());
        } catch (IOException e) {
            BlockgamePlus.LOGGER.warn("[Blockgame+] Failed to read WAV '{}': {}", file.getName(), e.getMessage());
        }
    }

    /** Returns true if {@code src} already matches {@code dst} (no conversion needed). */
    private static boolean formatsCompatible(AudioFormat src, AudioFormat dst) {
        return src.getEncoding() == AudioFormat.Encoding.PCM_SIGNED
                && src.getSampleSizeInBits() == 16
                && !src.isBigEndian()
                && src.getChannels() == dst.getChannels();
    }

    // ─── OpenAL helpers ───────────────────────────────────────────────────────

    /**
     * Receives a populated {@link ShortBuffer} of interleaved PCM samples and the
     * stream metadata, uploads it to an AL buffer, frees it, then calls
     * {@link #launchSource}.
     */
    private static void submitToAL(ShortBuffer pcm, int channels, int sampleRate,
                                    float volume, String label) {
        int alFormat = channels == 1 ? AL10.AL_FORMAT_MONO16 : AL10.AL_FORMAT_STEREO16;
        int alBuffer = AL10.alGenBuffers();
        AL10.alBufferData(alBuffer, alFormat, pcm, sampleRate);
        // This method owns pcm and frees it; callers must not free it again.
        MemoryUtil.memFree(pcm);    // free ShortBuffer native memory
        launchSource(alBuffer, volume, label);
    }

    /**
     * Generates a listener-relative AL source, loads {@code alBuffer}, sets gain and
     * max gain, and starts playback. A daemon thread polls until the source stops, then
     * deletes both the source and buffer on the game thread.
     */
    private static void launchSource(int alBuffer, float volume, String label) {
        int source = AL10.alGenSources();
        // Relative to the listener at the default position, so the sound plays at the listener
        // with no panning or distance falloff.
        AL10.alSourcei(source, AL10.AL_SOURCE_RELATIVE, AL10.AL_TRUE);
        // OpenAL caps gain at AL_MAX_GAIN, whose default is 1, so the cap is raised when the
        // volume is louder. A volume of 1.5 gets 1.5 as both cap and gain.
        AL10.alSourcef(source, AL10.AL_MAX_GAIN, Math.max(1f, volume));
        AL10.alSourcef(source, AL10.AL_GAIN, volume);
        AL10.alSourcei(source, AL10.AL_BUFFER, alBuffer);
        AL10.alSourcePlay(source);

        // Poll on a daemon thread; clean up source + buffer on the game thread once the sound ends.
        Thread cleanup = new Thread(() -> {
            // Checks every 50 ms; the thread ends once the source leaves the playing state.
            while (AL10.alGetSourcei(source, AL10.AL_SOURCE_STATE) == AL10.AL_PLAYING) {
                try { Thread.sleep(50); } catch (InterruptedException ignored) {}
            }
            // The source is deleted before its buffer because OpenAL refuses to delete a buffer
            // still attached to a source. Both deletions are queued on the game thread.
            class_310.method_1551().execute(() -> {
                AL10.alDeleteSources(source);
                AL10.alDeleteBuffers(alBuffer);
            });
        }, "bgplus-sound-cleanup-" + label);
        cleanup.setDaemon(true);
        cleanup.start();
    }

    // ─── Shared error reporting ───────────────────────────────────────────────

    /** Shows a red warning in chat and logs the same message to the game log. */
    private static void warnPlayer(String filename, String hint) {
        BlockgamePlus.LOGGER.warn("[Blockgame+] Sound '{}': {}", filename, hint);
        class_310 mc = class_310.method_1551();
        // The log line is always written; the chat line only when field_1724 is set.
        if (mc.field_1724 != null) {
            mc.field_1724.method_7353(class_2561.method_43470("§c[Blockgame+] '" + filename + "': " + hint), false);
        }
    }
}
