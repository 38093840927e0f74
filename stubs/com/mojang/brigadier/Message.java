// Stand-in for Mojang's com.mojang.brigadier.Message (Minecraft's Text implements it).
package com.mojang.brigadier;

public interface Message {
    String getString();
}
