/*
 * Draws and drives a client-side talent screen with two areas: a sidebar of saved profiles from
 * TalentProfileStore and a panel listing TalentsFeature attributes beside a summed bonus column.
 * Layout is computed in method_25426, which also rebuilds every button; each render then refills
 * the profile and stat hit lists that the click and key handlers read, so input only matches what
 * the last frame drew. The screen has two modes. VIEW applies, deletes and spends points through
 * TalentsFeature directly. PREVIEW edits a private allocation map that savePreview writes to the
 * store as a TalentProfile.
 */
package cody.bgplus.client.gui;

import cody.bgplus.client.talents.TalentAttribute;
import cody.bgplus.client.talents.TalentModifier;
import cody.bgplus.client.talents.TalentProfile;
import cody.bgplus.client.talents.TalentProfileStore;
import cody.bgplus.client.talents.TalentsFeature;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_437;
import org.lwjgl.glfw.GLFW;

/**
 * Talent allocation screen. The left rail manages saved <em>profiles</em>
 * (select to apply, hover-✕ to delete, "+ new" to add, E to edit); the panel
 * shows the attribute list and, when a profile is being edited, a live
 * preview of the buffs with a click-to-spend preview editor.
 */
@Environment(EnvType.CLIENT)
public class TalentScreen extends class_437 {
    private static final int MAX_W = 760;
    private static final int SIDEBAR_W = 150;
    private static final int BONUS_W = 200;
    private static final int GAP = 12;
    private static final int SPAD = 8;
    private static final int ROW_H = 12; // profile rows
    private static final int STAT_ROW_H = 18; // attribute rows

    /**
     * Layout bounds, all recomputed by method_25426 from the current screen size; rendering and
     * hit tests read them and never change them.
     */
    private int marginX, top, bottom;
    private int sideX, sideW, panelX, panelY, panelW, panelH;

    /** View shows the left-button-to-spend grid; preview edits an unsaved build. */
    private enum Mode {VIEW, PREVIEW}
    /**
     * Chooses whether displayed counts come from live attributes or previewAlloc, and which
     * buttons and click actions are active.
     */
    private Mode mode = Mode.VIEW;

    // --- preview state ----------------------------------------------
    private final LinkedHashMap<String, Integer> previewAlloc = new LinkedHashMap<>();
    /**
     * Set only while in PREVIEW; non-null means saving replaces that profile and the Delete button
     * is shown.
     */
    private TalentProfile editingProfile = null; // null = new profile

    // --- widgets / hit regions --------------------------------------
    private class_342 nameBox;
    /**
     * Recreated on every layout pass, so visibility flags set elsewhere apply to the current
     * instances only until the next rebuild.
     */
    private FlatButton saveBtn, cancelBtn, deleteBtn, resetBtn, cancelApplyBtn;

    /**
     * Vertical bands recorded while drawing, with y1 exclusive, so the input handlers test clicks
     * against exactly the rows painted in the previous frame.
     */
    private record ProfileHit(int y0, int y1, TalentProfile profile) {}
    private record StatHit(int y0, int y1, TalentAttribute attr) {}
    private final List<ProfileHit> profileHits = new ArrayList<>();
    private final List<StatHit> statHits = new ArrayList<>();
    /**
     * Stays -1 until the sidebar is first drawn, so no click matches the "+ New profile" row
     * before then.
     */
    private int saveRowY0 = -1, saveRowY1 = -1; // "+ new" sidebar row
    private TalentAttribute hoveredAttr = null;
    private int statScroll = 0;
    private int profileScroll = 0;
    /**
     * Starts at MAX_VALUE so that no x position counts as the delete column until renderSidebar
     * sets it.
     */
    private int delHitX0 = Integer.MAX_VALUE; // ✕ zone on hover

    public TalentScreen() {
        super(class_2561.method_43470("Talents"));
    }

