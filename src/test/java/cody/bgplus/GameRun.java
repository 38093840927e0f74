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
    /**
     * Must match communityUsername in the saved config, or the join guard clears the login.
     */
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

    /** Runs the actions (then quit) and returns what the game printed, one line each. */
    public List<String> run(String... actions) throws Exception {
        return start(actions).stop();
    }

    private Process proc;
    private Writer stdin;

    /** Starts the game and gives it the actions without waiting: send() more, await() a line, stop() to quit. */
    public GameRun start(String... actions) throws Exception {
        // The child runs with the same JDK and class path as this test JVM.
        ProcessBuilder pb = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "net.fabricmc.loader.impl.launch.Knot",
                "--gameDir", dir.toString(), "--username", username);
        // Selects the OpenAL Soft null backend so the child needs no audio device.
        pb.environment().put("ALSOFT_DRIVERS", "null");
        // Output goes to files rather than pipes, so the child never stalls on an unread pipe and
        // await can read while it runs. A later start truncates both files, losing the previous
        // run's output.
        pb.redirectOutput(dir.resolve("stdout.txt").toFile()).redirectError(dir.resolve("stderr.txt").toFile());
        // A second start before stop replaces proc and stdin and leaves the earlier process
        // running.
        proc = pb.start();
        stdin = new java.io.OutputStreamWriter(proc.getOutputStream(), StandardCharsets.UTF_8);
        return send(actions);
    }

    public GameRun send(String... actions) throws IOException {
        // One action per line, and the trailing newline ends the last one. The flush makes the
        // game see the actions now rather than when the buffer fills.
        stdin.write(String.join("\n", actions) + "\n");
        stdin.flush();
        return this;
    }

    /** Sends the actions (default "tick") again every 250 ms until the game has printed this line (30 s at most). */
    public GameRun await(String line, String... actions) throws Exception {
        // The match is against a whole line, exactly. stdout.txt is reread on every poll.
        return await(() -> Files.readAllLines(dir.resolve("stdout.txt")).contains(line), line, actions);
    }

    /** The same until done holds, e.g. until the server stand-in has printed a line. */
    public GameRun await(java.util.concurrent.Callable<Boolean> done, String what, String... actions) throws Exception {
        for (long end = System.currentTimeMillis() + 30_000; !done.call(); ) {
            if (System.currentTimeMillis() > end) {
                // The child is killed so a hung game does not outlive the failing test.
                proc.destroyForcibly();
                throw new AssertionError("no " + what + " in " + dir);
            }
            // The game only advances when actions arrive, so these are resent until the awaited
            // line shows up.
            send(actions.length == 0 ? new String[] {"tick"} : actions);
            Thread.sleep(250);
        }
        return this;
    }

    /** Quits the started game and returns what it printed. */
    public List<String> stop() throws Exception {
        send("quit");
        // Closing stdin after quit also ends the input for a game that reads to end of stream.
        stdin.close();
        if (!proc.waitFor(120, TimeUnit.SECONDS)) {
            proc.destroyForcibly();
            throw new AssertionError("the game did not end within 120 s; see " + dir);
        }
        return Files.readAllLines(dir.resolve("stdout.txt"));
    }
}
