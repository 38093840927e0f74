// Stand-in for Minecraft 1.21.3's net.minecraft.client.gui.screen.ChatScreen (intermediary class_408).
package net.minecraft;

public class class_408 extends class_437 {
    protected class_342 field_2382;
    private final String initial;

    public class_408(String text) {
        super(class_2561.method_43471("chat_screen.title"));
        initial = text;
    }

    @Override protected void method_25426() {
        field_2382 = new class_342(field_22793, 4, field_22790 - 12, field_22789 - 4, 12, class_2561.method_43471("chat.editBox"));
        field_2382.method_1880(256);
        field_2382.method_1852(initial);
        method_37063(field_2382);
        setFocused(field_2382);
    }

    /** Enter sends the typed line (a command when it starts with "/") and closes the chat. */
    @Override public boolean method_25404(int key, int scan, int mods) {
        if (key != 257 && key != 335) return super.method_25404(key, scan, mods);
        sendMessage(field_2382.method_1882());
        field_22787.method_1507(null);
        return true;
    }

    /** Sends a typed line: a command when it starts with "/", else chat. */
    public void sendMessage(String text) {
        text = text.trim();
        class_634 nh = class_310.method_1551().method_1562();
        if (text.isEmpty() || nh == null) return;
        if (text.startsWith("/")) nh.method_45730(text.substring(1));
        else nh.method_45729(text);
    }

    @Override public boolean method_25402(double x, double y, int button) { return super.method_25402(x, y, button); }

    @Override public boolean method_25421() { return false; }
}
