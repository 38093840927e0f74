package cody.bgplus.client.stats;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Dimensions whose loot chests are recorded. Myrkheim ({@code minecraft:resource})
 * resets each Myrk cycle, so its records are grouped by structure and cycle.
 */
@Environment(EnvType.CLIENT)
public enum TrackedDimension {
    MYRK("minecraft:resource", "Myrkheim");

    /** Full dimension id, stored as {@link LootRecord#dimensionId}. */
    public final String id;
    public final String displayName;

    TrackedDimension(String id, String displayName) {
        this.id = id;
        this.displayName = displayName;
    }

    public boolean isMyrk() {
        return this == MYRK;
    }

    /** The tracked dimension with this full id, or null. */
    public static TrackedDimension from(String dimId) {
        for (TrackedDimension d : values()) if (d.id.equals(dimId)) return d;
        return null;
    }
}
