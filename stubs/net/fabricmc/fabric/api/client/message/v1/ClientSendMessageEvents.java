// Stand-in for Fabric API's net.fabricmc.fabric.api.client.message.v1.ClientSendMessageEvents.
package net.fabricmc.fabric.api.client.message.v1;

import net.fabricmc.fabric.api.event.Event;

public final class ClientSendMessageEvents {
    /** May block an outgoing chat message: the first listener returning false stops it. Runs before MODIFY_CHAT. */
    public static final Event<AllowChat> ALLOW_CHAT = new Event<>(l -> message -> {
        for (AllowChat e : l) if (!e.allowSendChatMessage(message)) return false;
        return true;
    });
    /** Rewrites an outgoing chat message; each listener gets the previous one's result. */
    public static final Event<ModifyChat> MODIFY_CHAT = new Event<>(l -> message -> {
        for (ModifyChat e : l) message = e.modifySendChatMessage(message);
        return message;
    });

    public interface AllowChat {
        boolean allowSendChatMessage(String message);
    }

    public interface ModifyChat {
        String modifySendChatMessage(String message);
    }
}
