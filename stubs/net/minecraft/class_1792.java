// Stand-in for Minecraft 1.21.3's net.minecraft.item.Item (intermediary class_1792).
package net.minecraft;

public class class_1792 implements class_1935 {
    /** What using (right-click holding) the item does; NONE unless the game sets it. */
    public class_1839 useAction = class_1839.field_8952;

    public class_5250 getName() {
        return class_2561.method_43470(class_7923.words(class_7923.field_41178.method_10221(this).method_12832()));
    }

    @Override public class_1792 method_8389() { return this; }

    /** Item.TooltipContext. */
    public interface class_9635 {
        class_9635 DEFAULT = new class_9635() {};
    }
}
