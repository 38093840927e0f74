package cody.bgplus.client;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * The current party roster, as read from the server's party messages (PartyFeature).
 * Empty = not in a party. Cleared on "You left …'s party." and on disconnect.
 */
@Environment(EnvType.CLIENT)
public final class PartyTracker {

    private PartyTracker() {}

    /** Member names in the server's order (your own name included). */
    public static final List<String> members = new CopyOnWriteArrayList<>();

    /** The party leader's name, or null when not known. */
    public static volatile String leader = null;

    public static void clear() {
        members.clear();
        leader = null;
    }
}
