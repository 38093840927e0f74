// Stand-in for Minecraft 1.21.3's net.minecraft.client.network.ClientPlayerInteractionManager (intermediary class_636).
package net.minecraft;

public class class_636 {
    private final class_634 network;

    public class_636(class_634 network) { this.network = network; }

    public void method_2906(int syncId, int slot, int button, class_1713 action, class_1657 player) {
        network.method_52787(new class_2813(syncId, slot, button, action));
    }

    /** Uses the held item (right click in the air). */
    public class_1269 method_2919(class_1657 player, class_1268 hand) {
        network.method_52787(new class_2596<>() {
            @Override public String toString() { return "use_item " + (hand == class_1268.field_5808 ? "main_hand" : "off_hand"); }
        });
        return class_1269.PASS;
    }
}
