// Stand-in for Minecraft 1.21.3's net.minecraft.util.Identifier (intermediary class_2960).
package net.minecraft;

public record class_2960(String namespace, String path) {
    /** "ns:path", or "minecraft:path" without a namespace. */
    public static class_2960 method_60654(String id) {
        int i = id.indexOf(':');
        // This stub does no character check, unlike the game, which throws on an invalid id.
        return i < 0 ? new class_2960("minecraft", id) : new class_2960(id.substring(0, i), id.substring(i + 1));
    }

    public static class_2960 method_60655(String ns, String path) { return new class_2960(ns, path); }

    public String method_12832() { return path; }

    @Override public String toString() { return namespace + ":" + path; }
}
