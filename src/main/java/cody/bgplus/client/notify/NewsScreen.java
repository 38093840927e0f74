/*
 * Draws a scrollable changelog panel. Each frame it lays out an optional update banner and then
 * one card per notification from NotificationFeed, passing a running y coordinate through the
 * helpers so each one returns where the next begins. Drawing is clipped to the panel. The total
 * height measured while drawing feeds both the scrollbar and the scroll clamp in the wheel
 * handler, so the scroll limit trails content changes by one frame.
 */
package cody.bgplus.client.notify;

import cody.bgplus.client.help.HelpMedia;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1921;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_5481;

/** The changelog modal (/bgplus news). § formatted text, bold titles, an optional
 *  image per note, scrollable. Esc closes. */
@Environment(EnvType.CLIENT)
public class NewsScreen extends class_437 {
    private final class_437 parent;

    /**
     * scroll is how many pixels the content is shifted up; contentH is recomputed on every render
     * and read later by the wheel handler.
     */
    private int marginX, top, bottom, panelX, panelW, scroll = 0, contentH = 0;
    private static final int PAD = 10;

    public NewsScreen() { this(null); }
    public NewsScreen(class_437 parent) { super(class_2561.method_43470("What's New")); this.parent = parent; }

    @Override
    protected void method_25426() {
        // Centres a panel at most 520 wide with at least a 16px margin: a width of 854 gives
        // marginX 167 and panelW 520, while a width of 400 gives max(16, -60) = 16 and panelW 368.
        marginX = Math.max(16, (this.field_22789 - 520) / 2);
        panelX = marginX;
        panelW = this.field_22789 - marginX * 2;
        top = 36;
        bottom = this.field_22790 - 16;
        // This runs again on resize, but markAllSeen only saves when the latest version is newer
        // than the one already recorded.
        NotificationFeed.markAllSeen(); // reading the notes clears the indicator
    }

    @Override
    public void method_25394(class_332 g, int mouseX, int mouseY, float delta) {
        this.method_25420(g, mouseX, mouseY, delta);

        g.method_51433(this.field_22793, "§bBlockgame+ - What's New", marginX, 14, 0xFFFFFFFF, true);
        g.method_51433(this.field_22793, "§8" + NotificationFeed.currentVersion(),
                this.field_22789 - marginX - this.field_22793.method_1727(NotificationFeed.currentVersion()), 16, 0xFF808080, false);

        panel(g, panelX, top, panelX + panelW, bottom);

        int innerX = panelX + PAD, innerW = panelW - PAD * 2, viewTop = top + PAD;
        // Clips drawing to the panel rectangle until the matching call below, so scrolled cards
        // can't spill over the title line.
        g.method_44379(panelX, top, panelX + panelW, bottom);
        int y = viewTop - scroll;

        // Banner on top of the feed when a newer version has been published.
        if (NotificationFeed.updateAvailable()) {
            y = updateBanner(g, innerX, innerW, y);
        }

        for (Notification n : NotificationFeed.all()) {
            y = renderNote(g, n, innerX, innerW, y);
        }
        if (NotificationFeed.all().isEmpty()) {
            g.method_51433(this.field_22793, "§8No notifications yet.", innerX, y, 0xFFFFFFFF, false);
            y += this.field_22793.field_2000;
        }
        g.method_44380();

        // Adding scroll back makes contentH independent of the current offset: with viewTop 46,
        // scroll 30 and a final y of 500, contentH is 484.
        contentH = (y + scroll) - viewTop;
        scrollbar(g, panelX + panelW - 3, top, bottom, scroll, contentH, bottom - top);
    }

    /** The update-available banner drawn atop the feed. Returns the y below it. */
    private int updateBanner(class_332 g, int x, int w, int y) {
        int h = this.field_22793.field_2000 * 2 + 10;
        g.method_25294(x, y, x + w, y + h, 0xFF3A2E00);
        g.method_25294(x, y, x + w, y + 1, 0xFFFFC83C);
        g.method_25294(x, y, x + 1, y + h, 0xFFFFC83C);
        g.method_51433(this.field_22793,
                "§e⚠ Update available - §f" + NotificationFeed.latestVersion(), x + 6, y + 5, 0xFFFFFFFF, true);
        g.method_51433(this.field_22793,
                "§7You're on " + NotificationFeed.currentVersion()
                        + ". Grab the latest from the modpack / Modrinth.",
                x + 6, y + 5 + this.field_22793.field_2000 + 2, 0xFFAAAAAA, false);
        return y + h + 8;
    }

