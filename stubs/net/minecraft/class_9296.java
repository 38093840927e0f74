// Stand-in for Minecraft 1.21.3's net.minecraft.component.type.ProfileComponent (intermediary class_9296).
package net.minecraft;

import com.mojang.authlib.GameProfile;

public record class_9296(GameProfile gameProfile) {
}
