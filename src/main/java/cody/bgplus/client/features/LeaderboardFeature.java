package cody.bgplus.client.features;

import cody.bgplus.client.CoinTracker;
import cody.bgplus.client.NetGuard;
import cody.bgplus.client.ProfessionTracker;
import cody.bgplus.client.ServerGuard;
import cody.bgplus.client.community.CommunityClient;
import cody.bgplus.client.config.ModConfig;

import java.util.ArrayList;
import java.util.List;

import me.shedaniel.autoconfig.AutoConfig;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.class_2561;
import net.minecraft.class_310;

/**
 * Uploads the player's class level, coin balance, lifetime coins and skill
 * levels to the community server.
 *
 * <p>Triggers:
 * <ul>
 *   <li>{@link #noteClassLevel(int)} / {@link #noteSkillLevel(String, int)},
 *       which schedule a debounced upload ~4s later;
 *   <li>world join (upload ~16s after joining);
 *   <li>a periodic refresh every 5 minutes.
 * </ul>
 * The uploader reads levels from {@link ProfessionTracker} and the current
 * balance from {@link CoinTracker}.
 *
 * <p>While the player has no community token but is pending approval, the
 * server is polled periodically until the registration is approved. Admins
 * get a one-shot chat notice listing players waiting for approval.
 */
@Environment(EnvType.CLIENT)
public class LeaderboardFeature {

    /** Debounce window. Multiple events inside it collapse into one upload. */
    private static final long DEBOUNCE_MS = 4_000L;

    /** Periodic-upload cadence. Forces a fresh upload every 5 min even when
     *  nothing changed. */
    private static final long PERIODIC_MS = 5 * 60_000L;
    /** Initial delay after join before the first upload. */
    private static final long JOIN_DELAY_MS = 16_000L;

    /** Pending-registration poll cadence. Every 2 min while the registration
     *  is waiting on approval, ask the server whether the player has been
     *  approved yet. */
    private static final long APPROVAL_POLL_MS = 120_000L;

    /** Timestamp of the next debounced upload, or 0 when idle. */
    private static volatile long uploadDueMs = 0;
    /** Timestamp of the last upload we sent. Watched by the periodic timer. */
    private static volatile long lastUploadMs = 0;
    /** Last class level reported via {@link #noteClassLevel(int)}. */
    private static volatile int classLevelHint = 0;

    /** Timestamp of the next approval poll, or 0 when not scheduled. */
    private static volatile long approvalPollDueMs = 0;
    /** True while a check is in flight so we don't queue up overlapping polls. */
    private static volatile boolean approvalCheckInFlight = false;

    /** When set (Unix ms), an admin login schedules a one-shot fetch of
     *  pending players so the chat notice can list them. Cleared after the
     *  notice fires. */
    private static volatile long   adminNoticeDueMs = 0;

    public void register() {
        // Delay the first upload until a while after joining.
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> {
            // Forget the cached class level from the previous session.
            classLevelHint = 0;
            long now = System.currentTimeMillis();
            uploadDueMs = now + JOIN_DELAY_MS;
            // Starting the periodic clock at join keeps the 5-minute refresh from firing on the
            // first tick, since now minus 0 would already exceed PERIODIC_MS; the join upload at
            // 16s comes first.
            lastUploadMs = now;
            // The approval poll starts 15s after join and the admin notice 20s after, so both run
            // only once a world has been joined.
            approvalPollDueMs = now + 15_000L;
            adminNoticeDueMs  = now + 20_000L;
        });

        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            if (client.field_1724 == null) return;
            if (!ServerGuard.isAllowed()) return;
            ModConfig cfg = ModConfig.get();
            if (cfg.communityEndpointUrl.isBlank()) return;

            long now = System.currentTimeMillis();

