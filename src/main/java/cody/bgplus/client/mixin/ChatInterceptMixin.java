/*
 * Inspects every system chat packet before the client handles it and tests its plain text against
 * a fixed sequence of patterns: coins, cooldowns, deaths, fishing, supply drops, party changes,
 * quest coins, bank deposits, level-ups and talents. The first matching branch usually records the
 * data and returns, so later checks never see that message. The cooldown branch can fall through,
 * and the death branch always does. Most results reach feature classes through the client's
 * executor, and a branch cancels the packet, keeping the line out of chat, only when its
 * suppression setting asks for it.
 */
package cody.bgplus.client.mixin;

import cody.bgplus.client.ContainerGuard;
import cody.bgplus.client.CooldownTracker;
import cody.bgplus.client.PartyTracker;
import cody.bgplus.client.ProfileTracker;
import cody.bgplus.client.ServerGuard;
import cody.bgplus.client.community.CommunityClient;
import cody.bgplus.client.config.ModConfig;
import cody.bgplus.client.features.CoinHudFeature;
import cody.bgplus.client.features.DeathWaypointFeature;
import cody.bgplus.client.features.LeaderboardFeature;
import cody.bgplus.client.features.PartyFeature;
import cody.bgplus.client.features.SpellCyclerFeature;
import cody.bgplus.client.stats.FishingTracker;
import cody.bgplus.client.stats.SupplyDropTracker;
import cody.bgplus.client.talents.TalentsFeature;
import cody.bgplus.client.tutorial.TutorialEngine;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1799;
import net.minecraft.class_2799;
import net.minecraft.class_310;
import net.minecraft.class_634;
import net.minecraft.class_7439;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Parses system chat for coins, cooldowns, deaths (with auto-respawn), fishing,
 * supply drops, party changes, level-ups and talents.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_634.class)
public class ChatInterceptMixin {

    // Matches: "[CD]  4.8s  Cooldown Remaining"
    private static final Pattern CD_PATTERN =
            Pattern.compile("\\[CD\\]\\s+([\\d.]+)s\\s+Cooldown Remaining");

    /**
     * Tested with contains, so the marker can appear anywhere in the message.
     */
    private static final String DEATH_MARKER = "[Grim Reaper]";

    /**
     * For "You caught a Cod. It's HUGE! 42.5 cm / 16.7 inches", group 1 is "Cod", group 2 is
     * "HUGE" and group 3 is "42.5". Group 2 is null when the qualifier sentence is absent, and the
     * inches figure is matched but not captured.
     */
    private static final Pattern FISH_CAUGHT_SIZED = Pattern.compile(
        "You caught a ([^.]+)\\. (?:It's (HUGE|tiny)! )?([\\d.]+) cm / [\\d.]+ inches"
    );
    /** Sizeless variant: "You caught a Apex Angler Guppy." */
    private static final Pattern FISH_CAUGHT_NO_SIZE = Pattern.compile(
        "You caught a ([^.]+)\\.$"
    );
    /**
     * For "You reeled in some Seaweed.", group 1 is "Seaweed". Names containing a period cannot
     * match because of the [^.]+ class.
     */
    private static final Pattern FISH_REELED_IN = Pattern.compile(
        "You reeled in some ([^.]+)\\."
    );

    /**
     * Anchored at both ends, so only a whole message starting with "Discovery! " matches.
     */
    private static final Pattern FISH_DISCOVERY = Pattern.compile(
        "^Discovery! (.+)$"
    );

    /**
     * X and Z may be negative but Y must not be. For example, "A supply drop has landed in
     * Myrkheim at -120 64 300." yields the coordinates (-120, 64, 300).
     */
    private static final Pattern SUPPLY_LANDED = Pattern.compile(
        "A supply drop has landed in Myrkheim at (-?\\d+) (\\d+) (-?\\d+)\\."
    );

    /**
     * Group 1 is the opener's name; groups 2 to 4 are the coordinates, with the same sign rules as
     * the landing pattern.
     */
    private static final Pattern SUPPLY_COLLECTED = Pattern.compile(
        "([A-Za-z0-9_]+) opened the supply drop at (-?\\d+) (\\d+) (-?\\d+)!"
    );