    @Override
    protected void method_25426() {
        // Centres the content at MAX_W with at least 16px margins; width 1000 gives marginX 120,
        // width 600 gives 16.
        marginX = Math.max(16, (field_22789 - MAX_W) / 2);
        top = 36;
        bottom = field_22790 - 16;
        sideX = marginX;
        sideW = SIDEBAR_W;
        panelX = sideX + sideW + GAP;
        panelY = top;
        // The panel takes the remaining width after the sidebar and gap; width 1000 gives min(760,
        // 760) - 150 - 12 = 598, and width 600 gives 568 - 162 = 406.
        panelW = Math.min(MAX_W, field_22789 - 2 * marginX) - sideW - GAP;
        panelH = bottom - top;

        boolean preview = mode == Mode.PREVIEW;

        nameBox = new class_342(field_22793, panelX + SPAD, panelY + SPAD, 150, 14, class_2561.method_43470("name"));
        nameBox.method_47404(class_2561.method_43470("build name…"));
        nameBox.method_1880(24);
        nameBox.method_1862(preview);
        // The box is new on every layout pass, so the edited profile's name is filled in whenever
        // the box holds no text.
        if (editingProfile != null && nameBox.method_1882().isEmpty()) nameBox.method_1852(editingProfile.name);
        method_37063(nameBox);

        int bx = panelX + panelW - SPAD;
        saveBtn = new FlatButton(bx - 50, panelY + SPAD, 50, 14, class_2561.method_43470("§aSave"), b -> savePreview());
        cancelBtn = new FlatButton(bx - 50 - 4 - 52, panelY + SPAD, 52, 14, class_2561.method_43470("Cancel"), b -> exitPreview());
        deleteBtn = new FlatButton(bx - 50 - 4 - 52 - 4 - 52, panelY + SPAD, 52, 14, class_2561.method_43470("§cDelete"), b -> deleteEditing());
        resetBtn = new FlatButton(bx - 62, panelY + SPAD, 62, 14, class_2561.method_43470("§cReset all"), b -> TalentsFeature.resetAll());
        cancelApplyBtn = new FlatButton(bx - 52, panelY + panelH - SPAD - 14, 52, 12, class_2561.method_43470("Cancel"),
            b -> TalentsFeature.cancelAllocation(true));

        // Save and Cancel show only in PREVIEW, Delete only when editing an existing profile, and
        // Reset only in VIEW when TalentsFeature reports a reallocation is possible.
        saveBtn.field_22764 = cancelBtn.field_22764 = preview;
        deleteBtn.field_22764 = preview && editingProfile != null;
        resetBtn.field_22764 = !preview && TalentsFeature.hasReallocate();
        cancelApplyBtn.field_22764 = false; // shown dynamically during apply
        method_37063(saveBtn);
        method_37063(cancelBtn);
        method_37063(deleteBtn);
        method_37063(resetBtn);
        method_37063(cancelApplyBtn);
    }

    /** Refreshes button visibility from the current data / apply state. */
    public void onDataChanged() {
        // resetBtn is null until the first layout pass; both buttons are created together, so one
        // check covers cancelApplyBtn too. Reset is also hidden while an allocation is running,
        // and Cancel shows only for a non-quick allocation.
        if (resetBtn != null) {
            resetBtn.field_22764 = mode == Mode.VIEW && TalentsFeature.hasReallocate() && !TalentsFeature.isAllocating();
            cancelApplyBtn.field_22764 = TalentsFeature.isAllocating() && !TalentsFeature.isQuick();
        }
    }

    // --- preview lifecycle -------------------------------------------

    /** editing == null → brand-new profile from current points (or blank). */
    private void enterPreview(TalentProfile editing) {
        // A null argument starts a new profile seeded from the live spent points; a profile
        // argument copies its saved allocations instead.
        mode = Mode.PREVIEW;
        editingProfile = editing;
        previewAlloc.clear();
        if (editing != null) {
            previewAlloc.putAll(editing.allocations);
        } else {
            for (TalentAttribute a : TalentsFeature.attributes().values()) {
                if (a.spent > 0) previewAlloc.put(a.name, a.spent); // clone current build
            }
        }
        // Clears the widgets and re-runs layout so the buttons and name box match PREVIEW; the
        // name is set afterwards because layout has just made a fresh box.
        method_37067();
        method_25426();
        nameBox.method_1852(editing != null ? editing.name : "");
        onDataChanged(); // sync widget visibility to the new mode
    }

    private void exitPreview() {
        // Discards unsaved preview edits and rebuilds the widgets for VIEW.
        mode = Mode.VIEW;
        editingProfile = null;
        previewAlloc.clear();
        method_37067();
        method_25426();
        onDataChanged();
    }

