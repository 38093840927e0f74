// Stand-in for Fabric API's net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback.
package net.fabricmc.fabric.api.client.command.v2;

import com.mojang.brigadier.CommandDispatcher;
import net.fabricmc.fabric.api.event.Event;

public interface ClientCommandRegistrationCallback {
    Event<ClientCommandRegistrationCallback> EVENT = new Event<>(l -> (dispatcher, registryAccess) ->
            l.forEach(e -> e.register(dispatcher, registryAccess)));

    /** @param registryAccess Minecraft's CommandRegistryAccess; unused by the mod (the game passes null) */
    void register(CommandDispatcher<FabricClientCommandSource> dispatcher, Object registryAccess);
}
