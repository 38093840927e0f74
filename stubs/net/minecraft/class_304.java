// Stand-in for Minecraft 1.21.3's net.minecraft.client.option.KeyBinding (intermediary class_304).
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

public class class_304 {
    /** Every key binding by its translation key. */
    public static final Map<String, class_304> BY_ID = new LinkedHashMap<>();

    public final String translationKey, category;
    /** The bound key (the game sets it from options.txt). */
    public class_3675.class_306 key;
    private boolean pressed;
    private int timesPressed;

    public class_304(String translationKey, class_3675.class_307 type, int code, String category) {
        this.translationKey = translationKey;
        this.category = category;
        this.key = new class_3675.class_306(type, code);
        BY_ID.put(translationKey, this);
    }

    /** A press: counted for wasPressed. */
    public void press() { timesPressed++; }

    public void setPressed(boolean p) { pressed = p; }

    /** A key press with no screen open presses the bindings bound to that key. */
    public static void onKeyPressed(int keyCode) {
        for (class_304 k : BY_ID.values()) if (k.key.type() == class_3675.class_307.field_1668 && k.key.code() == keyCode) k.press();
    }

    public boolean method_1436() {
        if (timesPressed == 0) return false;
        timesPressed--;
        return true;
    }

    public boolean method_1434() { return pressed; }

    public boolean method_1415() { return key.code() == -1; }

    public boolean method_1417(int keyCode, int scanCode) {
        return key.code() != -1 && (key.type() == class_3675.class_307.field_1668 ? key.code() == keyCode
                : key.type() == class_3675.class_307.field_1671 && key.code() == scanCode);
    }
}
