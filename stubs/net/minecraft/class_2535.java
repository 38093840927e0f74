// Stand-in for Minecraft 1.21.3's net.minecraft.network.ClientConnection (intermediary class_2535).
package net.minecraft;

public class class_2535 {
    private volatile boolean open = true;

    /** Closes the connection; the game notices on its next tick and leaves the server. */
    public void method_10747(class_2561 reason) {
        if (!open) return;
        open = false;
        System.out.println("[disconnected] " + reason.getString());
    }

    public boolean isOpen() { return open; }
}
