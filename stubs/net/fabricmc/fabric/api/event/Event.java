// Stand-in for Fabric API's net.fabricmc.fabric.api.event.Event: a list of listeners and one invoker that calls them.
package net.fabricmc.fabric.api.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

public final class Event<T> {
    private final List<T> listeners = new CopyOnWriteArrayList<>();
    private final T invoker;

    /** @param invoker builds the invoker from the live listener list */
    public Event(Function<List<T>, T> invoker) {
        this.invoker = invoker.apply(listeners);
    }

    public void register(T listener) {
        listeners.add(listener);
    }

    /** Calls the registered listeners in registration order; the game stand-in fires events through it. */
    public T invoker() {
        return invoker;
    }
}
