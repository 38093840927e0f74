package cody.bgplus.client.gui;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4185;

/**
 * A flat button: dark fill (lighter when hovered), a hairline border and a centred
 * §-coloured label. Behaves like a normal button (visible / active, click runs the action).
 */
@Environment(EnvType.CLIENT)
public class FlatButton extends class_4185 {

    public FlatButton(int x, int y, int w, int h, class_2561 label, class_4185.class_4241 onPress) {
        super(x, y, w, h, label, onPress, class_4185.field_40754);
    }

    @Override
    protected void method_48579(class_332 g, int mouseX, int mouseY, float delta) {
        int x = this.method_46426(), y = this.method_46427(), w = this.method_25368(), h = this.method_25364();
        boolean hot = this.field_22763 && this.method_49606();
        g.method_25294(x, y, x + w, y + h, hot ? 0xFF303848 : 0xFF1C1C22);
        g.method_49601(x, y, w, h, hot ? 0xFF8090B0 : 0xFF484850);
        g.method_27534(class_310.method_1551().field_1772, this.method_25369(), x + w / 2, y + (h - 8) / 2,
                this.field_22763 ? 0xFFFFFFFF : 0xFF808080);
    }
}
