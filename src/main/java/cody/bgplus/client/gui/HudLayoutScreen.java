/*
 * Provides a full-screen editor where the player drags HUD widgets to new positions and scrolls
 * over them to change their scale, writing results directly into the ModConfig.get() instance.
 * Each frame the render method dims the screen, draws the enabled widgets (live data where the
 * trackers have some, sample text otherwise), outlines them, and records the one under the cursor
 * in hoveredTarget. A left press picks a single drag target by testing widgets in a fixed order
 * and stores the grab offset; drag events turn the cursor minus that offset into screen fractions
 * (minimap: percentages) and release clears the target. Holding the guide key for CHARGE_MS fills
 * a bar, after which the tick method opens the help screen at the section for the hovered widget.
 * Closing saves the config through AutoConfig and switches back to the parent screen.
 */
package cody.bgplus.client.gui;

import cody.bgplus.client.BlockgamePlusClient;
import cody.bgplus.client.CoinTracker;
import cody.bgplus.client.CooldownTracker;
import cody.bgplus.client.ProfessionTracker;
import cody.bgplus.client.ProfileTracker;
import cody.bgplus.client.config.ModConfig;
import cody.bgplus.client.features.ActionBarFeature;
import cody.bgplus.client.features.AirWidgetFeature;
import cody.bgplus.client.features.BootyHudFeature;
import cody.bgplus.client.features.CoinHudFeature;
import cody.bgplus.client.features.CooldownFeature;
import cody.bgplus.client.features.ItemTrackerFeature;
import cody.bgplus.client.features.PartyFeature;
import cody.bgplus.client.features.PendingApprovalFeature;
import cody.bgplus.client.features.PickupWidgetFeature;
import cody.bgplus.client.features.ProfessionFeature;
import cody.bgplus.client.features.ProfileFeature;
import cody.bgplus.client.help.HelpScreen;
import cody.bgplus.client.map.MinimapFeature;
import cody.bgplus.client.talents.TalentWidgetFeature;

import java.util.List;

import me.shedaniel.autoconfig.AutoConfig;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_4587;
import org.lwjgl.glfw.GLFW;

/**
 * Full-screen layout editor for moving HUD widgets with freeform drag.
 */
@Environment(EnvType.CLIENT)
public class HudLayoutScreen extends class_437 {

    /**
     * ARGB colour of an outline when its widget is hovered or being dragged; the alpha byte 0xFF
     * makes it opaque.
     */
    private static final int BORDER_ACTIVE = 0xFFFFFF00; // yellow
    /**
     * Opaque darker outline colour used for widgets that are neither hovered nor being dragged.
     */
    private static final int BORDER_IDLE = 0xFF888800;
    /**
     * Translucent black (alpha 0xA0) filled over the whole screen at the start of each render so
     * the widget previews stand out.
     */
    private static final int DIM = 0xA0000000;
    /**
     * Screen restored by method_25419 when the editor closes.
     */
    private final class_437 parent;
    /**
     * Which widget a left-button drag moves; NONE means no drag is active, and hoveredTarget
     * reuses the same values to pick a guide section.
     */
    private enum DragTarget { NONE, COIN, BOOTY, PROFILE, COOLDOWN, XP_TRACKER, ACTION_BAR, ACTION_BAR_STAT, CHANNEL, PARTY, AIR, MINIMAP, TALENT, ITEM_TRACKER, PICKUP, PENDING }
    /**
     * Set by the press handler, read by the drag handler and outline colouring, and reset to NONE
     * by the release handler.
     */
    private DragTarget dragging = DragTarget.NONE;
    /**
     * Cursor distance from the grabbed widget's anchor at press time, kept so the widget does not
     * jump to put its corner under the cursor while dragging.
     */
    private double dragOffsetX = 0;
    private double dragOffsetY = 0;
    private int dragStatIndex = -1; // used when dragging a single ACTION_BAR_STAT segment
    /**
     * Rewritten on every render frame and read by the tick method when the guide charge completes.
     */
    private DragTarget hoveredTarget = DragTarget.NONE;
    /**
     * True between a guide-key press and either its release or the tick that opens the guide.
     */
    private boolean charging = false;
    /**
     * Wall-clock milliseconds when the current charge started; only meaningful while charging is
     * true.
     */
    private long chargeStart = 0;
    /**
     * Hold time in milliseconds needed before the guide opens; also the divisor for the charge
     * bar's fill.
     */
    private static final long CHARGE_MS = 1000;

