package cody.bgplus;

import bgplus.server.CommunityServer;
import com.google.gson.JsonParser;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Test harness: the server stand-in (bgplus.server.CommunityServer + its relay) in this JVM on a free loopback port,
 * with admin Admin1 and empty state; what it prints is kept for printed(); close() stops it.
 */
public final class ServerRun implements AutoCloseable {
    public final int port;
    /**
     * The real System.out is kept, to echo into and to restore in close().
     */
    private final PrintStream out = System.out;
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    /** more = extra options, e.g. "--notes", file. */
    public ServerRun(String... more) throws Exception {
        // System.out is global to the JVM, so printed() also collects the test's own prints from
        // every thread. The true argument makes every println flush at once.
        System.setOut(new PrintStream(new OutputStream() {
            @Override public void write(int b) { out.write(b); printed.write(b); }
        }, true, StandardCharsets.UTF_8));
        // Port "0" lets the server pick a free port. Admin1 is made an approved admin with a
        // token.
        List<String> args = new java.util.ArrayList<>(List.of("0", "--admins", "Admin1"));
        args.addAll(List.of(more));
        // The server's state is static and start() resets it, so only one ServerRun may run at a
        // time in a JVM.
        port = CommunityServer.start(args.toArray(String[]::new));
    }

    /** config/bgplus.json pointing the mod at this server; more = extra fields, e.g. ",\"offlineMode\":true". */
    public String config(String more) {
        // The party relay listens on the HTTP port plus one.
        return "{\"communityEndpointUrl\":\"http://127.0.0.1:" + port + "/community\",\"mapServerUrl\":\"http://127.0.0.1:"
                + port + "\",\"partyRelayUrl\":\"ws://127.0.0.1:" + (port + 1) + "/party\"" + more + "}";
    }

    /** config() for this user, approved by Admin1 (Admin1 is the admin) and logged in. */
    public String user(String name, String more) throws Exception {
        // Approval creates the user if the name is unknown.
        if (!name.equals("Admin1")) post("{\"action\":\"admin_approve\",\"token\":\"" + token("Admin1") + "\",\"username\":\"" + name + "\"}");
        return config(",\"communityToken\":\"" + token(name) + "\",\"communityUsername\":\"" + name + "\",\"communityRole\":\""
                + (name.equals("Admin1") ? "admin" : "player") + "\"" + more);
    }

    /** The token register gives an approved name. */
    public String token(String name) throws Exception {
        // Only for approved names: for a pending name the reply has no token field and this
        // throws.
        return JsonParser.parseString(post("{\"action\":\"register\",\"username\":\"" + name + "\"}")).getAsJsonObject()
                .get("token").getAsString();
    }

    /** A line as typed on the server's standard input, e.g. "discord Bob hi". */
    public void line(String line) {
        // Runs in the caller's thread, so the change is done when this returns.
        CommunityServer.command(line);
    }

    /** What the server printed so far, one line each. */
    public List<String> printed() {
        return printed.toString(StandardCharsets.UTF_8).lines().toList();
    }

    /** Waits (30 s at most) until the server has printed this line. */
    public void await(String line) throws Exception {
        for (long end = System.currentTimeMillis() + 30_000; !printed().contains(line); Thread.sleep(100))
            if (System.currentTimeMillis() > end) throw new AssertionError("no line " + line + " in " + printed());
    }

    /** POSTs a JSON body to the community endpoint and returns the reply. */
    public String post(String json) throws Exception {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/community"))
                .POST(HttpRequest.BodyPublishers.ofString(json)).build(), HttpResponse.BodyHandlers.ofString()).body();
    }

    @Override
    public void close() throws Exception {
        // The server is stopped before System.out is restored, so its last prints are still
        // captured.
        CommunityServer.stop();
        System.setOut(out);
    }
}