    private void savePreview() {
        // A blank name keeps the edited profile's name, or for a new profile takes the next free
        // "Build N".
        String name = nameBox.method_1882().trim();
        if (name.isEmpty()) name = editingProfile != null ? editingProfile.name : nextDefaultName();
        // Renaming an existing profile: drop the old entry first.
        if (editingProfile != null && !editingProfile.name.equalsIgnoreCase(name))
            TalentProfileStore.get().remove(editingProfile.name);
        TalentProfile p = new TalentProfile(name);
        // Zero or negative counts are left out, so the stored profile holds only stats that
        // received points.
        for (Map.Entry<String, Integer> e : previewAlloc.entrySet())
            if (e.getValue() > 0) p.allocations.put(e.getKey(), e.getValue());
        TalentProfileStore.get().put(p);
        exitPreview();
    }

    private void deleteEditing() {
        if (editingProfile != null) TalentProfileStore.get().remove(editingProfile.name);
        exitPreview();
    }

    private String nextDefaultName() {
        // Counting starts at profile count + 1. With "Build 1" and "Build 4" saved, n starts at 3
        // and "Build 3" is free. With "Build 1" and "Build 3", "Build 3" is taken and "Build 4" is
        // returned. The check ignores case.
        int n = TalentProfileStore.get().profiles().size() + 1;
        // A deleted build frees a number below the count: skip names still taken.
        while (true) {
            String name = "Build " + n++;
            if (TalentProfileStore.get().profiles().stream().noneMatch(p -> p.name.equalsIgnoreCase(name))) return name;
        }
    }

    // --- helpers ------------------------------------------------------

    /** Effective per-stat count to display/preview. */
    private int shownSpent(TalentAttribute a) {
        // In PREVIEW, a stat missing from previewAlloc counts as 0.
        return mode == Mode.PREVIEW ? previewAlloc.getOrDefault(a.name, 0) : a.spent;
    }

    private int previewSpentTotal() {
        int n = 0;
        for (int v : previewAlloc.values()) n += v;
        return n;
    }

    /** Best-known total point count for affordability checks. */
    private int knownTotalPoints() {
        // A non-positive live total falls back to the store's last known value, so limits still
        // work before the server has sent totals.
        int t = TalentsFeature.totalPoints();
        return t > 0 ? t : TalentProfileStore.get().lastKnownTotalPoints();
    }

    // --- rendering ----------------------------------------------------

    @Override
    public void method_25394(class_332 g, int mouseX, int mouseY, float delta) {
        // The full-screen dim is drawn here because method_25420 is overridden to draw nothing.
        g.method_25294(0, 0, field_22789, field_22790, 0xC0101014);
        g.method_51433(field_22793, "§bTalents", marginX, top - 16, 0xFFFFFFFF, true);
        g.method_51433(field_22793, "§8Esc to close", marginX + 56, top - 15, 0xFFFFFFFF, true);

        panel(g, sideX, top, sideX + sideW, bottom);
        panel(g, panelX, panelY, panelX + panelW, panelY + panelH);

        renderSidebar(g, mouseX, mouseY);
        renderPane(g, mouseX, mouseY);

        // Widgets (buttons + name box) sit above the panels.
        super.method_25394(g, mouseX, mouseY, delta);

        // Drawn after the widgets so the tooltip sits on top of the buttons and name box.
        renderHoverTooltip(g, mouseX, mouseY);
    }

    @Override
    public void method_25420(class_332 g, int mouseX, int mouseY, float delta) {
        // Custom background drawn in the render method instead.
    }

