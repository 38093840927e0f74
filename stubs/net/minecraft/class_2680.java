// Stand-in for Minecraft 1.21.3's net.minecraft.block.BlockState (intermediary class_2680): a block and property values.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public record class_2680(class_2248 block, Map<class_2769<?>, Comparable<?>> values) {
    public class_2248 method_26204() { return block; }

    public boolean method_26215() { return block.air; }

    public class_3610 method_26227() { return block.fluid; }

    public class_3620 method_26205(class_1922 world, class_2338 pos) { return block.mapColor; }

    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T method_11654(class_2769<T> p) {
        Object v = values.get(p);
        if (v == null) throw new IllegalArgumentException("No property " + p.name() + " on " + block.method_9518().getString());
        return (T) v;
    }

    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>, V extends T, S> S method_11657(class_2769<T> p, V value) {
        // Adds a property the block lacks, unlike Minecraft, which throws
        // IllegalArgumentException.
        Map<class_2769<?>, Comparable<?>> m = new HashMap<>(values);
        m.put(p, value);
        return (S) new class_2680(block, Map.copyOf(m));
    }
}
