// Stand-in for Minecraft 1.21.3's net.minecraft.client.sound.PositionedSoundInstance (intermediary class_1109).
package net.minecraft;

public record class_1109(class_2960 method_4775, float getVolume, float getPitch) implements class_1113 {
    /** A non-positional sound at volume 0.25. */
    public static class_1109 method_4758(class_3414 sound, float pitch) { return method_4757(sound, pitch, 0.25f); }

    public static class_1109 method_4757(class_3414 sound, float pitch, float volume) { return new class_1109(sound.id(), volume, pitch); }
}
