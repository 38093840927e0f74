package cody.bgplus.client.features;

import cody.bgplus.client.NetGuard;
import cody.bgplus.client.ServerGuard;
import cody.bgplus.client.community.CommunityClient;
import cody.bgplus.client.config.ModConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import me.shedaniel.autoconfig.AutoConfig;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.class_2561;
import net.minecraft.class_310;

/**
 * Server bulletin board. Players can read the board any time via
 * {@code /bgplus board}. On join the client quietly fetches the board and
 * shows ONLY messages newer than the last id it has seen, then remembers the
 * newest one - so you're told about what's happened since you last played, then
 * silence until something new lands.
 */
@Environment(EnvType.CLIENT)
public final class BulletinFeature {

    /** When non-zero, the time (ms) at which the one-time post-join fetch is due. */
    private static volatile long joinFetchDueMs = 0L;

    /**
     * Each join resets the deadline to 22 s later, so a quick reconnect pushes the fetch out
     * rather than queueing a second one.
     */
    public void register() {
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) ->
                joinFetchDueMs = System.currentTimeMillis() + 22_000L);
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            if (client.field_1724 == null || !ServerGuard.isAllowed()) return;
            // 0 means no fetch is pending. While no player is present or the server is not
            // allowed, the deadline stays set and is retried on later ticks.
            if (joinFetchDueMs == 0 || System.currentTimeMillis() < joinFetchDueMs) return;
            // Cleared before the config and network checks, so a disabled board or a missing token
            // uses up this join's fetch instead of retrying every tick.
            joinFetchDueMs = 0L;
            ModConfig cfg = ModConfig.get();
            if (!cfg.bulletinBoardEnabled) return;
            if (cfg.communityEndpointUrl.isBlank() || cfg.communityToken.isBlank()) return;
            if (!NetGuard.online()) return;
            CommunityClient.fetchBulletins(cfg.communityEndpointUrl,
                    cfg.communityToken,
                    list -> client.execute(() -> showNewOnJoin(client, list)));
        });
    }

    private static void showNewOnJoin(class_310 client,
                                      List<CommunityClient.Bulletin> list) {
        if (client.field_1724 == null || list.isEmpty()) return;
        ModConfig cfg = ModConfig.get();
        // Starting from the stored id means the saved value never goes down.
        int maxId = cfg.lastSeenBulletinId;
        List<CommunityClient.Bulletin> fresh = new ArrayList<>();
        for (var b : list) {
            // Each entry is compared with the stored id, not the running max, so fetch order does
            // not matter. Example: last seen 5 and ids 9, 7, 6 give three fresh entries shown as
            // 6, 7, 9, and the saved id becomes 9.
            if (b.id() > cfg.lastSeenBulletinId) {
                fresh.add(b);
                if (b.id() > maxId) maxId = b.id();
            }
        }
        if (fresh.isEmpty()) return;               // nothing new -> stay silent
        // Show the new entries in reverse of the fetched order.
        Collections.reverse(fresh);
        client.field_1724.method_7353(class_2561.method_43470("§6§l=== Server Board ==="), false);
        for (var b : fresh) {
            client.field_1724.method_7353(class_2561.method_43470("§6• §f" + b.message() + " §7- " + b.author()), false);
        }
        client.field_1724.method_7353(class_2561.method_43470("§8(/bgplus board to see all)"), false);
        // Saved only after new entries were shown; an empty or all-old board leaves the saved id
        // unchanged.
        cfg.lastSeenBulletinId = maxId;
        AutoConfig.getConfigHolder(ModConfig.class).save();
    }

    /** {@code /bgplus board} - fetch and list every live bulletin (admins also see ids to delete). */
    public static void showBoard(class_310 client) {
        ModConfig cfg = ModConfig.get();
        if (cfg.communityEndpointUrl.isBlank() || cfg.communityToken.isBlank()) {
            tell(client, "§e[Blockgame+] Connect to the community first (Settings -> Community).");
            return;
        }
        CommunityClient.fetchBulletins(cfg.communityEndpointUrl,
                cfg.communityToken, list -> client.execute(() -> {
                    if (list.isEmpty()) { tell(client, "§7[Blockgame+] The board is empty right now."); return; }
                    tell(client, "§6§l=== Server Board ===");
                    // Case-insensitive role check; it only adds ids and the admin help line to the
                    // output.
                    boolean admin = "admin".equalsIgnoreCase(cfg.communityRole);
                    for (var b : list) {
                        tell(client, "§6• §f" + b.message() + " §7- " + b.author()
                                + (admin ? " §8#" + b.id() : ""));
                    }
                    if (admin) tell(client, "§8Post: /bgplus broadcast <msg>  ·  Remove: /bgplus broadcast delete <#>");
                }));
        // Clamp the last-seen id to be non-negative.
        cfg.lastSeenBulletinId = Math.max(cfg.lastSeenBulletinId, 0);
    }

    /**
     * Does nothing when field_1724 is null, so late network callbacks after leaving are harmless.
     */
    private static void tell(class_310 client, String msg) {
        if (client.field_1724 != null) client.field_1724.method_7353(class_2561.method_43470(msg), false);
    }
}
