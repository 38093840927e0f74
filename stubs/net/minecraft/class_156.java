// Stand-in for Minecraft 1.21.3's net.minecraft.util.Util (intermediary class_156).
package net.minecraft;

import java.net.URI;

public final class class_156 {
    public static class_158 method_668() { return class_158.LINUX; }

    /** Util.OperatingSystem: open prints the address the browser would show. */
    public enum class_158 {
        LINUX;

        public void method_673(URI uri) { System.out.println("[browser] " + uri); }
    }
}
