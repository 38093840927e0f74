// Stand-in for Minecraft 1.21.3's net.minecraft.text.Text (intermediary class_2561).
package net.minecraft;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public interface class_2561 extends class_5348, com.mojang.brigadier.Message {
    /** Translations for translatable text (key -> text); the game fills it from assets/&#42;/lang/en_us.json. */
    Map<String, String> LANG = new HashMap<>();

    List<class_2561> method_10855();

    class_5250 method_27661();

    static class_5250 method_43470(String s) { return new class_5250(s, null); }

    static class_5250 method_43471(String key) { return new class_5250(null, key); }

    static class_5250 method_43473() { return new class_5250("", null); }
}