    /**
     * Keeps the caller's screen so closing can return to it.
     */
    public HudLayoutScreen(class_437 parent) {
        super(class_2561.method_43470("Blockgame+ Layout Editor"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        // Adds a 100 by 20 Done button centred horizontally (x = width / 2 - 50) and 28 pixels
        // above the bottom edge; pressing it goes through method_25419, which saves before
        // leaving.
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Done"), btn -> this.method_25419())
                .method_46433(this.field_22789 / 2 - 50, this.field_22790 - 28).method_46437(100, 20)
                .method_46431());
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        // Dim is filled first so that everything drawn afterwards sits on top of it; the
        // background hook below is deliberately empty.
        graphics.method_25294(0, 0, this.field_22789, this.field_22790, DIM);

        // The config is read fresh each frame, so positions and scales changed by drag or scroll
        // show up on the next frame.
        ModConfig config = ModConfig.get();
        // Cleared before the widget sections; each hovered section overwrites it, so where
        // outlines overlap, the section drawn later (the minimap is last) is the one the guide key
        // will use.
        hoveredTarget = DragTarget.NONE;
        // The coin widget has no enabled check here or in the press and scroll handlers, so it is
        // always shown and always draggable.
        int wx = getCoinWidgetX(config), wy = getCoinWidgetY(config);
        float scale = config.widgetScale;

        // === Coin widget (balance + coin gain text) ===
        String balTxt = "Balance: " + CoinTracker.balance + "$";
        // Fixed sample string used only to size and show the gain line; isOverCoinWidget uses the
        // same string, so both must change together.
        String coinTxt = "+47 coin";
        int balW = (int)(field_22793.method_1727(balTxt) * scale);
        int balH = (int)(9 * scale);
        int coinW = (int)(field_22793.method_1727(coinTxt) * scale);
        int coinH = (int)(9 * scale);
        // Asks the coin feature where the gain text sits relative to the balance anchor for these
        // scaled sizes; the result is an x,y pixel offset added to the anchor.
        float[] rest = CoinHudFeature.restOffset(config, balW, balH, coinW, coinH);
        int coinX = wx + (int)rest[0], coinY = wy + (int)rest[1];
        drawHighlightedText(graphics, coinTxt, coinX, coinY, scale, 0xFF55FF55);
        drawHighlightedText(graphics, balTxt, wx, wy, scale, 0xFFFFFFFF);
        // The outline encloses both text lines plus 3 px; e.g. balance at (100,100) 60×9 and gain
        // at (100,112) 40×9 gives x1 = 97, y1 = 97, x2 = max(160,140)+3 = 163, y2 = max(109,121)+3
        // = 124.
        int x1 = Math.min(wx, coinX) - 3, y1 = Math.min(wy, coinY) - 3;
        int x2 = Math.max(wx + balW, coinX + coinW) + 3;
        int y2 = Math.max(wy + balH, coinY + coinH) + 3;
        // The hover box equals the drawn outline, including its 3 px padding on every side.
        boolean hovCoin = mouseX >= x1 && mouseX <= x2 && mouseY >= y1 && mouseY <= y2;
        if (hovCoin) hoveredTarget = DragTarget.COIN;
        graphics.method_49601(x1, y1, x2 - x1, y2 - y1, dragging == DragTarget.COIN || hovCoin ? BORDER_ACTIVE : BORDER_IDLE);

        // === Booty widget ===
        if (config.bootyTrackerEnabled && config.bootyWidgetEnabled) {
            // Bounds come back as [x, y, width, height] in pixels, the same layout used by the
            // other feature bounds in this file.
            int[] bb = BootyHudFeature.getWidgetBounds(this.field_22787, config);
            int bx = bb[0], by = bb[1];
            BootyHudFeature.renderWidget(graphics, this.field_22787, config);
            // Hover and outline extend 3 px past the bounds on every side, matching the padding
            // used for most other widgets in this method.
            boolean hovBooty = mouseX >= bx - 3 && mouseX <= bx + bb[2] + 3 && mouseY >= by - 3 && mouseY <= by + bb[3] + 3;
            if (hovBooty) hoveredTarget = DragTarget.BOOTY;
            graphics.method_49601(bx - 3, by - 3, bb[2] + 6, bb[3] + 6, dragging == DragTarget.BOOTY || hovBooty ? BORDER_ACTIVE : BORDER_IDLE);
        }

        // === Profile buff widget ===
        if (config.profileBuffEnabled && config.profileWidgetEnabled) {
            int[] pb = ProfileFeature.getWidgetBounds(this.field_22787, config);
            // Live buffs are drawn only once the tracker has parsed at least one buff and has a
            // positive read time; otherwise a two-line sample is shown at the same anchor.
            if (!ProfileTracker.parsedBuffs.isEmpty() && ProfileTracker.lastReadTime > 0) {
                ProfileFeature.renderWidget(graphics, this.field_22787, config);
            } else {
                // The second sample line is offset by one line height plus 2 px, scaled; at scale
                // 1.5 that is (int)(11 × 1.5) = 16 px below the title.
                drawHighlightedText(graphics, "Brew Buff", pb[0], pb[1], config.profileWidgetScale, 0xFFFFD700);
                drawHighlightedText(graphics, "  🧪 Water Breathing I  59m", pb[0], pb[1] + (int)((9 + 2) * config.profileWidgetScale), config.profileWidgetScale, 0xFFAAAAAA);
            }
            boolean hovProfile = mouseX >= pb[0] - 3 && mouseX <= pb[0] + pb[2] + 3 && mouseY >= pb[1] - 3 && mouseY <= pb[1] + pb[3] + 3;
            if (hovProfile) hoveredTarget = DragTarget.PROFILE;
            graphics.method_49601(pb[0] - 3, pb[1] - 3, pb[2] + 6, pb[3] + 6, dragging == DragTarget.PROFILE || hovProfile ? BORDER_ACTIVE : BORDER_IDLE);
        }

        // === Cooldown widget ===
        if (config.cooldownWidgetEnabled) {
            int[] cb = CooldownFeature.getWidgetBounds(this.field_22787, config);
            int cx = cb[0], cy = cb[1];
            // With no active cooldowns a single sample line keeps the widget visible and
            // grabbable.
            if (!CooldownTracker.hasActive()) {
                drawHighlightedText(graphics, "Sword  3.0s", cx, cy, config.cooldownWidgetScale, 0xFFFFD700);
            } else {
                CooldownFeature.renderWidget(graphics, this.field_22787, config);
            }
            boolean hovCooldown = mouseX >= cx - 3 && mouseX <= cx + cb[2] + 3 && mouseY >= cy - 3 && mouseY <= cy + cb[3] + 3;
            if (hovCooldown) hoveredTarget = DragTarget.COOLDOWN;
            graphics.method_49601(cx - 3, cy - 3, cb[2] + 6, cb[3] + 6, dragging == DragTarget.COOLDOWN || hovCooldown ? BORDER_ACTIVE : BORDER_IDLE);
        }

        // === XP Tracker widget ===
        if (config.xpTrackerEnabled && config.xpTrackerWidgetEnabled) {
            int[] xb = ProfessionFeature.getWidgetBounds(this.field_22787, config);
            // With no tracked professions a sample row is built instead of calling the feature's
            // renderer.
            if (!ProfessionTracker.professions.isEmpty()) {
                ProfessionFeature.renderWidget(graphics, this.field_22787, config);
            } else {
                // The preview entry goes through ProfessionFeature.rowText so the sample uses the
                // same row format as live rows.
                ProfessionTracker.Entry preview = new ProfessionTracker.Entry();
                preview.name = "Herbalism"; preview.level = 6; preview.percent = 0.226f;
                // The sample text is drawn 20 px to the right of the bounds' left edge.
                drawHighlightedText(graphics, ProfessionFeature.rowText(preview), xb[0] + 20, xb[1], config.xpTrackerWidgetScale, 0xFFFFFFFF);
            }
            boolean hovXp = mouseX >= xb[0] - 3 && mouseX <= xb[0] + xb[2] + 3 && mouseY >= xb[1] - 3 && mouseY <= xb[1] + xb[3] + 3;
            if (hovXp) hoveredTarget = DragTarget.XP_TRACKER;
            graphics.method_49601(xb[0] - 3, xb[1] - 3, xb[2] + 6, xb[3] + 6, dragging == DragTarget.XP_TRACKER || hovXp ? BORDER_ACTIVE : BORDER_IDLE);
        }

        // === Action bar ===
        if (config.actionBarEnabled) {
            // The action bar is rendered in either mode; only the outline and hover logic differ
            // below.
            ActionBarFeature.renderWidget(graphics, this.field_22787, config, true);
            // WHOLE mode gets one outline for the whole bar; any other mode outlines each segment
            // separately with a tighter 2 px padding.
            if (config.actionBarMode == ModConfig.ActionBarMode.WHOLE) {
                int[] ab = ActionBarFeature.getWidgetBounds(this.field_22787, config);
                boolean hov = mouseX >= ab[0] - 3 && mouseX <= ab[0] + ab[2] + 3 && mouseY >= ab[1] - 3 && mouseY <= ab[1] + ab[3] + 3;
                if (hov) hoveredTarget = DragTarget.ACTION_BAR;
                graphics.method_49601(ab[0] - 3, ab[1] - 3, ab[2] + 6, ab[3] + 6, dragging == DragTarget.ACTION_BAR || hov ? BORDER_ACTIVE : BORDER_IDLE);
            } else {
                // The segment list drives both drawing here and hit testing in the press, scroll
                // and index helpers, so those loops share the same indices.
                List<String> segs = ActionBarFeature.segmentsOrPlaceholder(config);
                for (int i = 0; i < segs.size(); i++) {
                    int[] sb = ActionBarFeature.getStatBounds(this.field_22787, config, i, segs);
                    boolean hov = mouseX >= sb[0] - 2 && mouseX <= sb[0] + sb[2] + 2 && mouseY >= sb[1] - 2 && mouseY <= sb[1] + sb[3] + 2;
                    // Only the segment whose index matches dragStatIndex is highlighted as
                    // selected during a drag.
                    boolean sel = dragging == DragTarget.ACTION_BAR_STAT && dragStatIndex == i;
                    // Which segment is hovered is not recorded; the guide only needs to know that
                    // some segment is.
                    if (hov) hoveredTarget = DragTarget.ACTION_BAR_STAT;
                    graphics.method_49601(sb[0] - 2, sb[1] - 2, sb[2] + 4, sb[3] + 4, sel || hov ? BORDER_ACTIVE : BORDER_IDLE);
                }
            }
        }

        // === Chat channel indicator ===
        if (config.chatChannelEnabled) {
            // The channel indicator is drawn and outlined whenever it is enabled, independent of
            // the action bar settings.
            ActionBarFeature.renderChannel(graphics, this.field_22787, config, true);
            int[] cb = ActionBarFeature.getChannelBounds(this.field_22787, config);
            boolean hov = mouseX >= cb[0] - 3 && mouseX <= cb[0] + cb[2] + 3 && mouseY >= cb[1] - 3 && mouseY <= cb[1] + cb[3] + 3;
            if (hov) hoveredTarget = DragTarget.CHANNEL;
            graphics.method_49601(cb[0] - 3, cb[1] - 3, cb[2] + 6, cb[3] + 6, dragging == DragTarget.CHANNEL || hov ? BORDER_ACTIVE : BORDER_IDLE);
        }


        // === Air widget ===
        if (config.airWidgetEnabled) {
            int[] airb = AirWidgetFeature.getWidgetBounds(this.field_22787, config);
            AirWidgetFeature.renderWidget(graphics, this.field_22787, config, true);
            boolean hovAir = mouseX >= airb[0] - 3 && mouseX <= airb[0] + airb[2] + 3 && mouseY >= airb[1] - 3 && mouseY <= airb[1] + airb[3] + 3;
            if (hovAir) hoveredTarget = DragTarget.AIR;
            graphics.method_49601(airb[0] - 3, airb[1] - 3, airb[2] + 6, airb[3] + 6, dragging == DragTarget.AIR || hovAir ? BORDER_ACTIVE : BORDER_IDLE);
        }

        // === Item tracker ===
        if (config.itemTrackerEnabled) {
            int[] itb = ItemTrackerFeature.getWidgetBounds(this.field_22787, config);
            ItemTrackerFeature.renderWidget(graphics, this.field_22787, config, true);
            boolean hovItem = mouseX >= itb[0] - 3 && mouseX <= itb[0] + itb[2] + 3 && mouseY >= itb[1] - 3 && mouseY <= itb[1] + itb[3] + 3;
            if (hovItem) hoveredTarget = DragTarget.ITEM_TRACKER;
            graphics.method_49601(itb[0] - 3, itb[1] - 3, itb[2] + 6, itb[3] + 6, dragging == DragTarget.ITEM_TRACKER || hovItem ? BORDER_ACTIVE : BORDER_IDLE);
        }

        // === Pickup widget ===
        if (config.pickupWidgetEnabled) {
            int[] pkb = PickupWidgetFeature.getWidgetBounds(this.field_22787, config);
            PickupWidgetFeature.renderWidget(graphics, this.field_22787, config, true);
            boolean hovPk = mouseX >= pkb[0] - 3 && mouseX <= pkb[0] + pkb[2] + 3 && mouseY >= pkb[1] - 3 && mouseY <= pkb[1] + pkb[3] + 3;
            if (hovPk) hoveredTarget = DragTarget.PICKUP;
            graphics.method_49601(pkb[0] - 3, pkb[1] - 3, pkb[2] + 6, pkb[3] + 6, dragging == DragTarget.PICKUP || hovPk ? BORDER_ACTIVE : BORDER_IDLE);
        }

        // === Pending approvals widget (admin only) ===
        if (config.pendingWidgetEnabled && "admin".equalsIgnoreCase(config.communityRole)) {
            // Shown only when the configured community role equals "admin" ignoring case; the
            // press and scroll handlers repeat this exact condition and must be kept in step with
            // it.
            int[] pab = PendingApprovalFeature.getWidgetBounds(this.field_22787, config);
            PendingApprovalFeature.render(graphics, this.field_22787, config, true);
            boolean hovPa = mouseX >= pab[0] - 3 && mouseX <= pab[0] + pab[2] + 3 && mouseY >= pab[1] - 3 && mouseY <= pab[1] + pab[3] + 3;
            if (hovPa) hoveredTarget = DragTarget.PENDING;
            graphics.method_49601(pab[0] - 3, pab[1] - 3, pab[2] + 6, pab[3] + 6, dragging == DragTarget.PENDING || hovPa ? BORDER_ACTIVE : BORDER_IDLE);
        }

        // === Party HUD ===
        if (config.partyHudEnabled) {
            // Party bounds are read before rendering and reused for hover and outline.
            int[] pyb = PartyFeature.getWidgetBounds(this.field_22787, config);
            PartyFeature.renderWidget(graphics, this.field_22787, config, true);
            boolean hovParty = mouseX >= pyb[0] - 3 && mouseX <= pyb[0] + pyb[2] + 3 && mouseY >= pyb[1] - 3 && mouseY <= pyb[1] + pyb[3] + 3;
            if (hovParty) hoveredTarget = DragTarget.PARTY;
            graphics.method_49601(pyb[0] - 3, pyb[1] - 3, pyb[2] + 6, pyb[3] + 6, dragging == DragTarget.PARTY || hovParty ? BORDER_ACTIVE : BORDER_IDLE);
        }

        // === Talent profiles ===
        if (config.talentProfilesEnabled && config.talentWidgetEnabled) {
            // Needs both the talent feature and its widget flag, the same pair checked in the
            // press and scroll handlers.
            int[] tb = TalentWidgetFeature.getWidgetBounds(this.field_22787, config);
            TalentWidgetFeature.renderWidget(graphics, this.field_22787, config);
            boolean hovTal = mouseX >= tb[0] - 3 && mouseX <= tb[0] + tb[2] + 3 && mouseY >= tb[1] - 3 && mouseY <= tb[1] + tb[3] + 3;
            if (hovTal) hoveredTarget = DragTarget.TALENT;
            graphics.method_49601(tb[0] - 3, tb[1] - 3, tb[2] + 6, tb[3] + 6, dragging == DragTarget.TALENT || hovTal ? BORDER_ACTIVE : BORDER_IDLE);
        }

        // === Minimap ===
        if (config.minimapEnabled) {
            // Drawn last among the widgets, so its outline covers any earlier ones and its hover
            // wins hoveredTarget.
            int[] mb = MinimapFeature.getWidgetBounds(this.field_22787, config);
            MinimapFeature.renderMinimap(graphics, this.field_22787, config);
            boolean hovMap = mouseX >= mb[0] - 3 && mouseX <= mb[0] + mb[2] + 3 && mouseY >= mb[1] - 3 && mouseY <= mb[1] + mb[3] + 3;
            if (hovMap) hoveredTarget = DragTarget.MINIMAP;
            graphics.method_49601(mb[0] - 3, mb[1] - 3, mb[2] + 6, mb[3] + 6, dragging == DragTarget.MINIMAP || hovMap ? BORDER_ACTIVE : BORDER_IDLE);
        }

        // Title + hints
        graphics.method_27534(field_22793,
                class_2561.method_43470("§7Drag to move • Scroll over a widget to resize • §f[H]§7 guide"),
                this.field_22789 / 2, 8, 0xFFFFFF);
        // The scale summary covers only the coin, booty, buff, cooldown and XP widgets; the booty
        // part appears whenever the booty tracker is enabled, even if its widget flag is off.
        graphics.method_27534(field_22793,
                class_2561.method_43470("§7Coin scale: " + String.format("%.1f", config.widgetScale) + "x"
                        + (config.bootyTrackerEnabled ? "   §7Booty scale: " + String.format("%.1f", config.bootyWidgetScale) + "x" : "")
                        + (config.profileBuffEnabled && config.profileWidgetEnabled ? "   §7Buffs scale: " + String.format("%.1f", config.profileWidgetScale) + "x" : "")
                        + (config.cooldownWidgetEnabled ? "   §7CD scale: " + String.format("%.1f", config.cooldownWidgetScale) + "x" : "")
                        + (config.xpTrackerEnabled && config.xpTrackerWidgetEnabled ? "   §7XP scale: " + String.format("%.1f", config.xpTrackerWidgetScale) + "x" : "")),
                this.field_22789 / 2, 20, 0xFFFFFF);

        // === Charge bar (overlays everything including title) ===
        if (charging) {
            // Progress is elapsed time over CHARGE_MS capped at 1; after 500 ms p = 0.5 and the
            // fill is (int)(46 × 0.5) = 23 px.
            float p = Math.min(1f, (System.currentTimeMillis() - chargeStart) / (float)CHARGE_MS);
            int bw = 46, bh = 5;
            // Centres the bar on the cursor but keeps it 2 px inside both screen edges; with width
            // 400 and mouseX 390, mouseX - 23 = 367 is capped at 400 - 46 - 2 = 352.
            int bx = Math.max(2, Math.min(this.field_22789 - bw - 2, mouseX - bw / 2));
            // Sits 18 px above the cursor but never above y = 12, which leaves room for the label
            // drawn 11 px higher.
            int by = Math.max(12, mouseY - 18);
            class_4587 pose = graphics.method_51448();
            pose.method_22903();
            // Depth offset 400 is above the 200 used by drawHighlightedText, keeping the bar in
            // front of the sample text; the matching pop below restores the previous transform.
            pose.method_46416(0.0f, 0.0f, 400.0f);
            // Drawn in three layers: a 1 px black frame, a dark track, then the blue fill whose
            // width grows with p.
            graphics.method_25294(bx - 1, by - 1, bx + bw + 1, by + bh + 1, 0xFF000000);
            graphics.method_25294(bx, by, bx + bw, by + bh, 0xFF303030);
            graphics.method_25294(bx, by, bx + (int)(bw * p), by + bh, 0xFF55C8FF);
            graphics.method_51433(field_22793, "§fGuide", bx + bw / 2 - field_22793.method_1727("Guide") / 2, by - 11, 0xFFFFFFFF, true);
            pose.method_22909();
        }

        super.method_25394(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public void method_25420(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        // The dim is drawn in the render method instead: the base render's background would cover the widgets.
    }

    /** Draw text at an absolute position with scale and a background highlight. */
    private void drawHighlightedText(class_332 graphics, String text, int x, int y, float scale, int color) {
        // The saved and restored matrix state keeps this translation and scale from affecting
        // anything drawn after the call.
        class_4587 pose = graphics.method_51448();
        pose.method_22903();
        // Translating to the target point first means scaling happens about the text's top-left
        // corner, so the anchor stays put as scale changes.
        pose.method_46416(x, y, 200.0f);
        pose.method_22905(scale, scale, 1.0f);
        int w = field_22793.method_1727(text);
        // Nine pixels is taken as the unscaled line height, the same value used for widget sizing
        // in render and isOverCoinWidget.
        int h = 9;
        // The backdrop is filled in unscaled units, so it scales with the text; at scale 2 a 40 px
        // string gets an 88 px wide box (40 + 4 padding, doubled).
        graphics.method_25294(-2, -2, w + 2, h + 2, 0x80000000);
        graphics.method_51433(field_22793, text, 0, 0, color, true);
        pose.method_22909();
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        // Only the left button starts a drag; other buttons and misses fall through to the base
        // handler.
        if (button == 0) {
            ModConfig config = ModConfig.get();
            // Check each widget for drag hit
            if (config.minimapEnabled) {
                // Widgets are tested in a fixed order and the first hit wins, so where widgets
                // overlap the one earlier in this list is grabbed even if another is outlined as
                // hovered.
                int[] mb = MinimapFeature.getWidgetBounds(this.field_22787, config);
                // The minimap press test has no padding, unlike its 3 px hover outline, so a click
                // on the outline margin does not grab it.
                if (mouseX >= mb[0] && mouseX <= mb[0] + mb[2] && mouseY >= mb[1] && mouseY <= mb[1] + mb[3]) {
                    dragging = DragTarget.MINIMAP;
                    dragOffsetX = mouseX - mb[0]; dragOffsetY = mouseY - mb[1]; return true;
                }
            }
            if (config.bootyTrackerEnabled && config.bootyWidgetEnabled
                    && isOverBootyWidget(mouseX, mouseY, config)) {
                dragging = DragTarget.BOOTY;
                // For this widget the offset is measured from the stored fraction times the screen
                // size rather than from the bounds; e.g. bootyWidgetX 0.25 on a 400 px screen
                // gives 100, a click at 130 stores 30, and dragging to 230 writes (230 - 30) / 400
                // = 0.5.
                dragOffsetX = mouseX - config.bootyWidgetX * this.field_22789;
                dragOffsetY = mouseY - config.bootyWidgetY * this.field_22790;
                return true;
            }
            if (config.profileBuffEnabled && config.profileWidgetEnabled
                    && isOverProfileWidget(mouseX, mouseY, config)) {
                dragging = DragTarget.PROFILE;
                dragOffsetX = mouseX - config.profileWidgetX * this.field_22789;
                dragOffsetY = mouseY - config.profileWidgetY * this.field_22790;
                return true;
            }
            if (config.cooldownWidgetEnabled && isOverCooldownWidget(mouseX, mouseY, config)) {
                dragging = DragTarget.COOLDOWN;
                dragOffsetX = mouseX - config.cooldownWidgetX * this.field_22789;
                dragOffsetY = mouseY - config.cooldownWidgetY * this.field_22790;
                return true;
            }
            if (config.xpTrackerEnabled && config.xpTrackerWidgetEnabled && isOverXpTrackerWidget(mouseX, mouseY, config)) {
                dragging = DragTarget.XP_TRACKER;
                dragOffsetX = mouseX - config.xpTrackerWidgetX * this.field_22789;
                dragOffsetY = mouseY - config.xpTrackerWidgetY * this.field_22790;
                return true;
            }
            if (config.actionBarEnabled) {
                if (config.actionBarMode == ModConfig.ActionBarMode.WHOLE) {
                    // For the action bar and the widgets below the offset is taken from the
                    // bounds' top-left corner, so dragging stores that corner's new position as a
                    // fraction.
                    int[] ab = ActionBarFeature.getWidgetBounds(this.field_22787, config);
                    if (mouseX >= ab[0] - 3 && mouseX <= ab[0] + ab[2] + 3 && mouseY >= ab[1] - 3 && mouseY <= ab[1] + ab[3] + 3) {
                        dragging = DragTarget.ACTION_BAR; dragOffsetX = mouseX - ab[0]; dragOffsetY = mouseY - ab[1]; return true;
                    }
                } else {
                    List<String> segs = ActionBarFeature.segmentsOrPlaceholder(config);
                    for (int i = 0; i < segs.size(); i++) {
                        int[] sb = ActionBarFeature.getStatBounds(this.field_22787, config, i, segs);
                        if (mouseX >= sb[0] - 2 && mouseX <= sb[0] + sb[2] + 2 && mouseY >= sb[1] - 2 && mouseY <= sb[1] + sb[3] + 2) {
                            // The segment index is kept so the drag handler can pass it to
                            // ActionBarFeature.setStatPos for that one segment.
                            dragging = DragTarget.ACTION_BAR_STAT; dragStatIndex = i; dragOffsetX = mouseX - sb[0]; dragOffsetY = mouseY - sb[1]; return true;
                        }
                    }
                }
            }
            // Bounds are fetched a second time after the hit test to compute the grab offset from
            // their corner.
            if (config.chatChannelEnabled && isOverChannel(mouseX, mouseY, config)) {
                int[] cb = ActionBarFeature.getChannelBounds(this.field_22787, config);
                dragging = DragTarget.CHANNEL; dragOffsetX = mouseX - cb[0]; dragOffsetY = mouseY - cb[1]; return true;
            }
            if (config.partyHudEnabled && isOverPartyWidget(mouseX, mouseY, config)) {
                int[] pyb = PartyFeature.getWidgetBounds(this.field_22787, config);
                dragging = DragTarget.PARTY; dragOffsetX = mouseX - pyb[0]; dragOffsetY = mouseY - pyb[1]; return true;
            }
            if (config.airWidgetEnabled && isOverAirWidget(mouseX, mouseY, config)) {
                int[] airb = AirWidgetFeature.getWidgetBounds(this.field_22787, config);
                dragging = DragTarget.AIR; dragOffsetX = mouseX - airb[0]; dragOffsetY = mouseY - airb[1]; return true;
            }
            if (config.itemTrackerEnabled && isOverItemTrackerWidget(mouseX, mouseY, config)) {
                int[] itb = ItemTrackerFeature.getWidgetBounds(this.field_22787, config);
                dragging = DragTarget.ITEM_TRACKER; dragOffsetX = mouseX - itb[0]; dragOffsetY = mouseY - itb[1]; return true;
            }
            if (config.pickupWidgetEnabled && isOverPickupWidget(mouseX, mouseY, config)) {
                int[] pkb = PickupWidgetFeature.getWidgetBounds(this.field_22787, config);
                dragging = DragTarget.PICKUP; dragOffsetX = mouseX - pkb[0]; dragOffsetY = mouseY - pkb[1]; return true;
            }
            if (config.pendingWidgetEnabled && "admin".equalsIgnoreCase(config.communityRole)
                    && isOverPendingWidget(mouseX, mouseY, config)) {
                int[] pab = PendingApprovalFeature.getWidgetBounds(this.field_22787, config);
                dragging = DragTarget.PENDING; dragOffsetX = mouseX - pab[0]; dragOffsetY = mouseY - pab[1]; return true;
            }
            if (config.talentProfilesEnabled && config.talentWidgetEnabled && isOverTalentWidget(mouseX, mouseY, config)) {
                dragging = DragTarget.TALENT; dragOffsetX = mouseX - config.talentWidgetX * this.field_22789; dragOffsetY = mouseY - config.talentWidgetY * this.field_22790; return true;
            }
            // The coin widget is tested last, so any other widget overlapping it takes the press.
            if (isOverCoinWidget(mouseX, mouseY, config)) {
                dragging = DragTarget.COIN;
                dragOffsetX = mouseX - getCoinWidgetX(config);
                dragOffsetY = mouseY - getCoinWidgetY(config);
                return true;
            }
        }
        // Clicks that hit no widget, and non-left buttons, still reach the base handler.
        return super.method_25402(mouseX, mouseY, button);
    }

    @Override
    public boolean method_25403(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        // Drags are ignored unless a target was set by a left press; returning true below consumes
        // the event either way.
        if (button == 0 && dragging != DragTarget.NONE) {
            ModConfig config = ModConfig.get();
            if (dragging == DragTarget.COIN) {
                // New position is the cursor minus the grab offset, divided by the screen size;
                // e.g. width 400, mouseX 250, offset 10 gives 0.6.
                float nx = (float)((mouseX - dragOffsetX) / this.field_22789);
                float ny = (float)((mouseY - dragOffsetY) / this.field_22790);
                // Fractions are clamped to 0..0.98 horizontally and 0..0.95 vertically so the
                // anchor cannot reach the right or bottom edge; an unclamped 0.9975 becomes 0.98.
                config.balanceWidgetX = Math.max(0f, Math.min(0.98f, nx));
                config.balanceWidgetY = Math.max(0f, Math.min(0.95f, ny));
            } else if (dragging == DragTarget.BOOTY) {
                float nx = (float)((mouseX - dragOffsetX) / this.field_22789);
                float ny = (float)((mouseY - dragOffsetY) / this.field_22790);
                config.bootyWidgetX = Math.max(0f, Math.min(0.98f, nx));
                config.bootyWidgetY = Math.max(0f, Math.min(0.95f, ny));
            } else if (dragging == DragTarget.PROFILE) {
                float nx = (float)((mouseX - dragOffsetX) / this.field_22789);
                float ny = (float)((mouseY - dragOffsetY) / this.field_22790);
                config.profileWidgetX = Math.max(0f, Math.min(0.98f, nx));
                config.profileWidgetY = Math.max(0f, Math.min(0.95f, ny));
            } else if (dragging == DragTarget.COOLDOWN) {
                float nx = (float)((mouseX - dragOffsetX) / this.field_22789);
                float ny = (float)((mouseY - dragOffsetY) / this.field_22790);
                config.cooldownWidgetX = Math.max(0f, Math.min(0.98f, nx));
                config.cooldownWidgetY = Math.max(0f, Math.min(0.95f, ny));
            } else if (dragging == DragTarget.ACTION_BAR) {
                float nx = (float)((mouseX - dragOffsetX) / this.field_22789);
                float ny = (float)((mouseY - dragOffsetY) / this.field_22790);
                config.actionBarWidgetX = Math.max(0f, Math.min(0.98f, nx));
                config.actionBarWidgetY = Math.max(0f, Math.min(0.95f, ny));
            } else if (dragging == DragTarget.ACTION_BAR_STAT) {
                float nx = (float)((mouseX - dragOffsetX) / this.field_22789);
                float ny = (float)((mouseY - dragOffsetY) / this.field_22790);
                // Split segments have no config fields written here; the feature stores the
                // clamped position for the dragged index.
                ActionBarFeature.setStatPos(config, dragStatIndex,
                        Math.max(0f, Math.min(0.98f, nx)), Math.max(0f, Math.min(0.95f, ny)));
            } else if (dragging == DragTarget.CHANNEL) {
                float nx = (float)((mouseX - dragOffsetX) / this.field_22789);
                float ny = (float)((mouseY - dragOffsetY) / this.field_22790);
                config.chatChannelX = Math.max(0f, Math.min(0.98f, nx));
                config.chatChannelY = Math.max(0f, Math.min(0.95f, ny));
            } else if (dragging == DragTarget.XP_TRACKER) {
                float nx = (float)((mouseX - dragOffsetX) / this.field_22789);
                float ny = (float)((mouseY - dragOffsetY) / this.field_22790);
                config.xpTrackerWidgetX = Math.max(0f, Math.min(0.98f, nx));
                config.xpTrackerWidgetY = Math.max(0f, Math.min(0.95f, ny));
            } else if (dragging == DragTarget.PARTY) {
                float nx = (float)((mouseX - dragOffsetX) / this.field_22789);
                float ny = (float)((mouseY - dragOffsetY) / this.field_22790);
                config.partyWidgetX = Math.max(0f, Math.min(0.98f, nx));
                config.partyWidgetY = Math.max(0f, Math.min(0.95f, ny));
            } else if (dragging == DragTarget.AIR) {
                float nx = (float)((mouseX - dragOffsetX) / this.field_22789);
                float ny = (float)((mouseY - dragOffsetY) / this.field_22790);
                config.airWidgetX = Math.max(0f, Math.min(0.98f, nx));
                config.airWidgetY = Math.max(0f, Math.min(0.95f, ny));
            } else if (dragging == DragTarget.ITEM_TRACKER) {
                float nx = (float)((mouseX - dragOffsetX) / this.field_22789);
                float ny = (float)((mouseY - dragOffsetY) / this.field_22790);
                config.itemTrackerX = Math.max(0f, Math.min(0.98f, nx));
                config.itemTrackerY = Math.max(0f, Math.min(0.95f, ny));
            } else if (dragging == DragTarget.PICKUP) {
                float nx = (float)((mouseX - dragOffsetX) / this.field_22789);
                float ny = (float)((mouseY - dragOffsetY) / this.field_22790);
                config.pickupWidgetX = Math.max(0f, Math.min(0.98f, nx));
                config.pickupWidgetY = Math.max(0f, Math.min(0.95f, ny));
            } else if (dragging == DragTarget.PENDING) {
                float nx = (float)((mouseX - dragOffsetX) / this.field_22789);
                float ny = (float)((mouseY - dragOffsetY) / this.field_22790);
                config.pendingWidgetX = Math.max(0f, Math.min(0.98f, nx));
                config.pendingWidgetY = Math.max(0f, Math.min(0.95f, ny));
            } else if (dragging == DragTarget.TALENT) {
                float nx = (float)((mouseX - dragOffsetX) / this.field_22789);
                float ny = (float)((mouseY - dragOffsetY) / this.field_22790);
                config.talentWidgetX = Math.max(0f, Math.min(0.98f, nx));
                config.talentWidgetY = Math.max(0f, Math.min(0.95f, ny));
            } else if (dragging == DragTarget.MINIMAP) {
                // The minimap size is clamped to the same 60..260 range the scroll handler
                // enforces before it is used as a divisor term.
                int size = Math.max(60, Math.min(260, config.minimapSize));
                // Position is a percentage of the free space left after the map's size;
                // Math.max(1, …) keeps the divisor positive when the map is as large as the
                // screen.
                int denomX = Math.max(1, this.field_22789 - size), denomY = Math.max(1, this.field_22790 - size);
                // E.g. size 100 on a 400 px wide screen gives denomX 300, and a corner at 150
                // stores round(150 / 300 × 100) = 50, clamped to 0..100.
                config.minimapPosX = (int) Math.max(0, Math.min(100, Math.round((mouseX - dragOffsetX) / denomX * 100.0)));
                config.minimapPosY = (int) Math.max(0, Math.min(100, Math.round((mouseY - dragOffsetY) / denomY * 100.0)));
            }
            return true;
        }
        // Non-left buttons, or drags with no target, go to the base handler.
        return super.method_25403(mouseX, mouseY, button, deltaX, deltaY);
    }

    @Override
    public boolean method_25406(double mouseX, double mouseY, int button) {
        // Releasing the left button ends any drag; the segment index is reset so no segment stays
        // highlighted.
        if (button == 0) {
            dragging = DragTarget.NONE;
            dragStatIndex = -1;
        }
        return super.method_25406(mouseX, mouseY, button);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Only vertical scroll resizes; horizontal-only scroll goes straight to the base handler.
        if (scrollY != 0) {
            ModConfig config = ModConfig.get();
            // Each scroll notch changes scale by 0.1 regardless of how far the wheel moved.
            float step = scrollY > 0 ? 0.1f : -0.1f;
            // Widgets are tested in the same order as in the press handler, and the first widget
            // under the cursor is the only one resized.
            if (config.minimapEnabled) {
                int[] mb = MinimapFeature.getWidgetBounds(this.field_22787, config);
                if (mouseX >= mb[0] - 3 && mouseX <= mb[0] + mb[2] + 3 && mouseY >= mb[1] - 3 && mouseY <= mb[1] + mb[3] + 3) {
                    // The minimap resizes in 10 px steps within 60..260 instead of using the scale
                    // step.
                    config.minimapSize = Math.max(60, Math.min(260, config.minimapSize + (scrollY > 0 ? 10 : -10)));
                    return true;
                }
            }
            // Resize whichever widget is under the cursor
            if (config.bootyTrackerEnabled && config.bootyWidgetEnabled
                    && isOverBootyWidget(mouseX, mouseY, config)) {
                config.bootyWidgetScale = clampScale(config.bootyWidgetScale + step);
                return true;
            }
            if (config.profileBuffEnabled && config.profileWidgetEnabled
                    && isOverProfileWidget(mouseX, mouseY, config)) {
                config.profileWidgetScale = clampScale(config.profileWidgetScale + step);
                return true;
            }
            if (config.cooldownWidgetEnabled && isOverCooldownWidget(mouseX, mouseY, config)) {
                config.cooldownWidgetScale = clampScale(config.cooldownWidgetScale + step);
                return true;
            }
            if (config.xpTrackerEnabled && config.xpTrackerWidgetEnabled && isOverXpTrackerWidget(mouseX, mouseY, config)) {
                config.xpTrackerWidgetScale = clampScale(config.xpTrackerWidgetScale + step);
                return true;
            }
            if (config.actionBarEnabled) {
                // In SPLIT mode only the segment under the cursor is resized, through the
                // feature's per-segment scale getter and setter.
                if (config.actionBarMode == ModConfig.ActionBarMode.SPLIT) {
                    int idx = actionBarStatIndexAt(mouseX, mouseY, config);
                    if (idx >= 0) {
                        ActionBarFeature.setStatScale(config, idx, clampScale(ActionBarFeature.statScale(config, idx) + step));
                        return true;
                    }
                } else if (isOverActionBar(mouseX, mouseY, config)) {
                    config.actionBarScale = clampScale(config.actionBarScale + step);
                    return true;
                }
            }
            if (config.chatChannelEnabled && isOverChannel(mouseX, mouseY, config)) {
                config.chatChannelScale = clampScale(config.chatChannelScale + step);
                return true;
            }
            if (config.partyHudEnabled && isOverPartyWidget(mouseX, mouseY, config)) {
                config.partyWidgetScale = clampScale(config.partyWidgetScale + step);
                return true;
            }
            if (config.airWidgetEnabled && isOverAirWidget(mouseX, mouseY, config)) {
                config.airWidgetScale = clampScale(config.airWidgetScale + step);
                return true;
            }
            if (config.itemTrackerEnabled && isOverItemTrackerWidget(mouseX, mouseY, config)) {
                config.itemTrackerScale = clampScale(config.itemTrackerScale + step);
                return true;
            }
            if (config.pickupWidgetEnabled && isOverPickupWidget(mouseX, mouseY, config)) {
                config.pickupWidgetScale = clampScale(config.pickupWidgetScale + step);
                return true;
            }
            if (config.pendingWidgetEnabled && "admin".equalsIgnoreCase(config.communityRole)
                    && isOverPendingWidget(mouseX, mouseY, config)) {
                config.pendingWidgetScale = clampScale(config.pendingWidgetScale + step);
                return true;
            }
            if (config.talentProfilesEnabled && config.talentWidgetEnabled && isOverTalentWidget(mouseX, mouseY, config)) {
                config.talentWidgetScale = clampScale(config.talentWidgetScale + step);
                return true;
            }
            // The coin widget is resized last and needs no enabled flag, matching how it is always
            // drawn.
            if (isOverCoinWidget(mouseX, mouseY, config)) {
                config.widgetScale = clampScale(config.widgetScale + step);
                return true;
            }
        }
        // Scrolls that hit no widget still reach the base handler.
        return super.method_25401(mouseX, mouseY, scrollX, scrollY);
    }

    /**
     * Rounds to two decimals and keeps the result in 0.5..3.0, so float drift from repeated 0.1
     * steps does not accumulate; e.g. 2.95 + 0.1 = 3.05 becomes 3.0 and 0.5 - 0.1 becomes 0.5.
     */
    private static float clampScale(float s) {
        return Math.max(0.5f, Math.min(3.0f, Math.round(s * 100f) / 100f));
    }

    /**
     * Converts the stored coin anchor fractions to pixels, truncating; e.g. 0.25 on a 400 px wide
     * screen is 100.
     */
    private int getCoinWidgetX(ModConfig config) { return (int)(config.balanceWidgetX * this.field_22789); }
    private int getCoinWidgetY(ModConfig config) { return (int)(config.balanceWidgetY * this.field_22790); }

    /**
     * Hit tests in this group pad the feature's [x, y, w, h] bounds by 4 px on every side, one
     * pixel more than the outlines drawn by render.
     */
    private boolean isOverTalentWidget(double mx, double my, ModConfig config) {
        int[] b = TalentWidgetFeature.getWidgetBounds(this.field_22787, config);
        return mx >= b[0] - 3 && mx <= b[0] + b[2] + 3 && my >= b[1] - 3 && my <= b[1] + b[3] + 3;
    }

    /**
     * Recomputes the coin geometry exactly as render does, using the same sample text and
     * restOffset call, so any change to one must be copied to the other.
     */
    private boolean isOverCoinWidget(double mx, double my, ModConfig config) {
        float scale = config.widgetScale;
        String bal = "Balance: " + CoinTracker.balance + "$", coin = "+47 coin";
        int balW = (int)(field_22793.method_1727(bal) * scale), balH = (int)(9 * scale);
        int coinW = (int)(field_22793.method_1727(coin) * scale), coinH = (int)(9 * scale);
        float[] rest = CoinHudFeature.restOffset(config, balW, balH, coinW, coinH);
        int wx = getCoinWidgetX(config), wy = getCoinWidgetY(config);
        // The box encloses both the balance line and the offset gain line, padded by 4 px.
        int x1 = Math.min(wx, wx + (int)rest[0]) - 4, y1 = Math.min(wy, wy + (int)rest[1]) - 4;
        int x2 = Math.max(wx + balW, wx + (int)rest[0] + coinW) + 4, y2 = Math.max(wy + balH, wy + (int)rest[1] + coinH) + 4;
        return mx >= x1 && mx <= x2 && my >= y1 && my <= y2;
    }

    private boolean isOverBootyWidget(double mx, double my, ModConfig config) {
        int[] bb = BootyHudFeature.getWidgetBounds(this.field_22787, config);
        return mx >= bb[0] - 4 && mx <= bb[0] + bb[2] + 4
                && my >= bb[1] - 4 && my <= bb[1] + bb[3] + 4;
    }

    private boolean isOverProfileWidget(double mx, double my, ModConfig config) {
        int[] pb = ProfileFeature.getWidgetBounds(this.field_22787, config);
        return mx >= pb[0] - 4 && mx <= pb[0] + pb[2] + 4 && my >= pb[1] - 4 && my <= pb[1] + pb[3] + 4;
    }

    private boolean isOverCooldownWidget(double mx, double my, ModConfig config) {
        int[] cb = CooldownFeature.getWidgetBounds(this.field_22787, config);
        return mx >= cb[0] - 4 && mx <= cb[0] + cb[2] + 4 && my >= cb[1] - 4 && my <= cb[1] + cb[3] + 4;
    }

    private boolean isOverXpTrackerWidget(double mx, double my, ModConfig config) {
        int[] xb = ProfessionFeature.getWidgetBounds(this.field_22787, config);
        return mx >= xb[0] - 4 && mx <= xb[0] + xb[2] + 4 && my >= xb[1] - 4 && my <= xb[1] + xb[3] + 4;
    }

    /**
     * Returns false when the action bar is off, so callers need not check the enabled flag
     * themselves.
     */
    private boolean isOverActionBar(double mx, double my, ModConfig config) {
        if (!config.actionBarEnabled) return false;
        if (config.actionBarMode == ModConfig.ActionBarMode.WHOLE) {
            int[] ab = ActionBarFeature.getWidgetBounds(this.field_22787, config);
            return mx >= ab[0] - 4 && mx <= ab[0] + ab[2] + 4 && my >= ab[1] - 4 && my <= ab[1] + ab[3] + 4;
        }
        // Outside WHOLE mode the bar counts as hovered if any segment, padded by 2 px, contains
        // the point.
        List<String> segs = ActionBarFeature.segmentsOrPlaceholder(config);
        for (int i = 0; i < segs.size(); i++) {
            int[] sb = ActionBarFeature.getStatBounds(this.field_22787, config, i, segs);
            if (mx >= sb[0] - 2 && mx <= sb[0] + sb[2] + 2 && my >= sb[1] - 2 && my <= sb[1] + sb[3] + 2) return true;
        }
        return false;
    }

    private boolean isOverPartyWidget(double mx, double my, ModConfig config) {
        int[] pyb = PartyFeature.getWidgetBounds(this.field_22787, config);
        return mx >= pyb[0] - 4 && mx <= pyb[0] + pyb[2] + 4 && my >= pyb[1] - 4 && my <= pyb[1] + pyb[3] + 4;
    }
    private boolean isOverItemTrackerWidget(double mx, double my, ModConfig config) {
        int[] itb = ItemTrackerFeature.getWidgetBounds(this.field_22787, config);
        return mx >= itb[0] - 4 && mx <= itb[0] + itb[2] + 4 && my >= itb[1] - 4 && my <= itb[1] + itb[3] + 4;
    }
    private boolean isOverPickupWidget(double mx, double my, ModConfig config) {
        int[] pkb = PickupWidgetFeature.getWidgetBounds(this.field_22787, config);
        return mx >= pkb[0] - 4 && mx <= pkb[0] + pkb[2] + 4 && my >= pkb[1] - 4 && my <= pkb[1] + pkb[3] + 4;
    }
    private boolean isOverPendingWidget(double mx, double my, ModConfig config) {
        int[] pab = PendingApprovalFeature.getWidgetBounds(this.field_22787, config);
        return mx >= pab[0] - 4 && mx <= pab[0] + pab[2] + 4 && my >= pab[1] - 4 && my <= pab[1] + pab[3] + 4;
    }

    private boolean isOverAirWidget(double mx, double my, ModConfig config) {
        int[] airb = AirWidgetFeature.getWidgetBounds(this.field_22787, config);
        return mx >= airb[0] - 4 && mx <= airb[0] + airb[2] + 4 && my >= airb[1] - 4 && my <= airb[1] + airb[3] + 4;
    }

    private boolean isOverChannel(double mx, double my, ModConfig config) {
        int[] cb = ActionBarFeature.getChannelBounds(this.field_22787, config);
        return mx >= cb[0] - 4 && mx <= cb[0] + cb[2] + 4 && my >= cb[1] - 4 && my <= cb[1] + cb[3] + 4;
    }

    /**
     * Same segment test as the press and render loops; returns the first matching index so
     * overlapping segments resolve to the lower one.
     */
    private int actionBarStatIndexAt(double mx, double my, ModConfig config) {
        List<String> segs = ActionBarFeature.segmentsOrPlaceholder(config);
        for (int i = 0; i < segs.size(); i++) {
            int[] sb = ActionBarFeature.getStatBounds(this.field_22787, config, i, segs);
            if (mx >= sb[0] - 2 && mx <= sb[0] + sb[2] + 2 && my >= sb[1] - 2 && my <= sb[1] + sb[3] + 2) return i;
        }
        // -1 tells the scroll handler that no segment is under the cursor.
        return -1;
    }

    /** True for H or for the key bound to the guide keybinding. */
    private boolean isHelpKey(int keyCode, int scanCode) {
        return keyCode == GLFW.GLFW_KEY_H
                || (BlockgamePlusClient.openHelpKey != null && BlockgamePlusClient.openHelpKey.method_1417(keyCode, scanCode));
    }

    /**
     * Pressing the guide key starts a charge instead of acting at once; the tick method completes
     * it.
     */
    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (isHelpKey(keyCode, scanCode)) {
            // A press while already charging, such as a repeated key-down, keeps the original
            // start time so holding the key does not restart the bar.
            if (!charging) { charging = true; chargeStart = System.currentTimeMillis(); }
            return true;
        }
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    /**
     * Releasing the guide key before CHARGE_MS elapses cancels the charge, so a short tap never
     * opens the guide.
     */
    @Override
    public boolean method_16803(int keyCode, int scanCode, int modifiers) {
        if (isHelpKey(keyCode, scanCode)) {
            charging = false;
            return true;
        }
        return super.method_16803(keyCode, scanCode, modifiers);
    }

    @Override
    public void method_25393() {
        // Checked every tick rather than in render; once the hold reaches CHARGE_MS, charging is
        // cleared first so the guide opens only once per hold.
        if (charging && System.currentTimeMillis() - chargeStart >= CHARGE_MS) {
            charging = false;
            String section;
            // Uses hoveredTarget from the most recent render frame, so the section follows the
            // cursor at the moment the charge completes.
            switch (hoveredTarget) {
                case COIN: section = "coin-counter"; break;
                case BOOTY: section = "booty"; break;
                case PROFILE: section = "profile-buffs"; break;
                case COOLDOWN: section = "cooldown"; break;
                case XP_TRACKER: section = "xp-tracker"; break;
                case ACTION_BAR: case ACTION_BAR_STAT: section = "action-bar"; break;
                case CHANNEL: section = "chat-channel"; break;
                case PARTY: section = "party-hud"; break;
                case AIR: section = "air"; break;
                case MINIMAP: section = "minimap"; break;
                // Targets without a case here, including NONE, the talent, item tracker, pickup
                // and pending widgets, pass a null section.
                default: section = null; break;
            }
            // This editor is passed as the help screen's parent.
            this.field_22787.method_1507(new HelpScreen(this, section));
        }
    }

    @Override
    public void method_25419() {
        // Drag and scroll edits go straight into the config instance as they happen; this screen
        // persists them here when it closes.
        AutoConfig.getConfigHolder(ModConfig.class).save();
        // The switch back to the parent screen is skipped when the field_22787 reference is null,
        // but the save above still runs.
        if (this.field_22787 != null) this.field_22787.method_1507(parent);
    }

    /**
     * Answers false for this base-screen flag.
     */
    @Override
    public boolean method_25421() { return false; }
}
