package cody.bgplus;

import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Test harness: starts the client stand-in as stubs/run-client does (a child JVM running the Knot launcher over
 * this test JVM's class path, ALSOFT_DRIVERS=null) with its own game dir, feeds it typed actions on standard input
 * and gives back the lines it printed on standard output. stdout.txt and stderr.txt stay in the game dir.
 */
public final class GameRun {
    public final Path dir;
    public String username = "Steve";

    public GameRun(Path gameDir) throws IOException {
        dir = Files.createDirectories(gameDir);
    }

    /** Writes a file into the game dir before the start, e.g. file("config/bgplus.json", "{...}"). */
    public GameRun file(String path, String text) throws IOException {
        Files.createDirectories(dir.resolve(path).getParent());
        Files.writeString(dir.resolve(path), text);
        return this;
    }

    /** A file the game wrote in its game dir. */
    public String read(String path) throws IOException {
        return Files.readString(dir.resolve(path));
    }

    /**
     * Runs the actions (then quit) and returns what the game printed, one line each. An action "until TEXT" is the
     * harness's own: the game keeps running (wait 100) until it has printed TEXT, for at most 30 s.
     */
    public List<String> run(String... actions) throws Exception {
        ProcessBuilder pb = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "net.fabricmc.loader.impl.launch.Knot",
                "--gameDir", dir.toString(), "--username", username);
        pb.environment().put("ALSOFT_DRIVERS", "null");
        pb.redirectOutput(dir.resolve("stdout.txt").toFile()).redirectError(dir.resolve("stderr.txt").toFile());
        Process p = pb.start();
        Path out = dir.resolve("stdout.txt");
        try (Writer in = new java.io.OutputStreamWriter(p.getOutputStream(), StandardCharsets.UTF_8)) {
            for (String a : actions) {
                if (!a.startsWith("until ")) { in.write(a + "\n"); continue; }
                for (long end = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < end
                        && !Files.readString(out).contains(a.substring(6)); Thread.sleep(100)) {
                    in.write("wait 100\n");
                    in.flush();
                }
            }
            in.write("quit\n");
        }
        if (!p.waitFor(120, TimeUnit.SECONDS)) {
            p.destroyForcibly();
            throw new AssertionError("the game did not end within 120 s; see " + dir);
        }
        return Files.readAllLines(dir.resolve("stdout.txt"));
    }
}
