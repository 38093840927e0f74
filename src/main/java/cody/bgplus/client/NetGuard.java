package cody.bgplus.client;

import cody.bgplus.client.config.ModConfig;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * The offline-mode switch: when {@link ModConfig#offlineMode} is on the mod
 * makes no external calls and opens no relays. Called from network threads.
 */
@Environment(EnvType.CLIENT)
public final class NetGuard {
    private NetGuard() {}

    public static boolean online() {
        return !ModConfig.get().offlineMode;
    }
}
