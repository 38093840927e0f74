// Stand-in for Minecraft 1.21.3's net.minecraft.entity.player.PlayerEntity (intermediary class_1657).
package net.minecraft;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.List;

public abstract class class_1657 extends class_1309 {
    private final GameProfile profile;
    private final class_1661 inventory = new class_1661();
    private final class_1702 hunger = new class_1702();
    public final class_1723 field_7498 = new class_1723(inventory);
    public class_1703 field_7512 = field_7498;
    public class_1536 field_7513;
    /** The stack being used (eaten, drunk, drawn); empty when not using one. */
    public class_1799 activeItem = class_1799.field_8037;
    /** Ids of the status effects on the player, e.g. "speed". */
    public final List<String> statusEffects = new ArrayList<>();

    protected class_1657(class_1937 world, GameProfile profile) {
        super(class_7923.field_41177.getOrCreate(class_2960.method_60654("player")), world);
        this.profile = profile;
    }

    public GameProfile method_7334() { return profile; }

    public class_1661 method_31548() { return inventory; }

    public class_1702 method_7344() { return hunger; }

    /**
     * Here this reads only activeItem, while the game reads a flag on the living entity.
     */
    public boolean method_6115() { return !activeItem.method_7960(); }

    public class_1799 method_6030() { return activeItem; }

    public class_1799 method_6047() { return inventory.getMainHandStack(); }

    /**
     * Armour maps to inventory slots 36-39 and the off hand to 40, matching the game's slot
     * layout.
     */
    public class_1799 method_6118(class_1304 slot) {
        return switch (slot) {
            case field_6173 -> method_6047();
            case field_6171 -> inventory.method_5438(40);
            case field_6166 -> inventory.method_5438(36);
            case field_6172 -> inventory.method_5438(37);
            case field_6174 -> inventory.method_5438(38);
            case field_6169 -> inventory.method_5438(39);
        };
    }

    public void method_7346() { field_7512 = field_7498; }

    public abstract void method_7353(class_2561 message, boolean overlay);
}
