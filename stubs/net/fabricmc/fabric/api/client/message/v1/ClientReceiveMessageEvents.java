// Stand-in for Fabric API's net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents.
package net.fabricmc.fabric.api.client.message.v1;

import com.mojang.authlib.GameProfile;
import java.time.Instant;
import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_2561;

public final class ClientReceiveMessageEvents {
    /** A player chat message was received and shown. */
    public static final Event<Chat> CHAT = new Event<>(l -> (message, signed, sender, params, time) ->
            l.forEach(e -> e.onReceiveChatMessage(message, signed, sender, params, time)));
    /** A game (system) message was received and shown; overlay = action bar. */
    public static final Event<Game> GAME = new Event<>(l -> (message, overlay) ->
            l.forEach(e -> e.onReceiveGameMessage(message, overlay)));

    public interface Chat {
        /** signedMessage and params (SignedMessage, MessageType.Parameters) are unused by the mod; may be null. */
        void onReceiveChatMessage(class_2561 message, Object signedMessage, GameProfile sender, Object params, Instant receptionTimestamp);
    }

    public interface Game {
        void onReceiveGameMessage(class_2561 message, boolean overlay);
    }
}
