/*
 * Screen that plays a tour one step at a time, rebuilding its layout for each step. init measures
 * the current step's wrapped text to size a bottom-centred panel and places the apply, Skip, Back
 * and Next/Finish buttons inside it; go changes the step by clearing the widgets and running init
 * again. render draws the step's widget preview and anchor frame first, then the panel and text,
 * then the buttons. bounds and demo share the same config-driven geometry, so the yellow frame
 * lines up with the previewed widget.
 */
package cody.bgplus.client.help;

import cody.bgplus.client.CoinTracker;
import cody.bgplus.client.ProfessionTracker;
import cody.bgplus.client.config.ModConfig;
import cody.bgplus.client.features.ActionBarFeature;
import cody.bgplus.client.features.PartyFeature;
import cody.bgplus.client.features.ProfessionFeature;
import cody.bgplus.client.map.MinimapFeature;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_4587;
import net.minecraft.class_5481;

/**
 * Plays a {@link HelpTour} over the game, one step at a time: the step's text in a panel at the
 * bottom, a live preview of the widget it demos and a yellow frame around the widget it anchors
 * to (coin, actionbar, minimap, party, xp). The step's apply button runs its action; Back / Next
 * move between steps; Finish returns to the parent and runs the tour's onFinish; Skip just closes.
 */
@Environment(EnvType.CLIENT)
public class TourOverlay extends class_437 {

    private static final int PANEL_W = 320, PAD = 8;

    private final class_437 parent;
    private final HelpTour tour;
    /**
     * Index into tour.steps; init and render both read the step at this index, so it must stay in
     * range.
     */
    private int step = 0;
    private int panelX, panelY, panelH;

    public TourOverlay(class_437 parent, HelpTour tour) {
        super(class_2561.method_43470(tour.title));
        this.parent = parent;
        this.tour = tour;
    }

