// Stand-in for Minecraft 1.21.3's net.minecraft.client.network.ClientPlayerEntity (intermediary class_746).
package net.minecraft;

import com.mojang.authlib.GameProfile;

public class class_746 extends class_1657 {
    public final class_634 field_3944;
    private final class_310 client;

    public class_746(class_310 client, class_638 world, class_634 networkHandler, GameProfile profile) {
        super(world, profile);
        this.client = client;
        this.field_3944 = networkHandler;
    }

    /** Chat line, or the action bar when overlay is set. */
    @Override public void method_7353(class_2561 message, boolean overlay) {
        if (overlay) client.field_1705.method_1758(message, false);
        else client.field_1705.addChatMessage(message);
    }

    /** Tells the server the container is closed, then closes the screen. */
    @Override public void method_7346() {
        field_3944.method_52787(new class_2815(field_7512.field_7763));
        super.method_7346();
        client.method_1507(null);
    }
}