    private void renderSidebar(class_332 g, int mouseX, int mouseY) {
        profileHits.clear();
        int x = sideX + SPAD;
        g.method_51433(field_22793, "§9▾ Profiles", x, top + SPAD, 0xFFFFFFFF, false);

        List<TalentProfile> profiles = TalentProfileStore.get().profiles();
        int knownTotal = knownTotalPoints();
        Map<String, TalentAttribute> live = TalentsFeature.attributes();

        // "+ new" is anchored just above the bottom hint text so it is never
        // painted over; the profile list scrolls in between when it overflows.
        int hintH = 22; // two hint lines + breathing room
        // Layout from the bottom up. With screen height 300 (bottom 284): newY = 284 - 8 - 22 - 12
        // = 242, divY = 237, listTop = 58, listBot = 233, giving (233 - 58) / 12 = 14 visible
        // rows.
        int newY = bottom - SPAD - hintH - ROW_H;
        int divY = newY - 5;
        int listTop = top + SPAD + ROW_H + 2;
        int listBot = divY - 4;
        int visRows = Math.max(1, (listBot - listTop) / ROW_H);
        int maxScroll = Math.max(0, profiles.size() - visRows);
        // The wheel handler only bounds profileScroll at zero, so the upper clamp happens here,
        // against the current list length.
        profileScroll = Math.max(0, Math.min(maxScroll, profileScroll));

        // ✕ hover zone: the rightmost few pixels, clear of the scrollbar.
        delHitX0 = sideX + sideW - SPAD - 8;

        if (profiles.isEmpty()) {
            g.method_51433(field_22793, "§8(none saved yet)", x + 8, listTop, 0xFFFFFFFF, false);
        }
        // Scrollable slice of the list.
        g.method_44379(sideX, listTop - 1, sideX + sideW, listBot);
        // Only the visible slice is drawn and recorded as hits, so rows scrolled out of view
        // cannot be clicked.
        int end = Math.min(profiles.size(), profileScroll + visRows);
        for (int i = profileScroll; i < end; i++) {
            TalentProfile p = profiles.get(i);
            int y = listTop + (i - profileScroll) * ROW_H;
            int y0 = y - 1, y1 = y + ROW_H - 2;
            // A profile whose allocations match the live attributes is highlighted as the active
            // one, and this takes priority over the hover tint.
            boolean current = p.matches(live);
            boolean hov = mouseX >= sideX + 1 && mouseX < sideX + sideW - 1 && mouseY >= y0 && mouseY < y1;
            if (current) g.method_25294(sideX + 1, y0, sideX + sideW - 1, y1, 0x66409FFF);
            else if (hov) g.method_25294(sideX + 1, y0, sideX + sideW - 1, y1, 0x33FFFFFF);
            String label = trim(p.name, sideW - 52);
            // Marks profiles that spend fewer points than the known total. With 30 points known
            // and a profile spending 25, " !" is appended.
            boolean stale = knownTotal > 0 && p.spentPoints() < knownTotal;
            g.method_51433(field_22793, (current ? "§f" : "§7") + label + (stale ? " §e!" : ""), x + 6, y, 0xFFFFFFFF, false);
            // A hovered row shows the ✕ in place of the point count, shown bold when the cursor is
            // within the delete column.
            if (hov) {
                boolean hovDel = mouseX >= delHitX0;
                g.method_51433(field_22793, hovDel ? "§c§l✕" : "§c✕", sideX + sideW - SPAD - 6, y, 0xFFFFFFFF, false);
            } else {
                String pts = String.valueOf(p.spentPoints());
                g.method_51433(field_22793, "§8" + pts, sideX + sideW - SPAD - field_22793.method_1727(pts), y, 0xFFFFFFFF, false);
            }
            profileHits.add(new ProfileHit(y0, y1, p));
        }
        g.method_44380();
        // Scrollbar when the list overflows.
        if (maxScroll > 0) {
            int trackH = listBot - listTop;
            // The thumb is proportional and at least 8px. With trackH 175, 20 profiles and 14
            // visible, barH = 122 and maxScroll = 6; at scroll 3, barY = 58 + 53 * 3 / 6 = 84.
            int barH = Math.max(8, trackH * visRows / profiles.size());
            int barY = listTop + (trackH - barH) * profileScroll / maxScroll;
            int sbX = sideX + sideW - 3;
            g.method_25294(sbX, listTop, sbX + 2, listBot, 0xFF1A1A1A);
            g.method_25294(sbX, barY, sbX + 2, barY + barH, 0xFF888888);
        }

        // Divider + "+ new" entry, anchored at the bottom above the hint.
        g.method_25294(sideX + SPAD, divY, sideX + sideW - SPAD, divY + 1, 0xFF303030);
        // The band is stored for the click handler, which opens a blank preview when this row is
        // clicked in VIEW.
        saveRowY0 = newY - 1;
        saveRowY1 = newY + ROW_H - 2;
        boolean hovSave = mouseX >= sideX + 1 && mouseX < sideX + sideW - 1 && mouseY >= saveRowY0 && mouseY < saveRowY1;
        if (hovSave) g.method_25294(sideX + 1, saveRowY0, sideX + sideW - 1, saveRowY1, 0x33FFFFFF);
        g.method_51433(field_22793, "§a+ New profile", x + 6, newY, 0xFFFFFFFF, false);

        g.method_51433(field_22793, "§8click = apply · §8E = edit", x, bottom - SPAD - 20, 0xFFFFFFFF, false);
        g.method_51433(field_22793, "§8hover ✕ = delete", x, bottom - SPAD - 10, 0xFFFFFFFF, false);
    }

