// Stand-in for Minecraft 1.21.3's net.minecraft.network.NetworkThreadUtils (intermediary class_2600).
package net.minecraft;

public final class class_2600 {
    /** Off the client thread: hands the packet to the client thread and stops the caller. */
    @SuppressWarnings("unchecked")
    public static <T extends class_2547> void method_11074(class_2596<T> packet, T listener, class_1255 engine) {
        if (engine.method_18854()) return;
        engine.execute(() -> packet.apply(listener));
        throw new IllegalStateException("packet moved to the client thread");
    }
}
