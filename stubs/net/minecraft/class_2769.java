// Stand-in for Minecraft 1.21.3's net.minecraft.state.property.Property (intermediary class_2769).
package net.minecraft;

public abstract class class_2769<T extends Comparable<T>> {
    private final String name;

    protected class_2769(String name) { this.name = name; }

    public String name() { return name; }
}