    private void renderPane(class_332 g, int mouseX, int mouseY) {
        statHits.clear();
        // Reset every frame; renderStatRow sets it again only if the cursor is over a drawn row.
        hoveredAttr = null;
        int x = panelX + SPAD;
        int y = panelY + SPAD;
        int total = knownTotalPoints();

        String header;
        if (mode == Mode.PREVIEW) {
            int spent = previewSpentTotal();
            // The total is shown as "?" when unknown. With 22 points planned against 20, the
            // header adds "(over by 2!)".
            String over = total > 0 && spent > total ? " §c(over by " + (spent - total) + "!)" : "";
            header = "§e§lPreview§r §7- spending §f" + spent + "§7/" + (total > 0 ? total : "?") + over;
        } else {
            int avail = TalentsFeature.availablePoints();
            header = "§fAttributes §7- available "
                + (avail < 0 ? "§8?" : (avail > 0 ? "§a" : "§7") + avail) + "§7/" + (total > 0 ? total : "?");
        }
        // In preview, the name box occupies the header's top-left.
        g.method_51433(field_22793, header, mode == Mode.PREVIEW ? x + 158 : x, y + 3, 0xFFFFFFFF, false);
        y += 20;

        Map<String, TalentAttribute> attrs = TalentsFeature.attributes();
        if (attrs.isEmpty()) {
            g.method_25300(field_22793, "§7Waiting for the server's talent data…", panelX + panelW / 2, panelY + panelH / 2, 0xFFFFFF);
            return;
        }

        // The stats column width is whatever the bonus column and gap leave; with panelW 598 it is
        // 598 - 16 - 200 - 12 = 370.
        int statsW = panelW - SPAD * 2 - BONUS_W - GAP;
        int bonusX = panelX + SPAD + statsW + GAP;

        // Scrollable attribute list (data-space y maps through statScroll).
        int listTop = y, listBottom = panelY + panelH - SPAD - (TalentsFeature.isAllocating() ? 18 : 0);
        // Scrolling moves whole stat rows. Category headers are 12px and groups have 3px gaps, so
        // scrolled positions are not always row-aligned.
        int rowY = y - statScroll * STAT_ROW_H;
        for (TalentAttribute.Category cat : TalentAttribute.Category.values()) {
            boolean any = false;
            for (TalentAttribute a : attrs.values()) {
                if (a.category != cat) continue;
                if (!any) {
                    // A category header is drawn if it starts up to one header height above the
                    // list top or anywhere above the list bottom; its height is counted even when
                    // it is not drawn.
                    if (rowY >= listTop - 12 && rowY < listBottom)
                        g.method_51433(field_22793, "§9" + cat.title, x, rowY + 1, 0xFFFFFFFF, false);
                    rowY += 12;
                    any = true;
                }
                // A stat row is drawn only if it starts inside the list and ends at most 4px below
                // its bottom, so partly hidden rows at the top are dropped.
                if (rowY >= listTop && rowY + STAT_ROW_H <= listBottom + 4) renderStatRow(g, a, x, rowY, statsW, mouseX, mouseY);
                rowY += STAT_ROW_H;
            }
            if (any) rowY += 3;
        }
        // faint divider + bonuses (bonuses stay put; they reflect total spend)
        g.method_25294(bonusX - GAP / 2, listTop, bonusX - GAP / 2 + 1, listBottom, 0xFF303030);
        renderBonuses(g, bonusX, listTop, listBottom);

        // footers
        if (TalentsFeature.isAllocating() && !TalentsFeature.isQuick()) {
            int sy = panelY + panelH - SPAD - 12;
            String name = TalentsFeature.applyingName();
            g.method_51433(field_22793, "§e⚠ " + (name == null ? "Resetting…" : "Applying §f" + name + "§e - ")
                + (TalentsFeature.stepIndex() + 1) + "/" + TalentsFeature.stepCount() + "…", x, sy + 2, 0xFFFFFFFF, false);
        } else if (mode == Mode.PREVIEW) {
            g.method_51433(field_22793, "§8left-click a stat = +1 level · right-click = −1", x, panelY + panelH - SPAD - 9, 0xFFFFFFFF, false);
        } else if (mode == Mode.VIEW && TalentsFeature.availablePoints() > 0) {
            g.method_51433(field_22793, "§8click a stat to spend a point", x, panelY + panelH - SPAD - 9, 0xFFFFFFFF, false);
        }
    }

