// Stand-in for Minecraft 1.21.3's net.minecraft.util.collection.DefaultedList (intermediary class_2371).
package net.minecraft;

public class class_2371<E> extends java.util.ArrayList<E> {
}
