// Stand-in for Minecraft 1.21.3's net.minecraft.state.property.BooleanProperty (intermediary class_2746).
package net.minecraft;

public final class class_2746 extends class_2769<Boolean> {
    public class_2746(String name) { super(name); }
}
