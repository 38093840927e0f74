// Stand-in for Minecraft 1.21.3's net.minecraft.client.sound.SoundInstance (intermediary class_1113).
package net.minecraft;

public interface class_1113 {
    class_2960 method_4775();

    float getVolume();

    float getPitch();
}
