// Stand-in for Minecraft 1.21.3's net.minecraft.registry.DefaultedRegistry (intermediary class_7922):
// ids to entries; unknown ids give the default entry.
package net.minecraft;

import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

public final class class_7922<T> implements Iterable<T> {
    private final Map<class_2960, T> byId = new LinkedHashMap<>();
    private final Map<T, class_2960> ids = new IdentityHashMap<>();
    private final Function<class_2960, T> factory;
    private final class_2960 defaultId;

    class_7922(String defaultId, Function<class_2960, T> factory) {
        this.factory = factory;
        this.defaultId = class_2960.method_60654(defaultId);
    }

    /** The entry of the id, registered now if new. */
    public synchronized T getOrCreate(class_2960 id) {
        // An unknown id is registered on lookup here; Minecraft's registries are frozen and add
        // nothing.
        T t = byId.get(id);
        if (t == null) {
            t = factory.apply(id);
            byId.put(id, t);
            ids.put(t, id);
        }
        return t;
    }

    public synchronized class_2960 method_10221(T t) { return ids.getOrDefault(t, defaultId); }

    public synchronized boolean method_10250(class_2960 id) { return byId.containsKey(id); }

    public synchronized T method_63535(class_2960 id) { return byId.containsKey(id) ? byId.get(id) : getOrCreate(defaultId); }

    @Override public synchronized Iterator<T> iterator() { return new java.util.ArrayList<>(byId.values()).iterator(); }
}
