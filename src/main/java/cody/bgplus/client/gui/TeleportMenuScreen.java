/*
 * Shows the saved teleport spots from the mod config as a centred, scrollable panel with one row
 * per visible spot. Each row has a name button that runs that spot's command and an Edit button
 * that opens the edit screen for that list index. The init method rebuilds the whole layout and
 * button set on every open and on every scroll step. scrollOffset is the only state kept between
 * rebuilds, and init clamps it against the current list size. Rendering draws the panel frame
 * first and the buttons on top of it.
 */
package cody.bgplus.client.gui;

import cody.bgplus.client.config.ModConfig;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/**
 * The in-menu Teleport Spots browser - a clean list of the player's saved
 * teleport points. Click a name to run its /command (then close), or use the
 * Edit button (or the "+ Add Spot" button) to create / modify entries in
 * {@link TeleportEditScreen}.
 *
 * The list scrolls with the mouse wheel. Entries come from
 * {@code ModConfig.teleportSpots}.
 */
@Environment(EnvType.CLIENT)
public class TeleportMenuScreen extends class_437 {

    private static final int PANEL_W = 300;
    private static final int PANEL_H = 220;
    private static final int PAD     = 10;
    private static final int ROW_H   = 22;

    private final class_437 parent;
    private int panelX, panelY, listTop, listBottom;
    private int scrollOffset = 0;

    public TeleportMenuScreen(class_437 parent) {
        super(class_2561.method_43470("Teleport Spots"));
        this.parent = parent;
    }

    /**
     * With PANEL_H 220 the list area is 188 - 24 = 164 pixels, and 164 / 22 gives 7 rows. The
     * floor of 1 keeps the offset maths sane while listTop and listBottom are still zero before
     * the first init.
     */
    private int visibleRows() { return Math.max(1, (listBottom - listTop) / ROW_H); }

    @Override
    protected void method_25426() {
        panelX = (this.field_22789 - PANEL_W) / 2;
        panelY = (this.field_22790 - PANEL_H) / 2;
        listTop    = panelY + 24;                 // below header + separator
        listBottom = panelY + PANEL_H - 32;       // above the footer row

        List<ModConfig.TeleportEntry> spots = ModConfig.get().teleportSpots;
        // With 10 spots and 7 rows, maxOffset is 3. If the list shrank in the edit screen, a stale
        // offset is pulled back here so no empty rows appear.
        int maxOffset = Math.max(0, spots.size() - visibleRows());
        if (scrollOffset > maxOffset) scrollOffset = maxOffset;
        if (scrollOffset < 0)         scrollOffset = 0;

        int end = Math.min(spots.size(), scrollOffset + visibleRows());
        for (int i = scrollOffset; i < end; i++) {
            // Captured as a final copy for the lambdas. It indexes the live list when clicked,
            // which is why runSpot re-checks bounds.
            final int idx = i;
            ModConfig.TeleportEntry entry = spots.get(i);
            // With offset 2, spot 4 lands in the third row, at listTop + 44.
            int rowY = listTop + (i - scrollOffset) * ROW_H;
            // Click-name button (runs the command). Edit button on the right.
            int editW = 44;
            // The usable width is 300 - 20 = 280, so the name button gets 280 - 44 - 4 = 232
            // pixels.
            int nameW = (PANEL_W - 2 * PAD) - editW - 4;
            String label = (entry.name != null && !entry.name.isBlank())
                    ? entry.name : "§8(unnamed)";
            this.method_37063(class_4185
                    .method_46430(class_2561.method_43470(label),
                            b -> runSpot(idx))
                    .method_46434(panelX + PAD, rowY, nameW, 20).method_46431());
            // Passes this screen as parent, so returning here runs init again and picks up the
            // edited list.
            this.method_37063(class_4185
                    .method_46430(class_2561.method_43470("Edit"),
                            b -> this.field_22787.method_1507(
                                    new TeleportEditScreen(this, idx)))
                    .method_46434(panelX + PAD + nameW + 4, rowY, editW, 20).method_46431());
        }

        int btnY = panelY + PANEL_H - 26;
        // Passes index -1, where the Edit buttons pass a real index.
        this.method_37063(class_4185
                .method_46430(class_2561.method_43470("§a+ Add Spot"),
                        b -> this.field_22787.method_1507(
                                new TeleportEditScreen(this, -1)))
                .method_46434(panelX + PAD, btnY, 110, 18).method_46431());
        this.method_37063(class_4185
                .method_46430(class_2561.method_43470("Done"),
                        b -> this.field_22787.method_1507(parent))
                .method_46434(panelX + PANEL_W - PAD - 70, btnY, 70, 18).method_46431());
    }

