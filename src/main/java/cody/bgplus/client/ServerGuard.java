package cody.bgplus.client;

import cody.bgplus.client.config.ModConfig;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.minecraft.class_642;

/**
 * Tells whether the player is on the server this mod is for. Every feature
 * that reacts to the server checks it, so it is called per frame, per tick
 * and per rendered block: it only reads two strings.
 *
 * A blank {@link ModConfig#serverFilter} means the Blockgame server.
 */
@Environment(EnvType.CLIENT)
public final class ServerGuard {
    public static final String BLOCKGAME_HOST = "blockgame.info";

    private ServerGuard() {}

    public static boolean isAllowed() {
        class_642 entry = class_310.method_1551().method_1558();
        if (entry == null || entry.field_3761 == null) return false;
        String filter = ModConfig.get().serverFilter;
        filter = filter == null || filter.isBlank() ? BLOCKGAME_HOST : filter.trim();
        return entry.field_3761.toLowerCase(java.util.Locale.ROOT).contains(filter.toLowerCase(java.util.Locale.ROOT));
    }
}
