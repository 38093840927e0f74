// Stand-in for Minecraft 1.21.3's net.minecraft.client.network.OtherClientPlayerEntity (intermediary class_745): another player.
package net.minecraft;

import com.mojang.authlib.GameProfile;

public class class_745 extends class_1657 {
    public class_745(class_638 world, GameProfile profile) { super(world, profile); }

    @Override public void method_7353(class_2561 message, boolean overlay) {}
}