    private int renderNote(class_332 g, Notification n, int x, int w, int y) {
        // A null type becomes "" and falls to the default accent; the accent only tints the card's
        // divider.
        int accent = switch (n.type == null ? "" : n.type) {
            case "update" -> 0xFFFFC83C;
            case "announcement" -> 0xFF55D0FF;
            default -> 0xFF66E0FF;
        };

        // Title (bold) + meta line.
        g.method_51433(this.field_22793, "§f§l"
                + (n.title == null || n.title.isBlank() ? n.id : n.title), x, y, 0xFFFFFFFF, true);
        y += this.field_22793.field_2000 + 1;
        String meta = "§7" + (n.version == null ? "" : "v" + n.version)
                + (n.date == null || n.date.isBlank() ? "" : "  ·  " + n.date);
        g.method_51433(this.field_22793, meta, x, y, 0xFFAAAAAA, false);
        y += this.field_22793.field_2000 + 3;

        // Optional image, scaled to the width and capped at 180px tall.
        if (n.media != null && !n.media.isBlank()) {
            HelpMedia.Tex t = HelpMedia.get(n.media);
            if (t != null) {
                int dw = Math.min(w, t.w());
                // Scales to fit the width, then to the 180px cap, keeping the aspect ratio: an
                // 800x600 texture with w 500 gives 500x375, which is then capped to 240x180.
                int dh = (int) (t.h() * (dw / (double) t.w()));
                if (dh > 180) { dh = 180; dw = (int) (t.w() * (dh / (double) t.h())); }
                g.method_25294(x - 1, y - 1, x + dw + 1, y + dh + 1, 0xFF000000);
                try {
                    // Region and texture size both equal dw and dh, so the whole texture is
                    // stretched into the box; if drawing throws, the space is still reserved
                    // below.
                    g.method_25302(class_1921::method_62277, t.rl(), x, y, 0, 0, dw, dh, dw, dh, dw, dh);
                } catch (Exception ignored) {}
                y += dh + 6;
            }
        }

        // Body paragraphs, word-wrapped.
        if (n.body != null) {
            for (String para : n.body) {
                // A null or empty paragraph adds half a line of gap instead of text.
                if (para == null || para.isEmpty()) { y += this.field_22793.field_2000 / 2 + 1; continue; }
                for (class_5481 seg : this.field_22793.method_1728(class_2561.method_43470(para), w)) {
                    g.method_51430(this.field_22793, seg, x, y, 0xFFD8D8D8, false);
                    y += this.field_22793.field_2000 + 1;
                }
            }
        }

        // Divider + spacing before the next card.
        y += 6;
        // Keeps the accent's RGB and replaces its alpha with 0x66.
        g.method_25294(x, y, x + w, y + 1, (accent & 0x00FFFFFF) | 0x66000000);
        return y + PAD;
    }

    private void panel(class_332 g, int x0, int y0, int x1, int y1) {
        g.method_25294(x0, y0, x1, y1, 0xEE101010);
        g.method_25294(x0, y0, x1, y0 + 1, 0xFF404040); g.method_25294(x0, y1 - 1, x1, y1, 0xFF404040);
        g.method_25294(x0, y0, x0 + 1, y1, 0xFF404040); g.method_25294(x1 - 1, y0, x1, y1, 0xFF404040);
    }

    private void scrollbar(class_332 g, int x, int y0, int y1, int s, int total, int view) {
        if (total <= view) return;
        // The thumb is sized by view/total with a 16px minimum: track 300, view 300 and total 900
        // give a thumb of 100, and scroll 300 of a maximum of 600 puts it at y0 + 100.
        int track = y1 - y0, thumb = Math.max(16, (int) (track * (view / (double) total)));
        int maxS = total - view;
        int ty = y0 + (int) ((track - thumb) * (s / (double) Math.max(1, maxS)));
        g.method_25294(x, ty, x + 2, ty + thumb, 0xFF707070);
    }

    @Override
    public boolean method_25401(double mx, double my, double dx, double dy) {
        int step = (this.field_22793.field_2000 + 4) * 2;
        // Each wheel notch moves two padded lines whatever the magnitude of dy, and the clamp
        // allows 20px past the end of the content.
        int max = Math.max(0, contentH - (bottom - top) + 20);
        scroll = Math.max(0, Math.min(max, scroll - (int) Math.signum(dy) * step));
        return true;
    }

    @Override public boolean method_25421() { return false; }

    @Override
    public void method_25419() {
        // Esc returns to the screen that opened this one when there is one, otherwise it takes the
        // default close path.
        if (parent != null) this.field_22787.method_1507(parent);
        else super.method_25419();
    }
}
