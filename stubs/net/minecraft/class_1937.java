// Stand-in for Minecraft 1.21.3's net.minecraft.world.World (intermediary class_1937): a superflat world
// (bedrock at y -64, dirt, grass at -61) plus the blocks set on it, one plains biome, chests as block entities.
package net.minecraft;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Blocks not set here read as a fixed superflat layering, unlike Minecraft, which reads block
 * states from loaded chunks.
 */
public abstract class class_1937 implements class_1920 {
    private static final class_6880<class_1959> PLAINS = class_6880.of(new class_1959(0x3F76E4),
            new class_5321<>(class_2960.method_60654("worldgen/biome"), class_2960.method_60654("plains")));
    private final class_5321<class_1937> key;
    private final Map<class_2338, class_2680> blocks = new HashMap<>();
    private final Map<Long, Integer> columnTop = new HashMap<>();
    private final Map<class_2338, class_2586> blockEntities = new HashMap<>();
    protected final List<class_1297> entities = new ArrayList<>();
    private final class_2802 chunkManager = new class_2802(this);

    protected class_1937(String dimension) {
        key = new class_5321<>(class_2960.method_60654("dimension"), class_2960.method_60654(dimension));
    }

    public class_5321<class_1937> method_27983() { return key; }

    @Override public class_2680 method_8320(class_2338 pos) {
        class_2680 s = blocks.get(pos);
        if (s != null) return s;
        int y = pos.method_10264();
        String id = y == -64 ? "bedrock" : y == -63 || y == -62 ? "dirt" : y == -61 ? "grass_block" : "air";
        return class_7923.block(id).getDefaultState();
    }

    /** Places a block; chests get a chest block entity. */
    public void setBlockState(class_2338 pos, class_2680 state) {
        pos = pos.toImmutable();
        blocks.put(pos, state);
        columnTop.merge(column(pos.method_10263(), pos.method_10260()), pos.method_10264(), Math::max);
        blockEntities.remove(pos);
        if (class_7923.field_41175.method_10221(state.method_26204()).method_12832().endsWith("chest")) {
            blockEntities.put(pos, new class_2595(pos));
        }
    }

    public Collection<class_2586> blockEntities() { return blockEntities.values(); }

    public void addEntity(class_1297 e) { entities.add(e); }

    /**
     * Every position gives plains here, unlike Minecraft, which looks the biome up in chunk data.
     */
    public class_6880<class_1959> method_23753(class_2338 pos) { return PLAINS; }

    public int method_31607() { return -64; }

    /**
     * The heightmap type is ignored here, unlike Minecraft, where it picks which blocks count.
     */
    public int method_8624(class_2902.class_2903 type, int x, int z) {
        class_2338.class_2339 p = new class_2338.class_2339();
        for (int y = Math.max(-61, columnTop.getOrDefault(column(x, z), -64)); y >= -64; y--) {
            if (!method_8320(p.method_10103(x, y, z)).method_26215()) return y + 1;
        }
        return -64;
    }

    public class_2802 method_2935() { return chunkManager; }

    public class_2818 method_8497(int cx, int cz) { return new class_2818(this, cx, cz); }

    /** The chunk, or null when it is not loaded and create is false. */
    public class_2791 method_8402(int cx, int cz, class_2806 status, boolean create) {
        return create || isChunkLoaded(cx, cz) ? new class_2818(this, cx, cz) : null;
    }

    public abstract boolean isChunkLoaded(int cx, int cz);

    private static long column(int x, int z) { return ((long) x << 32) ^ (z & 0xFFFFFFFFL); }
}
