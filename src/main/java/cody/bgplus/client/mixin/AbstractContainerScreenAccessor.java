package cody.bgplus.client.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1735;
import net.minecraft.class_465;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes the hidden hovered-slot field of container screens so callers can
 * read which slot the cursor is over.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_465.class)
public interface AbstractContainerScreenAccessor {
    /**
     * Null when the cursor is over no slot, so callers must check the result before using it.
     */
    @Accessor("field_2787")
    @Nullable
    class_1735 bgplus$hoveredSlot();
}
