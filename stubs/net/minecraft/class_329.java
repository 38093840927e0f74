// Stand-in for Minecraft 1.21.3's net.minecraft.client.gui.hud.InGameHud (intermediary class_329):
// chat lines, action bar and titles are printed when they arrive; render draws the hotbar and effect icons.
package net.minecraft;

public class class_329 {
    private final class_310 client;
    private final class_337 bossBars = new class_337();

    public class_329(class_310 client) { this.client = client; }

    public class_337 method_1740() { return bossBars; }

    /** Each line of the message is a chat line. */
    public void addChatMessage(class_2561 t) { for (String l : t.getString().split("\n")) System.out.println("[chat] " + l); }

    public void method_1758(class_2561 t, boolean tinted) { System.out.println("[actionbar] " + t.getString()); }

    public void method_34004(class_2561 t) { System.out.println("[title] " + t.getString()); }

    public void method_34002(class_2561 t) { System.out.println("[subtitle] " + t.getString()); }

    public void method_34001(int fadeIn, int stay, int fadeOut) {}

    /** The hotbar (items with count and durability bar), then the status effect icons. */
    public void method_1753(class_332 ctx, class_9779 counter) {
        class_746 p = client.field_1724;
        if (p == null) return;
        int w = ctx.method_51421(), h = ctx.method_51443();
        for (int i = 0; i < 9; i++) {
            class_1799 s = p.method_31548().method_5438(i);
            int x = w / 2 - 90 + i * 20 + 2, y = h - 19;
            ctx.method_51427(s, x, y);
            ctx.method_51432(client.field_1772, s, x, y, null);
        }
        method_1765(ctx, counter);
    }

    public void method_1765(class_332 ctx, class_9779 counter) {
        class_746 p = client.field_1724;
        for (int i = 0; i < p.statusEffects.size(); i++) {
            ctx.method_25302(class_1921::method_62277, class_2960.method_60654("mob_effect/" + p.statusEffects.get(i)),
                    ctx.method_51421() - 25 * (i + 1) + 3, 4, 0, 0, 18, 18, 18, 18, 18, 18);
        }
    }
}
