/*
 * After the container screen draws, builds an extra line list for the item under field_2787 and
 * draws it beside the main tooltip, flipping to the left when there is no room on the right.
 */
package cody.bgplus.client.mixin;

import cody.bgplus.client.tooltips.ItemTooltips;
import cody.bgplus.client.tooltips.TooltipCompare;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1735;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_465;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Draws comparison output in a native-looking panel beside the main tooltip. */
@Environment(EnvType.CLIENT)
@Mixin(class_465.class)
public abstract class TooltipSidePanelMixin {
    @Shadow @Nullable protected class_1735 field_2787;
    /**
     * Used only to measure the widest line of the main tooltip for the same stack.
     */
    @Shadow protected abstract List<class_2561> method_51454(class_1799 stack);

    @Inject(method = "method_2380", at = @At("TAIL"))
    private void bgplus$renderSidePanel(class_332 g, int x, int y, CallbackInfo ci) {
        try {
            // Returns when field_2787 is null or its method_7681 returns false.
            if (field_2787 == null || !field_2787.method_7681()) return;
            class_1799 stack = field_2787.method_7677();
            List<class_2561> panel = TooltipCompare.buildPanel(stack);
            // ItemTooltips is tried only when TooltipCompare returns null; an empty list from
            // TooltipCompare ends the draw at the next line.
            if (panel == null) panel = ItemTooltips.buildPanel(stack);
            if (panel == null || panel.isEmpty()) return;

            class_327 font = class_310.method_1551().field_1772;
            int mainW = 0;
            // Both widths are the widest line as measured by method_27525.
            for (class_2561 l : method_51454(stack)) mainW = Math.max(mainW, font.method_27525(l));
            int panelW = 0;
            for (class_2561 l : panel) panelW = Math.max(panelW, font.method_27525(l));

            // Place the panel right of the main tooltip, or flip to the left if it would overflow.
            int px = x + 12 + mainW + 8;
            // Example with screen width 320, panelW 80, mainW 60 and x 200: px starts at 280, and
            // 280+12+80+8=380 overflows, while 200-24-80=96 is at least 0, so px becomes 88. With
            // x 100 the left test gives -4, so the panel stays on the right even though it
            // overflows.
            if (px + 12 + panelW + 8 > g.method_51421() && x - 24 - panelW >= 0) {
                px = x - 24 - panelW - 8;
            }
            // Any exception during the build or the draw is swallowed, so a failure only skips the
            // panel.
            g.method_51434(font, panel, px, y);
        } catch (Throwable ignored) {}
    }
}