            // Not registered yet? Poll the server for approval.
            if (cfg.communityToken.isBlank()) {
                // A due time of 0 means no join has happened yet, so polling never starts before a
                // world is joined.
                if (cfg.communityPendingApproval && !approvalCheckInFlight
                        && approvalPollDueMs != 0 && now >= approvalPollDueMs
                        && NetGuard.online()) {
                    // Setting the in-flight flag and the next due time before the async call means
                    // ticks during the request won't start a second poll.
                    approvalCheckInFlight = true;
                    approvalPollDueMs = now + APPROVAL_POLL_MS;
                    checkApproval(client, cfg);
                }
                // Without a token, this return also skips the admin notice and every upload.
                return;
            }

            // ── Admin: one-shot chat notice about pending approvals ──
            if (adminNoticeDueMs != 0 && now >= adminNoticeDueMs) {
                // Cleared before the role and network checks, so the notice is tried at most once
                // per join, even when the fetch never runs.
                adminNoticeDueMs = 0;
                if ("admin".equals(cfg.communityRole) && NetGuard.online()) {
                    CommunityClient.adminFetchPending(
                            cfg.communityEndpointUrl, cfg.communityToken, pending -> {
                        if (pending.isEmpty()) return;
                        StringBuilder names = new StringBuilder();
                        for (var p : pending) {
                            if (names.length() > 0) names.append("\u00a77, \u00a7f");
                            names.append(p.username());
                        }
                        // The callback may run off the client thread, so chat output is queued
                        // onto the client thread, and the player is checked again there.
                        client.execute(() -> {
                            if (client.field_1724 != null) {
                                client.field_1724.method_7353(class_2561.method_43470(
                                    "§e[Blockgame+] §f" + pending.size() +
                                    "§e player" + (pending.size() == 1 ? "" : "s") +
                                    " waiting for community approval: §f" + names +
                                    " §7- Stats → Community → Manage Players"), false);
                            }
                        });
                    });
                }
            }

            // Fire the debounced upload if its time has come.
            if (uploadDueMs != 0 && now >= uploadDueMs) {
                uploadDueMs = 0;
                gatherAndUpload(client, cfg);
                lastUploadMs = now;
                // Returning here stops the periodic branch from sending a second upload on the
                // same tick, and lastUploadMs pushes the next periodic refresh 5 minutes out.
                return;
            }

