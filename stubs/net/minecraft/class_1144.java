// Stand-in for Minecraft 1.21.3's net.minecraft.client.sound.SoundManager (intermediary class_1144):
// prints each sound played; openAudio opens the OpenAL device and context as the sound engine does at start.
package net.minecraft;

import org.lwjgl.openal.AL;
import org.lwjgl.openal.ALC;
import org.lwjgl.openal.ALC10;

public class class_1144 {
    public void method_4873(class_1113 sound) {
        System.out.println("[sound] " + sound.method_4775() + " " + sound.getVolume() + " " + sound.getPitch());
    }

    /** Opens the default OpenAL device and makes a context current; on failure logs and carries on without sound. */
    public void openAudio() {
        try {
            long device = ALC10.alcOpenDevice((java.nio.ByteBuffer) null);
            if (device == 0L) throw new IllegalStateException("no OpenAL device (set ALSOFT_DRIVERS=null without a sound card)");
            long context = ALC10.alcCreateContext(device, (int[]) null);
            ALC10.alcMakeContextCurrent(context);
            AL.createCapabilities(ALC.createCapabilities(device));
        } catch (Throwable t) {
            System.err.println("Sound engine: OpenAL not started: " + t);
        }
    }
}
