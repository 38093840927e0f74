/*
 * Draws the in-game guide as a sidebar with one button per section from HelpSync.sections(), next
 * to a panel. The panel shows the selected section's title, its optional HelpMedia image and its
 * wrapped body text. Selecting a section resets the scroll and rebuilds every widget, so the
 * highlight colour and the tour button follow the new page. Each frame, drawing measures the
 * content height into contentH, and the wheel handler uses that value to limit the scroll. With no
 * sections, the panel shows a placeholder and no tour button is added.
 */
package cody.bgplus.client.help;

import cody.bgplus.client.gui.FlatButton;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1921;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_5481;

/**
 * The in-game guide: one page per feature ({@link HelpSync#sections()}), picked from the
 * sidebar, the text scrolls with the wheel. Opened at a given section (the layout editor's
 * hold-H passes the hovered widget's id), else at the first. A page that names a tour
 * offers a button that plays it. Esc returns to the parent.
 */
@Environment(EnvType.CLIENT)
public class HelpScreen extends class_437 {

    private static final int SIDE_W = 110, PAD = 8;

    private final class_437 parent;
    private final List<HelpSync.Section> sections;
    /**
     * If no id matches, selected stays 0. A null sectionId never matches, because equals(null) is
     * false. When ids repeat, the last match wins.
     */
    private int selected = 0, scroll = 0, contentH = 0;
    private int marginX, top, bottom, panelX, panelW;

    /**
     * This opens without a parent, so closing shows a null screen.
     */
    public HelpScreen() { this(null, null); }

    public HelpScreen(class_437 parent, String sectionId) {
        super(class_2561.method_43470("Blockgame+ Guide"));
        this.parent = parent;
        this.sections = HelpSync.sections();
        for (int i = 0; i < sections.size(); i++) if (sections.get(i).id().equals(sectionId)) selected = i;
    }

    @Override
    protected void method_25426() {
        // The content area is about 560 pixels wide and centred. At a width of 800, marginX is
        // 120, panelX is 236 and panelW is 444. Below 584 pixels the margin stays at 12.
        marginX = Math.max(12, (this.field_22789 - 560) / 2);
        top = 30;
        bottom = this.field_22790 - 12;
        panelX = marginX + SIDE_W + 6;
        panelW = this.field_22789 - marginX - panelX;
        for (int i = 0; i < sections.size(); i++) {
            final int idx = i;
            HelpSync.Section s = sections.get(i);
            // The sidebar buttons are 12 pixels high with a 14-pixel pitch. Only the selected
            // section's title is prefixed with the yellow code.
            this.method_37063(new FlatButton(marginX, top + i * 14, SIDE_W, 12,
                    class_2561.method_43470((i == selected ? "\u00a7e" : "\u00a7f") + s.title()), b -> select(idx)));
        }
        // HelpTours.get may return null for the section's tour. In that case no play button is
        // added.
        HelpTour tour = sections.isEmpty() ? null : HelpTours.get(sections.get(selected).tour());
        if (tour != null)
            this.method_37063(new FlatButton(panelX + PAD, bottom - PAD - 12, 140, 12,
                    class_2561.method_43470("\u00a7a\u25b6 " + tour.title), b -> this.field_22787.method_1507(new TourOverlay(this, tour))));
    }

    /**
     * The widgets are cleared and rebuilt, so the highlight moves and the tour button matches the
     * new section.
     */
    private void select(int idx) {
        selected = idx;
        scroll = 0;
        this.method_37067();
        this.method_25426();
    }

    @Override
    public void method_25394(class_332 g, int mouseX, int mouseY, float delta) {
        this.method_25420(g, mouseX, mouseY, delta);
        g.method_51433(this.field_22793, "\u00a7bBlockgame+ Guide", marginX, 12, 0xFFFFFFFF, true);
        g.method_25294(panelX, top, panelX + panelW, bottom, 0xEE101010);
        g.method_49601(panelX, top, panelW, bottom - top, 0xFF404040);
        if (sections.isEmpty()) {
            g.method_51433(this.field_22793, "\u00a78No guide pages.", panelX + PAD, top + PAD, 0xFFFFFFFF, false);
        } else {
            HelpSync.Section s = sections.get(selected);
            // y starts above the panel's top by the scroll amount, so every line below moves up as
            // the page scrolls.
            int x = panelX + PAD, w = panelW - PAD * 2, y = top + PAD - scroll;
            g.method_44379(panelX, top, panelX + panelW, bottom);
            g.method_51433(this.field_22793, "\u00a7f\u00a7l" + s.title(), x, y, 0xFFFFFFFF, true);
            y += this.field_22793.field_2000 + 6;
            HelpMedia.Tex t = HelpMedia.get(s.media());
            if (t != null) {
                // Wide images shrink to the text width and keep their aspect ratio: a 600x300
                // image in a 428-pixel column draws at 428x214. Until HelpMedia has the image, t
                // is null and the text starts directly under the title.
                int dw = Math.min(w, t.w()), dh = (int) (t.h() * (dw / (double) t.w()));
                g.method_25302(class_1921::method_62277, t.rl(), x, y, 0, 0, dw, dh, dw, dh, dw, dh);
                y += dh + 6;
            }
            if (s.body() != null) {
                for (String line : s.body()) {
                    // An empty or null body line adds only half a line of space, as a paragraph
                    // gap.
                    if (line == null || line.isEmpty()) { y += this.field_22793.field_2000 / 2 + 1; continue; }
                    for (class_5481 seg : this.field_22793.method_1728(class_2561.method_43470(line), w)) {
                        g.method_51430(this.field_22793, seg, x, y, 0xFFD8D8D8, false);
                        y += this.field_22793.field_2000 + 1;
                    }
                }
            }
            g.method_44380();
            // Adding scroll back and subtracting top makes contentH the full content height plus
            // PAD, whatever the current scroll.
            contentH = y + scroll - top;
        }
        super.method_25394(g, mouseX, mouseY, delta);
    }

    @Override
    public boolean method_25401(double mx, double my, double dx, double dy) {
        // With contentH 500 and a visible height of 300, max is 208. Before the first frame,
        // contentH is 0, so the page cannot scroll.
        int max = Math.max(0, contentH - (bottom - top) + PAD);
        // Each wheel notch moves 20 pixels whatever its size. A positive dy reduces scroll, which
        // moves toward the top.
        scroll = Math.max(0, Math.min(max, scroll - (int) Math.signum(dy) * 20));
        return true;
    }

    @Override public boolean method_25421() { return false; }

    @Override
    public void method_25419() {
        // Parent is null when the screen was opened with the no-argument constructor.
        this.field_22787.method_1507(parent);
    }
}