    private void renderStatRow(class_332 g, TalentAttribute a, int x, int rowY, int statsW, int mouseX, int mouseY) {
        int spent = shownSpent(a);
        boolean hov = mouseX >= x && mouseX < x + statsW && mouseY >= rowY - 1 && mouseY < rowY + STAT_ROW_H - 2;
        if (hov) {
            g.method_25294(x - 2, rowY - 1, x + statsW + 2, rowY + STAT_ROW_H - 2, 0x22FFFFFF);
            hoveredAttr = a;
        }

        // Icon at the left.
        g.method_51427(a.stack, x, rowY - 1);

        int textY = rowY + 3;
        int nameX = x + 20;
        int nameW = 92; // fixed name column width
        g.method_51433(field_22793, "§f" + trim(a.name, nameW - 4), nameX, textY, 0xFFFFFFFF, false);

        // spent/max as its own right-aligned column so the bar shrinks instead.
        String count = spent + "/" + a.max;
        int countW = 34;
        int barX = nameX + nameW;
        // The name and count columns are fixed, so only the bar changes width. With statsW 370 the
        // bar is 370 - 20 - 92 - 34 - 6 = 218px.
        int barW = statsW - 20 - nameW - countW - 6;
        int barY = textY + 1;
        int barH = 6;
        g.method_25294(barX - 1, barY - 1, barX + barW + 1, barY + barH + 1, 0xFF000000);
        g.method_25294(barX, barY, barX + barW, barY + barH, 0xFF26262C);
        if (a.max > 0 && spent > 0) {
            // The fill is capped at full width and is at least 1px. With barW 218 and 3/10 spent,
            // round(65.4) = 65.
            int fill = Math.max(1, Math.round(barW * Math.min(1f, spent / (float) a.max)));
            g.method_25294(barX, barY, barX + fill, barY + barH, 0xFFE8B33A);
        }
        g.method_51433(field_22793, (spent > 0 ? "§6" : "§8") + count, x + statsW - field_22793.method_1727(count), textY, 0xFFFFFFFF, false);

        statHits.add(new StatHit(rowY - 1, rowY + STAT_ROW_H - 2, a));
    }

    private void renderBonuses(class_332 g, int x, int yTop, int yBottom) {
        g.method_51433(field_22793, "§fYour bonuses", x, yTop, 0xFFFFFFFF, false);
        int y = yTop + 12 + 2;

        // Maps are pre-seeded for every modifier category in declaration order, so the get below
        // never returns null and output keeps category order.
        Map<TalentModifier.Category, Map<String, double[]>> groups = new LinkedHashMap<>();
        for (TalentModifier.Category c : TalentModifier.Category.values()) groups.put(c, new LinkedHashMap<>());
        for (TalentAttribute a : TalentsFeature.attributes().values()) {
            int spent = shownSpent(a);
            if (spent <= 0) continue;
            for (TalentModifier buff : a.buffs) {
                double[] acc = groups.get(buff.category()).computeIfAbsent(buff.name(),
                    k -> new double[]{0, buff.relative() ? 1 : 0});
                // The count is divided by cost as whole levels. A buff of 0.5 on a stat with 6
                // points at cost 2 adds 0.5 * 3 = 1.5.
                acc[0] += buff.value() * (spent / a.cost);
            }
        }

        boolean anyShown = false;
        for (TalentModifier.Category c : TalentModifier.Category.values()) {
            Map<String, double[]> mods = groups.get(c);
            // Drops bonuses whose contributions cancel to about zero, such as +1 and -1 from two
            // stats, so they are not shown.
            mods.entrySet().removeIf(e -> Math.abs(e.getValue()[0]) < 1e-9);
            if (mods.isEmpty()) continue;
            // Drawing stops once the next line would pass yBottom - 12, so bonuses that do not fit
            // are left out.
            if (y > yBottom - 12) break;
            g.method_51433(field_22793, "§9" + c.title, x, y, 0xFFFFFFFF, false);
            y += 12;
            for (Map.Entry<String, double[]> e : mods.entrySet()) {
                if (y > yBottom - 12) break;
                double v = e.getValue()[0];
                String val = TalentModifier.fmt(v, e.getValue()[1] > 0);
                // The bonus name is trimmed to the width left after the formatted value.
                g.method_51433(field_22793, (v >= 0 ? "§a" : "§c") + val + " §7" + trim(e.getKey(), BONUS_W - field_22793.method_1727(val + " ") - 4), x, y, 0xFFFFFFFF, false);
                y += 11;
            }
            y += 3;
            anyShown = true;
        }
        if (!anyShown) {
            g.method_51433(field_22793, "§8no points spent", x, y, 0xFFFFFFFF, false);
        }
    }

