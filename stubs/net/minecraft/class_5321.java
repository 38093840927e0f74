// Stand-in for Minecraft 1.21.3's net.minecraft.registry.RegistryKey (intermediary class_5321).
package net.minecraft;

public record class_5321<T>(class_2960 registry, class_2960 value) {
    public class_2960 method_29177() { return value; }
}