    /**
     * The reluctant .+? lets any party leader name match up to the first "'s party."
     */
    private static final Pattern PARTY_SELF_JOIN = Pattern.compile(
        "You successfully joined .+?'s party\\."
    );
    private static final Pattern PARTY_SELF_LEFT = Pattern.compile(
        "You left .+?'s party\\."
    );
    private static final Pattern PARTY_OTHER_JOIN = Pattern.compile(
        "[A-Za-z0-9_]+ joined your party!"
    );
    private static final Pattern PARTY_OTHER_LEFT = Pattern.compile(
        "[A-Za-z0-9_]+ has left the party\\."
    );

    /** "... you reached level 3!" — class-level broadcast. */
    private static final Pattern CLASS_LEVELUP =
        Pattern.compile("you reached level (\\d+)!");

    /**
     * "You are now level N in SkillName!" — skill-level broadcast. Grabs
     * everything after "in " up to the "!".
     */
    private static final Pattern SKILL_LEVELUP =
        Pattern.compile("You are now level (\\d+) in (.+?)!");

    /**
     * Runs at the head of system chat handling, before the message is displayed, so cancelling
     * here hides it.
     */
    @Inject(method = "method_43596", at = @At("HEAD"), cancellable = true)
    private void onHandleSystemChat(class_7439 packet, CallbackInfo ci) {
        // Only handle on the client thread
        if (!class_310.method_1551().method_18854()) return;
        if (packet.comp_906()) return; // overlay (action bar)
        if (!ServerGuard.isAllowed()) return;
        String text = packet.comp_763().getString();

        // Coin/balance messages
        Matcher coinM = CoinHudFeature.COIN_PATTERN.matcher(text);
        if (coinM.find()) {
            int coins = Integer.parseInt(coinM.group(1));
            // The parsed count is captured before the lambda is built, so the feature receives a
            // plain int.
            class_310.method_1551().execute(() -> CoinHudFeature.onCoinFound(coins));
            // The return happens whether or not the message is hidden, so a coin line is never
            // parsed by any later branch.
            if (ModConfig.get().coinCounterEnabled) ci.cancel();
            return;
        }
        Matcher balM = CoinHudFeature.BALANCE_PATTERN.matcher(text);
        if (balM.find()) {
            String raw = balM.group(1);
            class_310.method_1551().execute(() -> CoinHudFeature.onBalanceReceived(raw));
            if (ModConfig.get().coinCounterEnabled) ci.cancel();
            return;
        }

        // Cooldown capture from chat: "[CD]  4.8s  Cooldown Remaining"
        // We map to the most-recently-cast item, else the held item.
        Matcher cdM = CD_PATTERN.matcher(text);
        if (cdM.find()) {
            // For "[CD]  4.8s  Cooldown Remaining", group 1 is "4.8" and the parsed value is 4.8f.
            float secs = Float.parseFloat(cdM.group(1));
            class_310 mc = class_310.method_1551();
            mc.execute(() -> {
                class_1799 held = SpellCyclerFeature.recentCastItem();
                // With no recent cast, the fallback is a copy of the player's stack. When no
                // player exists, the class_1799.field_8037 constant is used, so
                // CooldownTracker.set never receives null.
                if (held == null) {
                    held = mc.field_1724 != null
                            ? mc.field_1724.method_6047().method_7972()
                            : class_1799.field_8037;
                }
                CooldownTracker.set(held, secs);
            });
            if (ModConfig.get().cooldownSuppressChat) {
                ci.cancel();
                return;
            }
            // Otherwise fall through — non-cooldown logic below is still checked
        }

        // Death detection
        if (text.contains(DEATH_MARKER)) {
            ModConfig config = ModConfig.get();
            DeathWaypointFeature.onDeath();
            if (config.deathAutoRespawn) {
                class_310 mc = class_310.method_1551();
                // The waits run on a separate daemon thread so the client thread is never blocked,
                // and the daemon flag keeps the thread from holding the JVM open at exit.
                Thread t = new Thread(() -> {
                    try {
                        Thread.sleep(2000);
                        mc.execute(() -> {
                            // The player can be gone after the two-second wait, for example after
                            // a disconnect, so each scheduled step re-checks for it.
                            if (mc.field_1724 == null) return;
                            mc.field_1724.field_3944.method_52787(new class_2799(
                                class_2799.class_2800.field_12774));
                        });
                        // Refetch coins + profile after respawn settles
                        Thread.sleep(2000);
                        mc.execute(() -> {
                            if (mc.field_1724 == null) return;
                            // The config is read again at run time, so a setting changed during
                            // the four-second wait still takes effect.
                            ModConfig cfg = ModConfig.get();
                            if (cfg.coinCounterEnabled) {
                                CoinHudFeature.requestBalance();
                            }
                            if (cfg.profileBuffEnabled
                                    && ContainerGuard.canSendBackgroundCommand()) {
                                // Both tracker fields are set before the command is sent, so they
                                // are already in place when the server's reply arrives.
                                ProfileTracker.lastAutoProfileTime = System.currentTimeMillis();
                                ProfileTracker.pendingAutoClose    = true;
                                mc.field_1724.field_3944.method_45730("profile");
                            }
                        });
                    } catch (InterruptedException ignored) {}
                }, "bgplus-death-refresh");
                t.setDaemon(true);
                t.start();
            }
        }

        // Fishing catch detection — try sized, sizeless, then reeled-in
        ModConfig fishCfg = ModConfig.get();
        Matcher sizedM = FISH_CAUGHT_SIZED.matcher(text);
        if (sizedM.find()) {
            String name      = sizedM.group(1).trim();
            String qualifier = sizedM.group(2); // "HUGE", "tiny", or null
            double sizeCm    = Double.parseDouble(sizedM.group(3));
            FishingTracker.get().recordCatch(name, sizeCm, qualifier);
            uploadFishCatch(fishCfg, name, sizeCm, qualifier);
            if (fishCfg.fishingChatSuppressEnabled) ci.cancel();
            return;
        }
        Matcher noSizeM = FISH_CAUGHT_NO_SIZE.matcher(text);
        if (noSizeM.find()) {
            String name = noSizeM.group(1).trim();
            // Sizeless catches are recorded and uploaded with 0.0 cm and no qualifier.
            FishingTracker.get().recordCatch(name, 0.0);
            uploadFishCatch(fishCfg, name, 0.0, null);
            if (fishCfg.fishingChatSuppressEnabled) ci.cancel();
            return;
        }
        Matcher reeledM = FISH_REELED_IN.matcher(text);
        if (reeledM.find()) {
            String name = reeledM.group(1).trim();
            FishingTracker.get().recordCatch(name, 0.0);
            uploadFishCatch(fishCfg, name, 0.0, null);
            if (fishCfg.fishingChatSuppressEnabled) ci.cancel();
            return;
        }

        // Personal-best follow-up messages for the last catch
        if (text.equals("You've never seen it this big before!")) {
            FishingTracker.get().flagLastCatchBigPb();
            if (fishCfg.fishingChatSuppressBigPb) ci.cancel();
            return;
        }
        if (text.equals("You've never seen it this small before!")) {
            FishingTracker.get().flagLastCatchSmallPb();
            if (fishCfg.fishingChatSuppressSmallPb) ci.cancel();
            return;
        }

        // Discovery broadcast & compendium recording
        Matcher discoveryM = FISH_DISCOVERY.matcher(text);
        if (discoveryM.find()) {
            FishingTracker.get().flagLastCatchDiscovery();
            if (fishCfg.fishingChatSuppressDiscovery) ci.cancel();
            return;
        }
        // The compendium line records nothing; it is only hidden, and it shares the discovery
        // suppression setting.
        if (text.equals("You recorded its info into your fishing compendium.")) {
            if (fishCfg.fishingChatSuppressDiscovery) ci.cancel();
            return;
        }

        // Supply drop landed / collected
        ModConfig supplyCfg = ModConfig.get();
        // With the tracker off, supply messages are not consumed and continue to the later checks.
        if (supplyCfg.supplyDropTrackerEnabled) {
            Matcher landedM = SUPPLY_LANDED.matcher(text);
            if (landedM.find()) {
                int x = Integer.parseInt(landedM.group(1));
                int y = Integer.parseInt(landedM.group(2));
                int z = Integer.parseInt(landedM.group(3));
                class_310.method_1551().execute(() ->
                        SupplyDropTracker.get().recordLanding(x, y, z, ModConfig.get()));
                return;
            }
            Matcher collectedM = SUPPLY_COLLECTED.matcher(text);
            if (collectedM.find()) {
                String player = collectedM.group(1);
                int px = Integer.parseInt(collectedM.group(2));
                int py = Integer.parseInt(collectedM.group(3));
                int pz = Integer.parseInt(collectedM.group(4));
                class_310.method_1551().execute(() ->
                        SupplyDropTracker.get().recordCollection(player, px, py, pz, ModConfig.get()));
                return;
            }
        }

        // Party join/leave chat broadcasts keep the party HUD up to date.
        if (ModConfig.get().partyHudEnabled) {
            // Leaving a party clears the tracked party at once, while joins and other members
            // leaving trigger a refresh request instead.
            if (PARTY_SELF_LEFT.matcher(text).find()) {
                class_310.method_1551().execute(PartyTracker::clear);
                return;
            }
            if (PARTY_SELF_JOIN.matcher(text).find()
                    || PARTY_OTHER_JOIN.matcher(text).find()
                    || PARTY_OTHER_LEFT.matcher(text).find()) {
                // Called directly rather than through the executor, unlike most other handlers
                // here.
                PartyFeature.requestRefresh();
                return;
            }
        }

        // Quest reward coins (commas in number)
        Matcher questCoinM = CoinHudFeature.QUEST_COIN_PATTERN.matcher(text);
        if (questCoinM.find()) {
            // Commas are stripped before parsing, so "1,250" becomes 1250. A zero amount is
            // ignored, but the message is still consumed.
            int coins = Integer.parseInt(questCoinM.group(1).replace(",", ""));
            if (coins > 0) {
                class_310.method_1551().execute(() -> CoinHudFeature.onCoinFound(coins));
            }
            return;
        }

        // Own bank deposit — re-request balance (total changes on deposit)
        Matcher depositM = CoinHudFeature.BANK_DEPOSIT_PATTERN.matcher(text);
        if (depositM.find()) {
            String who = depositM.group(1);
            class_310 mc = class_310.method_1551();
            mc.execute(() -> {
                // Only the local player's own deposits trigger a balance request; deposits by
                // others are consumed without effect.
                if (mc.field_1724 != null && who.equals(mc.field_1724.method_7334().getName())) {
                    CoinHudFeature.requestBalance();
                }
            });
            return;
        }

        // Skill / class level-up notifications for the leaderboard.
        Matcher skillUp = SKILL_LEVELUP.matcher(text);
        // For "You are now level 12 in Fishing!", the level is 12 and the name is "Fishing". The
        // reluctant group stops at the first "!".
        if (skillUp.find()) {
            int level = Integer.parseInt(skillUp.group(1));
            String name = skillUp.group(2).trim();
            class_310.method_1551().execute(() -> LeaderboardFeature.noteSkillLevel(name, level));
            return;
        }
        Matcher classUp = CLASS_LEVELUP.matcher(text);
        // Matching is case-sensitive on a lowercase "you", so it finds the phrase in the middle of
        // a longer broadcast.
        if (classUp.find()) {
            int level = Integer.parseInt(classUp.group(1));
            class_310.method_1551().execute(() -> LeaderboardFeature.noteClassLevel(level));
            return;
        }

        // TalentsFeature decides whether to hide the line. TutorialEngine only sees messages that
        // no earlier branch returned on and that talents did not claim.
        if (TalentsFeature.onChat(text)) {
            ci.cancel();
            return;
        }
        TutorialEngine.onSystemChat(text);
    }

    /**
     * Skips the upload when either the endpoint or the token is blank. Otherwise it sends the
     * catch stamped with the current time in milliseconds and a constant false final argument.
     */
    private static void uploadFishCatch(ModConfig cfg, String itemName, double sizeCm, String qualifier) {
        if (cfg.communityEndpointUrl.isBlank() || cfg.communityToken.isBlank()) return;
        CommunityClient.submitFishingCatch(
            cfg.communityEndpointUrl,
            cfg.communityToken,
            cfg.communityUsername,
            System.currentTimeMillis(),
            itemName,
            sizeCm,
            qualifier,
            false
        );
    }
}