    private void renderHoverTooltip(class_332 g, int mouseX, int mouseY) {
        TalentAttribute a = hoveredAttr;
        if (a == null) return;
        int spent = shownSpent(a);
        List<String> lines = new ArrayList<>();
        lines.add("§f" + a.name + " §7(" + spent + "/" + a.max + ")");
        // Each buff line shows its per-level value and, in brackets, the total at the current
        // whole-level count.
        lines.add("§8per level - at " + spent + " points:");
        for (TalentModifier buff : a.buffs) {
            lines.add("§7" + TalentModifier.fmt(buff.value(), buff.relative()) + " " + buff.name()
                + " §8(§a" + TalentModifier.fmt(buff.value() * (spent / a.cost), buff.relative()) + "§8)");
        }
        if (a.cost > 1) lines.add("§8costs " + a.cost + " points per level");

        int w = 0;
        for (String s : lines) w = Math.max(w, field_22793.method_1727(s));
        w += 8;
        int h = lines.size() * 10 + 6;
        // Keeps the tooltip on screen: at width 400 with the cursor at x 390 and w 120, bx =
        // min(400, 278) = 278.
        int bx = Math.min(mouseX + 10, field_22789 - w - 2);
        int by = Math.min(mouseY + 10, field_22790 - h - 2);
        g.method_25294(bx, by, bx + w, by + h, 0xF0101014);
        g.method_25294(bx, by, bx + w, by + 1, 0xFFE8B33A);
        for (int i = 0; i < lines.size(); i++)
            g.method_51433(field_22793, lines.get(i), bx + 4, by + 4 + i * 10, 0xFFFFFFFF, false);
    }

    // --- input --------------------------------------------------------

