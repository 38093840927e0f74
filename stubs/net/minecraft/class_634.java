// Stand-in for Minecraft 1.21.3's net.minecraft.client.network.ClientPlayNetworkHandler (intermediary class_634):
// the server's packets come in through method_43596 / method_17587 / method_11153, what the client sends is printed.
package net.minecraft;

import java.util.function.BiFunction;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;

public class class_634 implements class_2547 {
    /** Fabric API's ClientSendMessageEvents hook (the game sets it): the chat line to send, or null to send nothing. */
    public static UnaryOperator<String> chatHook = s -> s;
    /** Fabric API's client command hook (the game sets it): true when the command ran on the client (not sent). */
    public static Predicate<String> commandHook = c -> false;
    /** Fabric API's ClientReceiveMessageEvents hook for game messages: the text to show, or null to hide it. */
    public static BiFunction<class_2561, Boolean, class_2561> gameMessageHook = (t, overlay) -> t;

    private final class_310 client;
    private final class_2535 connection = new class_2535();

    public class_634(class_310 client) { this.client = client; }

    public class_2535 method_48296() { return connection; }

    public void method_45729(String message) {
        String s = chatHook.apply(message);
        if (s != null) System.out.println("[sent] " + s);
    }

    public void method_45730(String command) {
        if (!commandHook.test(command)) System.out.println("[sent] /" + command);
    }

    public void method_52787(class_2596<?> packet) { System.out.println("[packet] " + packet); }

    /** A system chat line (to the chat) or overlay line (to the action bar). */
    public void method_43596(class_7439 packet) {
        class_2600.method_11074(packet, this, client);
        class_2561 t = gameMessageHook.apply(packet.comp_763(), packet.comp_906());
        if (t == null) return;
        if (packet.comp_906()) client.field_1705.method_1758(t, false);
        else client.field_1705.addChatMessage(t);
    }

    /** Opens a generic 9xN container screen. */
    public void method_17587(class_3944 packet) {
        class_2600.method_11074(packet, this, client);
        class_746 p = client.field_1724;
        class_3917 type = packet.method_17593();
        class_1707 h = new class_1707(type, packet.method_17592(), p.method_31548(), new class_1277(type.rows * 9), type.rows);
        p.field_7512 = h;
        client.method_1507(new class_476(h, p.method_31548(), packet.method_17594()));
    }

    /** The contents of the player's inventory (sync id 0) or of the open container. */
    public void method_11153(class_2649 packet) {
        class_2600.method_11074(packet, this, client);
        class_746 p = client.field_1724;
        if (packet.method_11440() == 0) p.field_7498.updateSlotStacks(packet.method_11441());
        else if (packet.method_11440() == p.field_7512.field_7763) p.field_7512.updateSlotStacks(packet.method_11441());
    }
}