    /**
     * Panel height is a 24 px header, one font-height+1 row per wrapped line, 24 px for the apply
     * row if present and 26 px for the bottom buttons; with font height 9, three wrapped lines and
     * an apply button that is 24+30+24+26 = 104.
     */
    @Override
    protected void method_25426() {
        HelpStep s = tour.steps.get(step);
        int lines = 0;
        // The -1 limit keeps trailing empty paragraphs, and an empty paragraph counts as one row,
        // matching the gap render leaves for it.
        for (String para : s.body.split("\n", -1))
            lines += para.isEmpty() ? 1 : this.field_22793.method_1728(class_2561.method_43470(para), PANEL_W - 2 * PAD).size();
        panelH = 24 + lines * (this.field_22793.field_2000 + 1) + (s.applyLabel != null ? 24 : 0) + 26;
        panelX = (this.field_22789 - PANEL_W) / 2;
        panelY = this.field_22790 - panelH - 8;
        // The Skip/Back/Next row sits 24 px above the panel bottom; the apply button goes another
        // 24 px above that row.
        int by = panelY + panelH - 24;
        if (s.applyLabel != null) {
            this.method_37063(class_4185.method_46430(class_2561.method_43470(s.applyLabel), b -> s.applyAction.run())
                    .method_46434(panelX + PAD, by - 24, PANEL_W - 2 * PAD, 18).method_46431());
        }
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Skip"), b -> this.method_25419())
                .method_46434(panelX + PAD, by, 60, 18).method_46431());
        if (step > 0) {
            this.method_37063(class_4185.method_46430(class_2561.method_43470("\u25c0 Back"), b -> go(step - 1))
                    .method_46434(panelX + PANEL_W - PAD - 150, by, 70, 18).method_46431());
        }
        boolean last = step == tour.steps.size() - 1;
        this.method_37063(class_4185.method_46430(class_2561.method_43470(last ? "\u00a7aFinish" : "Next \u25b6"),
                        b -> { if (last) finish(); else go(step + 1); })
                .method_46434(panelX + PANEL_W - PAD - 76, by, 76, 18).method_46431());
    }

    /**
     * Clearing the widgets before re-running init stops the previous step's buttons from staying
     * on screen alongside the new ones.
     */
    private void go(int i) {
        step = i;
        this.method_37067();
        this.method_25426();
    }

    /**
     * The parent screen is shown before onFinish runs, so any screen change made by onFinish is
     * not undone by this one.
     */
    private void finish() {
        this.field_22787.method_1507(parent);
        if (tour.onFinish != null) tour.onFinish.run();
    }

    /**
     * Preview and frame are drawn before the panel so the panel covers any part of a widget it
     * overlaps; super draws the buttons last, on top.
     */
    @Override
    public void method_25394(class_332 g, int mouseX, int mouseY, float delta) {
        HelpStep s = tour.steps.get(step);
        if (s.demo != null) demo(g, s.demo);
        if (s.anchor != null) {
            int[] b = bounds(s.anchor);
            // The frame is 3 px outside the widget on every side, hence -3 on the position and +6
            // on the size.
            if (b != null) g.method_49601(b[0] - 3, b[1] - 3, b[2] + 6, b[3] + 6, 0xFFFFFF00);
        }
        g.method_25294(panelX, panelY, panelX + PANEL_W, panelY + panelH, 0xEE101010);
        g.method_49601(panelX, panelY, PANEL_W, panelH, 0xFF505050);
        g.method_51433(this.field_22793, "\u00a7b" + tour.title + " \u00a78(" + (step + 1) + "/" + tour.steps.size() + ")",
                panelX + PAD, panelY + PAD, 0xFFFFFFFF, true);
        // Text starts 24 px down, the same header height init reserved.
        int y = panelY + 24;
        for (String para : s.body.split("\n", -1)) {
            if (para.isEmpty()) { y += this.field_22793.field_2000 + 1; continue; }
            for (class_5481 seg : this.field_22793.method_1728(class_2561.method_43470(para), PANEL_W - 2 * PAD)) {
                g.method_51430(this.field_22793, seg, panelX + PAD, y, 0xFFD8D8D8, false);
                y += this.field_22793.field_2000 + 1;
            }
        }
        super.method_25394(g, mouseX, mouseY, delta);
    }

    /** {x, y, w, h} of a HUD widget, or null for an unknown id. */
    private int[] bounds(String id) {
        ModConfig cfg = ModConfig.get();
        return switch (id) {
            // Position is the config fraction of the screen size and the size is scaled by
            // widgetScale; X 0.5 on a 400 px wide screen gives 200, and a scale of 1.5 gives a
            // height of 13 (13.5 truncated).
            case "coin" -> new int[] { (int) (cfg.balanceWidgetX * this.field_22789), (int) (cfg.balanceWidgetY * this.field_22790),
                    (int) (this.field_22793.method_1727(coinText()) * cfg.widgetScale), (int) (9 * cfg.widgetScale) };
            case "actionbar" -> ActionBarFeature.getWidgetBounds(this.field_22787, cfg);
            case "minimap" -> MinimapFeature.getWidgetBounds(this.field_22787, cfg);
            case "party" -> PartyFeature.getWidgetBounds(this.field_22787, cfg);
            case "xp" -> ProfessionFeature.getWidgetBounds(this.field_22787, cfg);
            default -> null;
        };
    }

    /**
     * Shared by bounds and demo so the frame's width matches the drawn text.
     */
    private static String coinText() { return "Balance: " + CoinTracker.balance + "$"; }

    /** Live preview of a widget where it sits on the HUD. */
    private void demo(class_332 g, String id) {
        ModConfig cfg = ModConfig.get();
        switch (id) {
            case "coin" -> {
                int[] b = bounds(id);
                class_4587 pose = g.method_51448();
                // Translating to the widget position and scaling before drawing at 0,0 gives the
                // same geometry bounds measures; the pop restores the pose for the panel.
                pose.method_22903();
                pose.method_46416(b[0], b[1], 0);
                pose.method_22905(cfg.widgetScale, cfg.widgetScale, 1f);
                g.method_51433(this.field_22793, coinText(), 0, 0, 0xFFFFFFFF, true);
                pose.method_22909();
            }
            case "actionbar" -> ActionBarFeature.renderWidget(g, this.field_22787, cfg, true);
            case "minimap" -> MinimapFeature.renderMinimap(g, this.field_22787, cfg);
            case "party" -> PartyFeature.renderWidget(g, this.field_22787, cfg, true);
            // With no profession data yet, no XP preview is drawn.
            case "xp" -> { if (!ProfessionTracker.professions.isEmpty()) ProfessionFeature.renderWidget(g, this.field_22787, cfg); }
            default -> { }
        }
    }

    /**
     * Closing goes back to the parent without running onFinish; only Finish runs it.
     */
    @Override
    public void method_25419() {
        this.field_22787.method_1507(parent);
    }

    /**
     * Returning false keeps the game running behind the tour.
     */
    @Override public boolean method_25421() { return false; }
}