    @Override
    public boolean method_25402(double mx, double my, int button) {
        // Widgets get the click first, so a button over a panel region takes it before any row hit
        // test.
        if (super.method_25402(mx, my, button)) return true;

        // Sidebar: profile select / delete-✕ / save-new.
        if (button == 0 && mx >= sideX && mx < sideX + sideW) {
            for (ProfileHit hit : profileHits) {
                if (my >= hit.y0() && my < hit.y1()) {
                    // Deleting via the ✕ column and applying a profile both work only in VIEW, and
                    // applying is also blocked while an allocation runs. A click on any profile
                    // row is still consumed.
                    if (mx >= delHitX0 && mode == Mode.VIEW) {
                        TalentProfileStore.get().remove(hit.profile().name);
                        onDataChanged();
                    } else if (mode == Mode.VIEW && !TalentsFeature.isAllocating()) {
                        TalentsFeature.applyProfile(hit.profile());
                        onDataChanged();
                    }
                    return true;
                }
            }
            if (my >= saveRowY0 && my < saveRowY1 && mode == Mode.VIEW) {
                enterPreview(null);
                return true;
            }
        }

        // Stat rows: preview editing clicks, or view-mode spend-a-point.
        if (mode == Mode.PREVIEW && (button == 0 || button == 1)) {
            for (StatHit hit : statHits) {
                // Only clicks in the stats column count, so clicks over the bonus column do
                // nothing.
                if (my >= hit.y0() && my < hit.y1() && mx >= panelX && mx < panelX + panelW - BONUS_W - GAP) {
                    TalentAttribute a = hit.attr();
                    int cur = previewAlloc.getOrDefault(a.name, 0);
                    int delta = button == 0 ? a.cost : -a.cost;
                    // Each click moves by one level (cost points), clamped to 0..max. With cur 4,
                    // max 5 and cost 2, a left click gives 5, not 6.
                    int next = Math.max(0, Math.min(a.max, cur + delta));
                    // Don't exceed known total when adding.
                    int total = knownTotalPoints();
                    // Additions that would push the planned total over a known total are consumed
                    // but ignored. With 18 of 20 planned and a cost of 3, the step is refused.
                    if (delta > 0 && total > 0 && previewSpentTotal() + (next - cur) > total) return true;
                    // A stat that reaches zero is removed so previewAlloc holds only positive
                    // counts.
                    if (next == 0) previewAlloc.remove(a.name);
                    else previewAlloc.put(a.name, next);
                    return true;
                }
            }
        } else if (mode == Mode.VIEW && button == 0 && !TalentsFeature.isAllocating()) {
            for (StatHit hit : statHits) {
                if (my >= hit.y0() && my < hit.y1() && mx >= panelX && mx < panelX + panelW - BONUS_W - GAP) {
                    TalentsFeature.quickIncrement(hit.attr());
                    onDataChanged();
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean method_25401(double mx, double my, double dx, double dy) {
        if (mx >= panelX && mx < panelX + panelW && dy != 0) {
            // The row count is the attribute count plus 6 extra rows for headers and gaps, and the
            // visible count is taken from the panel's bottom edge; the wheel moves one row per
            // notch.
            int rows = TalentsFeature.attributes().size() + 6;
            int visible = (panelY + panelH - SPAD * 2 - 20) / STAT_ROW_H;
            int maxScroll = Math.max(0, rows - visible);
            statScroll = Math.max(0, Math.min(maxScroll, statScroll - (int) Math.signum(dy)));
            return true;
        }
        if (mx >= sideX && mx < sideX + sideW && dy != 0) {
            // Only the lower bound is applied here; renderSidebar clamps the upper bound on the
            // next frame.
            profileScroll = Math.max(0, profileScroll - (int) Math.signum(dy));
            return true;
        }
        return super.method_25401(mx, my, dx, dy);
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // While the name box has focus, keys go straight to the default handling, so typing "e" in
        // a name does not start an edit.
        if (nameBox != null && nameBox.method_25370()) return super.method_25404(keyCode, scanCode, modifiers);
        if (keyCode == GLFW.GLFW_KEY_E && mode == Mode.VIEW) {
            // Edit the profile under the cursor in the sidebar.
            class_310 mc = class_310.method_1551();
            // Scales the raw cursor position into the screen's layout coordinates by the ratio of
            // screen size to window size, because key events carry no mouse position.
            double mx = mc.field_1729.method_1603() * field_22789 / mc.method_22683().method_4480();
            double my = mc.field_1729.method_1604() * field_22790 / mc.method_22683().method_4507();
            if (mx >= sideX && mx < sideX + sideW) {
                for (ProfileHit hit : profileHits) {
                    if (my >= hit.y0() && my < hit.y1()) { enterPreview(hit.profile()); return true; }
                }
            }
        }
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    @Override
    public void method_25419() {
        class_310 mc = class_310.method_1551();
        // TalentsFeature is notified before field_1724, if set, gets method_7346 and the default
        // close runs.
        TalentsFeature.onScreenClosed();
        if (mc.field_1724 != null) mc.field_1724.method_7346();
        super.method_25419();
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    /**
     * Draws a filled rectangle with a 1px border on each edge; x1 and y1 are exclusive.
     */
    private void panel(class_332 g, int x0, int y0, int x1, int y1) {
        g.method_25294(x0, y0, x1, y1, 0xEE101010);
        g.method_25294(x0, y0, x1, y0 + 1, 0xFF404040);
        g.method_25294(x0, y1 - 1, x1, y1, 0xFF404040);
        g.method_25294(x0, y0, x0 + 1, y1, 0xFF404040);
        g.method_25294(x1 - 1, y0, x1, y1, 0xFF404040);
    }

    private String trim(String s, int maxPx) {
        // Cuts characters from the end until the text plus "…" fits maxPx, always keeping at least
        // one character; text that already fits is returned unchanged.
        if (field_22793.method_1727(s) <= maxPx) return s;
        while (s.length() > 1 && field_22793.method_1727(s + "…") > maxPx) s = s.substring(0, s.length() - 1);
        return s + "…";
    }

}
