// Stand-in for Minecraft 1.21.3's net.minecraft.client.gui.hud.InGameHud (intermediary class_329):
// chat lines, action bar and titles are printed when they arrive; render draws the hotbar, held item name, effect icons and boss bars.
package net.minecraft;

public class class_329 {
    private final class_310 client;
    private final class_337 bossBars = new class_337();
    private class_1799 heldShown = class_1799.field_8037;
    private int heldTicks;

    public class_329(class_310 client) { this.client = client; }

    public class_337 method_1740() { return bossBars; }

    /** Each line of the message is a chat line. */
    public void addChatMessage(class_2561 t) { for (String l : t.getString().split("\n")) System.out.println("[chat] " + l); }

    public void method_1758(class_2561 t, boolean tinted) { System.out.println("[actionbar] " + t.getString()); }

    public void method_34004(class_2561 t) { System.out.println("[title] " + t.getString()); }

    public void method_34002(class_2561 t) { System.out.println("[subtitle] " + t.getString()); }

    public void method_34001(int fadeIn, int stay, int fadeOut) {}

    /** The hotbar, the held item's name, the status effect icons, then the boss bars. */
    public void method_1753(class_332 ctx, class_9779 counter) {
        if (client.field_1724 == null) return;
        method_1759(ctx, counter);
        method_1749(ctx);
        method_1765(ctx, counter);
        bossBars.method_1796(ctx);
    }

    /** Hotbar and selected-slot outline sprites, then the items with count and durability bar. */
    private void method_1759(class_332 ctx, class_9779 counter) {
        class_746 p = client.field_1724;
        int w = ctx.method_51421(), h = ctx.method_51443();
        ctx.method_52706(class_1921::method_62277, class_2960.method_60654("hud/hotbar"), w / 2 - 91, h - 22, 182, 22);
        ctx.method_52706(class_1921::method_62277, class_2960.method_60654("hud/hotbar_selection"), w / 2 - 92 + p.method_31548().field_7545 * 20, h - 23, 24, 23);
        for (int i = 0; i < 9; i++) {
            class_1799 s = p.method_31548().method_5438(i);
            int x = w / 2 - 90 + i * 20 + 2, y = h - 19;
            ctx.method_51427(s, x, y);
            ctx.method_51432(client.field_1772, s, x, y, null);
        }
    }

    /** The name of a newly selected item, above the hotbar for 2 s (40 ticks). */
    private void method_1749(class_332 ctx) {
        if (heldTicks <= 0) return;
        class_2561 name = heldShown.method_7964();
        ctx.method_51439(client.field_1772, name, (ctx.method_51421() - client.field_1772.method_1727(name.getString())) / 2, ctx.method_51443() - 59, 0xFFFFFF, true);
    }

    /** Counts down the held item's name; a newly selected stack shows it again. */
    public void tick() {
        class_1799 s = client.field_1724 == null ? class_1799.field_8037 : client.field_1724.method_6047();
        if (s != heldShown) heldTicks = s.method_7960() ? 0 : 40;
        else if (heldTicks > 0) heldTicks--;
        heldShown = s;
    }

    public void method_1765(class_332 ctx, class_9779 counter) {
        class_746 p = client.field_1724;
        for (int i = 0; i < p.statusEffects.size(); i++) {
            ctx.method_25302(class_1921::method_62277, class_2960.method_60654("mob_effect/" + p.statusEffects.get(i)),
                    ctx.method_51421() - 25 * (i + 1) + 3, 4, 0, 0, 18, 18, 18, 18, 18, 18);
        }
    }
}
