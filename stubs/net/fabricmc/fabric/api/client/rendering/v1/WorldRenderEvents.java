// Stand-in for Fabric API's net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents.
package net.fabricmc.fabric.api.client.rendering.v1;

import net.fabricmc.fabric.api.event.Event;

public final class WorldRenderEvents {
    /** Fired after the world is rendered. */
    public static final Event<End> END = new Event<>(l -> context -> l.forEach(e -> e.onEnd(context)));

    public interface End {
        void onEnd(WorldRenderContext context);
    }
}