            // Periodic refresh.
            if (now - lastUploadMs >= PERIODIC_MS) {
                lastUploadMs = now;
                gatherAndUpload(client, cfg);
            }
        });
    }

    /** Re-sends the registration request - if the player has been approved,
     *  flip the in-memory + on-disk config out of pending mode and schedule
     *  an upload shortly after. */
    private static void checkApproval(class_310 client, ModConfig cfg) {
        String username = client.method_1548().method_1676();
        CommunityClient.register(
                cfg.communityEndpointUrl, username, result -> {
            client.execute(() -> {
                // Cleared on failure as well as success, or no later poll could ever start.
                approvalCheckInFlight = false;
                if (result.isSuccess()) {
                    cfg.communityToken    = result.token();
                    cfg.communityUsername = username;
                    cfg.communityRole     = result.role();
                    cfg.communityPendingApproval = false;
                    // Saved to disk so the token and role survive a restart without polling again.
                    AutoConfig.getConfigHolder(ModConfig.class).save();
                    if (client.field_1724 != null) {
                        client.field_1724.method_7353(
                            class_2561.method_43470("§a[Blockgame+] You've been approved - connected as §f" + username +
                            "§a! Team map, leaderboards and shared waypoints are now active."), false);
                    }
                    // Upload soon now that the player has a token.
                    uploadDueMs = System.currentTimeMillis() + 5_000L;
                }
                // Otherwise leave pending = true and try again in
                // APPROVAL_POLL_MS.
            });
        });
    }

    private void gatherAndUpload(class_310 mc, ModConfig cfg) {
        if (mc.field_1724 == null) return;

        // Start from the last reported class level; the tracker's class
        // entry below can raise it.
        int classLevel = classLevelHint;

        // Unparseable or placeholder balances count as 0, and Math.max(0, coins) keeps a negative
        // value from lowering lifetime.
        long coins = parseCoins(CoinTracker.balance);
        // Lifetime coins = the higher of what we've recorded so far or the
        // current balance, so it only ratchets up.
        long lifetime = Math.max(cfg.lifetimeCoinsCollected, Math.max(0, coins));
        if (lifetime != cfg.lifetimeCoinsCollected) {
            cfg.lifetimeCoinsCollected = lifetime;
        }
        // The config is saved on every upload, even when lifetime did not change.
        AutoConfig.getConfigHolder(ModConfig.class).save();

        List<CommunityClient.SkillLevel> skills = new ArrayList<>();

        for (ProfessionTracker.Entry e : ProfessionTracker.professions) {
            String name = e.name == null ? "" : e.name.trim();
            if (name.isEmpty()) continue;
            if (e.isClassLevel) {
                // The class entry only feeds classLevel and is never sent as a skill.
                classLevel = Math.max(classLevel, e.level);
                continue;
            }
            // Skills at level 0 or below are left out of the upload.
            if (e.level <= 0) continue;
            skills.add(new CommunityClient.SkillLevel(
                name, e.level, ProfessionFeature.skillKind(name)));
        }

        CommunityClient.submitPlayerStats(
                cfg.communityEndpointUrl, cfg.communityToken, cfg.communityUsername,
                classLevel, coins, lifetime, skills);
    }

    // ── External notifications ──────────────────────────────────────────
    // Each update resets the debounce timer so the upload happens shortly
    // after the last change.

    /**
     * Records a fresh class level. The value is cached locally and written
     * into the class-level entry of {@link ProfessionTracker}, then an
     * upload is scheduled.
     */
    public static void noteClassLevel(int level) {
        // Non-positive levels leave the cached and tracked values alone, but an upload is still
        // scheduled.
        if (level > 0) classLevelHint = level;
        for (ProfessionTracker.Entry e : ProfessionTracker.professions) {
            if (e.isClassLevel) {
                if (level > 0) e.level = level;
                // Only the first class-level entry is updated.
                break;
            }
        }
        scheduleUpload();
    }

    /**
     * Records a fresh skill level into the matching {@link ProfessionTracker}
     * entry (case-insensitive, trimmed name match) and schedules an upload.
     * If no entry exists, one is added.
     */
    public static void noteSkillLevel(String skillName, int level) {
        if (skillName == null || skillName.isBlank()) return;
        String trimmed = skillName.trim();
        for (ProfessionTracker.Entry e : ProfessionTracker.professions) {
            if (e.name != null && e.name.trim().equalsIgnoreCase(trimmed)) {
                // A non-positive level keeps the entry's current level.
                if (level > 0) e.level = level;
                scheduleUpload();
                return;
            }
        }
        // No matching entry - add one under the trimmed name.
        ProfessionTracker.Entry e = new ProfessionTracker.Entry();
        e.name  = trimmed;
        // A new entry is clamped to 0, which gatherAndUpload then skips until a positive level
        // arrives.
        e.level = Math.max(0, level);
        ProfessionTracker.professions.add(e);
        scheduleUpload();
    }

    /** Reset the debounce timer so an upload fires after DEBOUNCE_MS. */
    private static void scheduleUpload() {
        // Each call pushes the deadline out again; the periodic refresh still runs while events
        // keep arriving.
        uploadDueMs = System.currentTimeMillis() + DEBOUNCE_MS;
    }

    private static long parseCoins(String bal) {
        // "---" and null count as a zero balance.
        if (bal == null || bal.equals("---")) return 0;
        try {
            // Commas are stripped and the fraction is truncated toward zero, e.g. "1,234.56"
            // becomes 1234.
            return (long) Double.parseDouble(bal.replace(",", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

}
