// Stand-in for Minecraft 1.21.3's net.minecraft.component.ComponentType (intermediary class_9331).
package net.minecraft;

public final class class_9331<T> {
    public final String id;

    class_9331(String id) { this.id = id; }

    @Override public String toString() { return id; }
}
