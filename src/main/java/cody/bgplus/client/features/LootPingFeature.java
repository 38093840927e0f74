package cody.bgplus.client.features;

import cody.bgplus.BlockgamePlus;
import cody.bgplus.client.ServerGuard;
import cody.bgplus.client.config.ModConfig;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;

import me.shedaniel.autoconfig.AutoConfig;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.class_1109;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3414;
import net.minecraft.class_437;
import net.minecraft.class_7923;

/**
 * Plays a sound when a watched item appears in a loot chest screen.
 *
 * <p>A screen counts as a loot chest when its title contains the configured
 * {@code lootChestName}. Its container slots are checked against the
 * watched-items list, at most one ping per screen open.
 *
 * <p>Sound sources:
 * <ul>
 *   <li>VANILLA - plays any registered sound by ID.</li>
 *   <li>CUSTOM - plays an audio file from the {@code loot-pings/} sound
 *       folder.</li>
 * </ul>
 */
@Environment(EnvType.CLIENT)
public class LootPingFeature {

    /** Tracks the last screen instance we acted on (identity reference). */
    private class_437 lastScreen = null;

    /** True while the open screen's title contains the loot chest name. */
    private boolean inBootySession = false;
    /** True after the watched-items check has already run this session. */
    private boolean pingedThisSession = false;

    public void register() {
        // Ensure loot-pings folder exists on startup
        Path folder = CustomSoundPlayer.soundDir("loot-pings");
        // A failure is only logged; the tick listener is still registered.
        try { Files.createDirectories(folder); }
        catch (IOException e) {
            BlockgamePlus.LOGGER.warn("[Blockgame+] Could not create loot-pings folder: {}", e.getMessage());
        }

        ClientTickEvents.END_CLIENT_TICK.register(this::onTick);
    }

    private void onTick(class_310 client) {
        if (client.field_1724 == null) return;
        var config = ModConfig.get();
        if (!config.lootPingEnabled) return;
        if (!ServerGuard.isAllowed()) return;

        // Detect screen transitions.
        if (client.field_1755 != lastScreen) {
            lastScreen = client.field_1755;
            pingedThisSession = false;

            inBootySession = false;
            if (client.field_1755 != null) {
                String title = client.field_1755.method_25440().getString();

                if (title.contains(config.lootChestName)) {
                    inBootySession = true;
                }
            }
        }

        // Once per screen: scan the loot-chest inventory for watched items.
        if (!inBootySession || pingedThisSession)              return;
        // Wait until the container's own menu is open, not the player inventory.
        if (client.field_1724.field_7512 == client.field_1724.field_7498) return;

        // Nothing to look for without a watched-items list.
        if (config.watchedItems == null || config.watchedItems.isEmpty()) {
            // Marked as checked so the rest of this screen session skips the scan.
            pingedThisSession = true;
            return;
        }

        // Iterate only the chest's own slots, excluding the 36 player
        // inventory slots at the end of the menu.
        var handler    = client.field_1724.field_7512;
        // Example: a 27-slot chest has 63 slots, and 63 - 36 = 27; Math.max keeps menus smaller
        // than 36 slots from going negative.
        int chestSlots = Math.max(0, handler.field_7761.size() - 36);
        boolean hasAnyItem = false;
        for (int i = 0; i < chestSlots; i++) {
            class_1799 stack = handler.field_7761.get(i).method_7677();
            if (stack.method_7960()) continue;
            hasAnyItem = true;
            String itemId = itemKey(stack);
            // The match is exact on ID plus display name, so a renamed stack of the same item does
            // not match.
            if (config.watchedItems.contains(itemId)) {
                playPing(client, config);
                pingedThisSession = true;
                // One ping per screen session: later watched items in the same chest are not
                // checked.
                return;
            }
        }
        // Only mark checked when items actually appeared. If the chest
        // was empty at this moment, the next tick will try again.
        if (hasAnyItem) pingedThisSession = true;
    }

    /** Key for a stack in the watched-items list: item ID plus display name. */
    private static String itemKey(class_1799 stack) {
        String id   = class_7923.field_41178.method_10221(stack.method_7909()).toString();
        String name = stack.method_7964().getString();
        // Example key: "minecraft:diamond|Diamond".
        return id + "|" + name;
    }

    /** Adds the item in the player's main hand to the watched-items list. */
    public static void addItemInHand(class_310 client) {
        if (client.field_1724 == null) return;
        class_1799 held = client.field_1724.method_6047();
        if (held.method_7960()) {
            client.field_1724.method_7353(class_2561.method_43470(
                "§c[Blockgame+] Hold an item to add it to the loot ping list."), false);
            return;
        }
        var config = ModConfig.get();
        if (config.watchedItems == null) config.watchedItems = new ArrayList<>();
        String key         = itemKey(held);
        String displayName = held.method_7964().getString();
        // Keys already in the list are reported and not added twice.
        if (config.watchedItems.contains(key)) {
            client.field_1724.method_7353(class_2561.method_43470(
                "§e[Blockgame+] " + displayName + " is already being tracked."), false);
        } else {
            config.watchedItems.add(key);
            AutoConfig.getConfigHolder(ModConfig.class).save();
            client.field_1724.method_7353(class_2561.method_43470(
                "§a[Blockgame+] Now pinging for: " + displayName), false);
        }
    }

    private void playPing(class_310 client, ModConfig config) {
        // The 0-100 setting becomes a 0.0-1.0 factor, e.g. 75 becomes 0.75.
        float volume = config.lootPingVolume / 100.0f;
        if (config.lootPingSoundSource == ModConfig.SoundSource.VANILLA) {
            playVanillaSound(client, config.lootPingVanillaSoundId, volume);
        } else {
            playCustomSound(config.lootPingCustomSoundFile, volume);
        }
    }

    private void playVanillaSound(class_310 client, String soundId, float volume) {
        try {
            class_2960 identifier = class_2960.method_60654(soundId);
            class_3414 event = class_3414.method_47908(identifier);
            // Pitch 1.0, configured volume
            client.method_1483().method_4873(
                class_1109.method_4757(event, 1.0f, volume));
        } catch (Exception e) {
            BlockgamePlus.LOGGER.warn("[Blockgame+] Invalid loot ping sound ID '{}': {}", soundId, e.getMessage());
        }
    }

    private void playCustomSound(String filename, float volume) {
        Path soundsFolder = CustomSoundPlayer.soundDir("loot-pings");
        CustomSoundPlayer.play(soundsFolder, filename, volume);
    }
}
