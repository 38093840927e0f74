package cody.bgplus;

import bgplus.server.CommunityServer;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

/**
 * Test harness: the server stand-in (bgplus.server.CommunityServer + its relay) in this JVM on a free loopback port,
 * with admin Admin1 and empty state; close() stops it.
 */
public final class ServerRun implements AutoCloseable {
    public final int port;

    public ServerRun() throws Exception {
        port = CommunityServer.start("0", "--admins", "Admin1");
    }

    /** config/bgplus.json pointing the mod at this server; more = extra fields, e.g. ",\"offlineMode\":true". */
    public String config(String more) {
        return "{\"communityEndpointUrl\":\"http://127.0.0.1:" + port + "/community\",\"mapServerUrl\":\"http://127.0.0.1:"
                + port + "\",\"partyRelayUrl\":\"ws://127.0.0.1:" + (port + 1) + "/party\"" + more + "}";
    }

    /** A line as typed on the server's standard input, e.g. "discord Bob hi". */
    public void line(String line) {
        CommunityServer.command(line);
    }

    /** POSTs a JSON body to the community endpoint and returns the reply. */
    public String post(String json) throws Exception {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/community"))
                .POST(HttpRequest.BodyPublishers.ofString(json)).build(), HttpResponse.BodyHandlers.ofString()).body();
    }

    @Override
    public void close() throws Exception {
        CommunityServer.stop();
    }
}
