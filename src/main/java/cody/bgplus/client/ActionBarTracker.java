package cody.bgplus.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;

/**
 * The latest action-bar (overlay) message, as the styled component (its
 * siblings are the server's segments) and as plain text. Written by
 * {@code ActionBarMixin} whenever the game shows an overlay message.
 */
@Environment(EnvType.CLIENT)
public final class ActionBarTracker {
    public static volatile class_2561 lastComponent = null;
    public static volatile String lastText = "";

    private ActionBarTracker() {}
}