    /**
     * Closes the menu and runs the spot's command, sent as a chat command
     * without its leading slash.
     */
    private void runSpot(int idx) {
        List<ModConfig.TeleportEntry> spots = ModConfig.get().teleportSpots;
        // The list may have changed since the button was built, so a stale index does nothing.
        if (idx < 0 || idx >= spots.size()) return;
        String cmd = spots.get(idx).command;
        // The menu closes before the command is checked, so a spot with a blank command still
        // closes the menu.
        this.field_22787.method_1507(parent);
        if (cmd == null || cmd.isBlank()) return;
        if (this.field_22787.field_1724 == null) return;
        cmd = cmd.trim();
        // A command of just "/" becomes empty here and is dropped by the next check.
        if (cmd.startsWith("/")) cmd = cmd.substring(1);
        if (cmd.isBlank()) return;
        this.field_22787.field_1724.field_3944.method_45730(cmd);
    }

    @Override
    public boolean method_25401(double mx, double my, double dx, double dy) {
        List<ModConfig.TeleportEntry> spots = ModConfig.get().teleportSpots;
        int maxOffset = Math.max(0, spots.size() - visibleRows());
        if (maxOffset > 0) {
            // Uses only the sign of dy, so each wheel event moves exactly one row. Positive dy
            // lowers the offset, for example from 2 to 1.
            int next = scrollOffset - (int) Math.signum(dy);
            next = Math.max(0, Math.min(maxOffset, next));
            if (next != scrollOffset) {
                scrollOffset = next;
                // The old buttons are cleared and init rebuilds the rows for the new window.
                this.method_37067();
                this.method_25426();
            }
            // Once the list can scroll, the event is consumed even when the offset is already at
            // an end.
            return true;
        }
        return super.method_25401(mx, my, dx, dy);
    }

    @Override
    public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {
        this.method_25420(ctx, mouseX, mouseY, delta);
        // Translucent fill; the next four calls draw a 1-pixel border on the top, bottom, left and
        // right edges.
        ctx.method_25294(panelX, panelY, panelX + PANEL_W, panelY + PANEL_H, 0xEE101010);
        ctx.method_25294(panelX,           panelY,           panelX + PANEL_W, panelY + 1,          0xFF505050);
        ctx.method_25294(panelX,           panelY + PANEL_H - 1, panelX + PANEL_W, panelY + PANEL_H, 0xFF505050);
        ctx.method_25294(panelX,           panelY,           panelX + 1,       panelY + PANEL_H,    0xFF505050);
        ctx.method_25294(panelX + PANEL_W - 1, panelY,       panelX + PANEL_W, panelY + PANEL_H,    0xFF505050);

        ctx.method_51433(this.field_22793, "§bTeleport Spots",
                panelX + PAD, panelY + 8, 0xFFFFFF, false);
        // The header separator sits at panelY + 20, just above listTop at panelY + 24.
        ctx.method_25294(panelX + 1, panelY + 20, panelX + PANEL_W - 1, panelY + 21, 0xFF2A2A2A);

        // Buttons are drawn after the panel so they appear on top of it.
        super.method_25394(ctx, mouseX, mouseY, delta);

        List<ModConfig.TeleportEntry> spots = ModConfig.get().teleportSpots;
        if (spots.isEmpty()) {
            ctx.method_25300(this.field_22793,
                    "§8No spots yet - press §7+ Add Spot", panelX + PANEL_W / 2, panelY + PANEL_H / 2 - 14, 0xFFFFFF);
        } else if (spots.size() > visibleRows()) {
            ctx.method_51433(this.field_22793, "§8scroll",
                    panelX + PANEL_W - PAD - 30, panelY + 8, 0xFFFFFF, false);
        }
    }

    @Override public boolean method_25421() { return false; }
}
