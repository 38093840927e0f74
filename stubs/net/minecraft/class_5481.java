// Stand-in for Minecraft 1.21.3's net.minecraft.text.OrderedText (intermediary class_5481): one wrapped line.
package net.minecraft;

public interface class_5481 {
    String getString();
}
