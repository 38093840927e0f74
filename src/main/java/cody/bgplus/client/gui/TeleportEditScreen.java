/*
 * Shows a centred panel with two text boxes for a teleport spot's name and command, filled from
 * ModConfig.teleportSpots at the chosen index or left empty when adding. The constructor turns any
 * out-of-range index into -1, so later code can trust every non-negative index. method_25426
 * builds the boxes and buttons and stores the panel position that method_25394 draws around. Save
 * trims both fields, replaces or appends the entry, writes the config through AutoConfig and shows
 * the parent. Cancel and method_25419 show the parent without saving.
 */
package cody.bgplus.client.gui;

import cody.bgplus.client.config.ModConfig;

import java.util.List;

import me.shedaniel.autoconfig.AutoConfig;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/**
 * Edits one teleport spot (index into ModConfig.teleportSpots; -1 adds a new one): a name and
 * the command it runs. Save stores it and returns to the menu;
 * Cancel returns without changes.
 */
@Environment(EnvType.CLIENT)
public class TeleportEditScreen extends class_437 {

    /**
     * Both boxes are PANEL_W - 2 * PAD wide, so 240 pixels, and they sit PAD in from the panel's
     * left edge.
     */
    private static final int PANEL_W = 260, PANEL_H = 130, PAD = 10;

    private final class_437 parent;
    private final int index;
    private class_342 nameBox, commandBox;
    /**
     * These are set when the widgets are built and read each frame, so the drawn panel and its
     * labels line up with the widgets.
     */
    private int panelX, panelY;

    public TeleportEditScreen(class_437 parent, int index) {
        super(class_2561.method_43470(index < 0 ? "Add Teleport Spot" : "Edit Teleport Spot"));
        this.parent = parent;
        List<ModConfig.TeleportEntry> spots = ModConfig.get().teleportSpots;
        // With three saved spots, an index of 5 becomes -1, so the screen adds a new spot instead
        // of failing on a later get or set.
        this.index = index >= 0 && index < spots.size() ? index : -1;
    }

    @Override
    protected void method_25426() {
        panelX = (this.field_22789 - PANEL_W) / 2;
        panelY = (this.field_22790 - PANEL_H) / 2;
        int fw = PANEL_W - 2 * PAD;
        ModConfig.TeleportEntry e = index >= 0 ? ModConfig.get().teleportSpots.get(index) : null;
        // Text already typed into existing boxes wins over the stored entry, so rebuilding the
        // widgets keeps the user's edits. On the first build the entry's values are used, or empty
        // strings for a new spot.
        String name = nameBox != null ? nameBox.method_1882() : e != null ? e.name : "";
        String cmd = commandBox != null ? commandBox.method_1882() : e != null ? e.command : "";
        nameBox = new class_342(this.field_22793, panelX + PAD, panelY + 34, fw, 16, class_2561.method_43470("Name"));
        // The name is capped at 48 characters and the command at 256.
        nameBox.method_1880(48);
        nameBox.method_47404(class_2561.method_43470("Spot name"));
        nameBox.method_1852(name == null ? "" : name);
        commandBox = new class_342(this.field_22793, panelX + PAD, panelY + 68, fw, 16, class_2561.method_43470("Command"));
        commandBox.method_1880(256);
        commandBox.method_47404(class_2561.method_43470("/warp example"));
        commandBox.method_1852(cmd == null ? "" : cmd);
        this.method_37063(nameBox);
        this.method_37063(commandBox);

        // The buttons sit 26 pixels above the panel's bottom edge: on a screen 240 high, panelY is
        // (240 - 130) / 2 = 55 and btnY is 55 + 130 - 26 = 159.
        int btnY = panelY + PANEL_H - 26;
        this.method_37063(class_4185.method_46430(class_2561.method_43470("\u00a7aSave"), b -> save())
                .method_46434(panelX + PAD, btnY, 70, 18).method_46431());
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Cancel"), b -> this.field_22787.method_1507(parent))
                .method_46434(panelX + PANEL_W - PAD - 70, btnY, 70, 18).method_46431());
    }

    private void save() {
        ModConfig cfg = ModConfig.get();
        ModConfig.TeleportEntry e = new ModConfig.TeleportEntry(nameBox.method_1882().trim(), commandBox.method_1882().trim());
        // The index was validated in the constructor, so set replaces the entry in place and keeps
        // the list order. Empty or blank fields are saved as empty strings.
        if (index >= 0) cfg.teleportSpots.set(index, e);
        else cfg.teleportSpots.add(e);
        // The config is written to disk before the screen leaves, so the change persists even if
        // nothing else saves it.
        AutoConfig.getConfigHolder(ModConfig.class).save();
        this.field_22787.method_1507(parent);
    }

    @Override
    public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {
        this.method_25420(ctx, mouseX, mouseY, delta);
        // The panel is drawn after the background and before super, so the text boxes and buttons
        // paint over it. Each label sits 10 pixels above its box.
        ctx.method_25294(panelX, panelY, panelX + PANEL_W, panelY + PANEL_H, 0xEE101010);
        ctx.method_49601(panelX, panelY, PANEL_W, PANEL_H, 0xFF505050);
        ctx.method_51433(this.field_22793, "\u00a7b" + this.method_25440().getString(), panelX + PAD, panelY + 8, 0xFFFFFF, false);
        ctx.method_51433(this.field_22793, "\u00a77Name", panelX + PAD, panelY + 24, 0xFFFFFF, false);
        ctx.method_51433(this.field_22793, "\u00a77Command", panelX + PAD, panelY + 58, 0xFFFFFF, false);
        super.method_25394(ctx, mouseX, mouseY, delta);
    }

    @Override
    public void method_25419() {
        this.field_22787.method_1507(parent);
    }

    @Override public boolean method_25421() { return false; }
}
