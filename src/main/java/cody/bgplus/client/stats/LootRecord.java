package cody.bgplus.client.stats;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * One looted chest as stored in {@code bgplus/loot-stats.json}: when and where
 * it was opened, the structure it belonged to (null until known) and its items.
 */
@Environment(EnvType.CLIENT)
public class LootRecord {
    /** Epoch ms. */
    public long timestamp;
    public String dimensionId;
    public String structureType;
    public int chestX, chestY, chestZ;
    public List<ItemEntry> items = new ArrayList<>();

    /** One stack found in the chest. */
    @Environment(EnvType.CLIENT)
    public static class ItemEntry {
        public String id;
        public String displayName;
        public int count;
    }
}
