// Stand-in for Fabric API's net.fabricmc.fabric.api.client.screen.v1.ScreenEvents.
package net.fabricmc.fabric.api.client.screen.v1;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Function;
import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;

public final class ScreenEvents {
    private static final Map<class_437, Map<String, Event<?>>> PER_SCREEN = new WeakHashMap<>();

    /** Fired after a screen's init; a screen's own events are reset first, as each init registers them anew. */
    public static final Event<AfterInit> AFTER_INIT = new Event<>(l -> (client, screen, w, h) -> {
        synchronized (PER_SCREEN) {
            PER_SCREEN.remove(screen);
        }
        l.forEach(e -> e.afterInit(client, screen, w, h));
    });

    public static Event<AfterRender> afterRender(class_437 screen) {
        return perScreen(screen, "afterRender", l -> (s, context, mouseX, mouseY, tickDelta) ->
                l.forEach(e -> e.afterRender(s, context, mouseX, mouseY, tickDelta)));
    }

    @SuppressWarnings("unchecked")
    static <T> Event<T> perScreen(class_437 screen, String name, Function<List<T>, T> invoker) {
        synchronized (PER_SCREEN) {
            return (Event<T>) PER_SCREEN.computeIfAbsent(screen, s -> new HashMap<>())
                    .computeIfAbsent(name, n -> new Event<>(invoker));
        }
    }

    public interface AfterInit {
        void afterInit(class_310 client, class_437 screen, int scaledWidth, int scaledHeight);
    }

    public interface AfterRender {
        void afterRender(class_437 screen, class_332 drawContext, int mouseX, int mouseY, float tickDelta);
    }
}
