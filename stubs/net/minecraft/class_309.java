// Stand-in for Minecraft 1.21.3's net.minecraft.client.Keyboard (intermediary class_309).
package net.minecraft;

public class class_309 {
    public String clipboard = "";

    public void method_1455(String s) {
        // This stub keeps the text in a field, unlike the game, which sets the system clipboard.
        clipboard = s;
        System.out.println("[clipboard] " + s);
    }
}
