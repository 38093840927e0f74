// Stand-in for Minecraft 1.21.3's net.minecraft.client.texture.SpriteContents (intermediary class_7764).
package net.minecraft;

public class class_7764 {
    public final class_1011 field_40539;

    public class_7764(class_1011 image) { field_40539 = image; }

    public int method_45807() { return field_40539.method_4307(); }

    public int method_45815() { return field_40539.method_4323(); }
}
