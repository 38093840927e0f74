/*
 * Lists the custom waypoints of the current dimension and, in "resource", the detected structure
 * points, as Row records that buildRows rebuilds on every init. method_25426 lays out the panel,
 * clamps scrollOffset and creates buttons only for the visible slice of rows. Each add, delete,
 * toggle or scroll step calls method_37067 and then method_25426, so the rows and buttons are
 * regenerated from the source lists. method_25394 draws the same slice from the same scrollOffset
 * and visibleRows, keeping the text lined up with its buttons.
 */
package cody.bgplus.client.map;

import cody.bgplus.client.features.BootyStateManager;
import cody.bgplus.client.features.StructurePrintFeature;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_7919;

/**
 * Waypoint manager: lists the custom waypoints of the current dimension and, in the
 * resource world, the detected structures. Each entry can be deleted; a named custom
 * waypoint can be added at your position, and a custom waypoint's floating in-world
 * marker can be toggled.
 */
@Environment(EnvType.CLIENT)
public class WaypointManagerScreen extends class_437 {

    /**
     * Screen that the Done button reopens.
     */
    private final class_437 parent;

    /**
     * Each row carries its own closures: del removes the entry from its source list and toggle
     * flips its in-world marker.
     */
    private record Row(String label, int x, int z, int color, Runnable del,
                       Boolean shown, Runnable toggle) {} // shown/toggle null = no marker option

    /**
     * ROW_H is the vertical pitch used both for the row buttons and for the drawn row text.
     */
    private static final int PANEL_W = 320, PANEL_H = 230, PAD = 10, ROW_H = 20;

    private int panelX, panelY;
    private int listTop, listBottom;
    /**
     * Index of the first visible row; it is kept across re-inits and clamped on each one.
     */
    private int scrollOffset = 0;

    private class_342 nameBox;
    private final List<Row> rows = new ArrayList<>();

    public WaypointManagerScreen(class_437 parent) {
        super(class_2561.method_43470("Waypoints"));
        this.parent = parent;
    }

    /**
     * With PANEL_H 230 the list spans 198 − 50 = 148 pixels, so 148 / 20 gives 7 rows; the max
     * keeps at least one.
     */
    private int visibleRows() { return Math.max(1, (listBottom - listTop) / ROW_H); }

    @Override
    protected void method_25426() {
        panelX = (field_22789 - PANEL_W) / 2;
        panelY = (field_22790 - PANEL_H) / 2;
        listTop = panelY + 50;
        listBottom = panelY + PANEL_H - 32;
        // Rows are rebuilt before the clamp so a shrinking list pulls the scroll back: 10 rows
        // with 7 visible allow offset 3, and after one delete an offset of 3 drops to 2.
        buildRows();
        int maxOff = Math.max(0, rows.size() - visibleRows());
        scrollOffset = Math.max(0, Math.min(maxOff, scrollOffset));

        // Width 320 − 20 − 84 = 216 leaves room for the 80-pixel add button and a 4-pixel gap.
        nameBox = new class_342(field_22793, panelX + PAD, panelY + 26,
                PANEL_W - PAD * 2 - 80 - 4, 18, class_2561.method_43470("name"));
        nameBox.method_47404(class_2561.method_43470("waypoint name"));
        nameBox.method_1880(40);
        method_37063(nameBox);
        method_37063(class_4185.method_46430(class_2561.method_43470("§a+ Add @ me"), b -> addHere())
                .method_46434(panelX + PANEL_W - PAD - 80, panelY + 26, 80, 18).method_46431());

        int end = Math.min(rows.size(), scrollOffset + visibleRows());
        for (int i = scrollOffset; i < end; i++) {
            Row r = rows.get(i);
            // Button y comes from the position within the visible slice, not from the absolute
            // index.
            int rowY = listTop + (i - scrollOffset) * ROW_H;
            if (r.toggle() != null) {
                method_37063(class_4185.method_46430(
                                class_2561.method_43470(r.shown() ? "§aShow" : "§8Show"), b -> {
                            r.toggle().run();
                            method_37067(); // rebuild so the Show label flips immediately
                            method_25426();
                        })
                        .method_46436(class_7919.method_47407(class_2561.method_43470("Show a floating marker at this waypoint in the world")))
                        .method_46434(panelX + PANEL_W - PAD - 44 - 50, rowY, 40, 18).method_46431());
            }
            method_37063(class_4185.method_46430(class_2561.method_43470("§cDelete"), b -> {
                        r.del().run();
                        method_37067();
                        method_25426();
                    })
                    .method_46434(panelX + PANEL_W - PAD - 50, rowY, 50, 18).method_46431());
        }

        method_37063(class_4185.method_46430(class_2561.method_43470("Done"),
                        b -> field_22787.method_1507(parent))
                .method_46434(panelX + PANEL_W - PAD - 70, panelY + PANEL_H - 26, 70, 18).method_46431());
    }

    private void buildRows() {
        rows.clear();
        class_310 mc = class_310.method_1551();
        String dim = mc.field_1687 != null ? mc.field_1687.method_27983().method_29177().method_12832() : "";
        for (CustomWaypoints.WP w : CustomWaypoints.all()) {
            if (!dim.equals(w.dim)) continue;
            // The toggle reads w.showInWorld when clicked, so it always flips the current value.
            rows.add(new Row("§b" + w.name, w.x, w.z, MapWaypoints.colorFor("Custom"),
                    () -> CustomWaypoints.remove(w),
                    w.showInWorld, () -> CustomWaypoints.setShowInWorld(w, !w.showInWorld)));
        }
        if ("resource".equals(dim)) {
            for (StructurePrintFeature.MapPoint p : StructurePrintFeature.detectedMapPoints()) {
                // The coordinates are copied so the delete closure removes the detection by its
                // position.
                int px = p.x(), pz = p.z();
                rows.add(new Row(p.name(), p.x(), p.z(),
                        MapWaypoints.colorFor(BootyStateManager.categoryOf(p.name())),
                        () -> StructurePrintFeature.removeDetection(px, pz), null, null));
            }
        }
    }

    private void addHere() {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null || mc.field_1687 == null) return;
        // x and z are floored, so -0.5 becomes -1, while y is only truncated; the name goes in
        // exactly as typed.
        CustomWaypoints.add(nameBox.method_1882(),
                mc.field_1687.method_27983().method_29177().method_12832(),
                (int) Math.floor(mc.field_1724.method_23317()), (int) mc.field_1724.method_23318(), (int) Math.floor(mc.field_1724.method_23321()));
        nameBox.method_1852("");
        // Returns to the top of the list after an add.
        scrollOffset = 0;
        method_37067();
        method_25426();
    }

    @Override
    public boolean method_25401(double mx, double my, double dx, double dy) {
        int maxOff = Math.max(0, rows.size() - visibleRows());
        if (maxOff > 0) {
            // signum moves one row per event whatever the size of dy; a positive dy scrolls toward
            // the first row.
            int next = Math.max(0, Math.min(maxOff, scrollOffset - (int) Math.signum(dy)));
            if (next != scrollOffset) {
                scrollOffset = next;
                method_37067();
                method_25426();
            }
            // The event is consumed whenever the list can scroll, even at either end.
            return true;
        }
        return super.method_25401(mx, my, dx, dy);
    }

    @Override
    public void method_25394(class_332 g, int mx, int my, float delta) {
        method_25420(g, mx, my, delta);
        g.method_25294(panelX, panelY, panelX + PANEL_W, panelY + PANEL_H, 0xEE101010);
        g.method_25294(panelX, panelY, panelX + PANEL_W, panelY + 1, 0xFF505050);
        g.method_25294(panelX, panelY + PANEL_H - 1, panelX + PANEL_W, panelY + PANEL_H, 0xFF505050);
        g.method_25294(panelX, panelY, panelX + 1, panelY + PANEL_H, 0xFF505050);
        g.method_25294(panelX + PANEL_W - 1, panelY, panelX + PANEL_W, panelY + PANEL_H, 0xFF505050);

        g.method_51433(field_22793, "§bWaypoints §7(" + rows.size() + ")", panelX + PAD, panelY + 8, 0xFFFFFF, false);
        // Widgets are drawn over the panel, and the row text is drawn after them.
        super.method_25394(g, mx, my, delta); // widgets (name box, buttons)

        int end = Math.min(rows.size(), scrollOffset + visibleRows());
        for (int i = scrollOffset; i < end; i++) {
            Row r = rows.get(i);
            int rowY = listTop + (i - scrollOffset) * ROW_H;
            g.method_25294(panelX + PAD, rowY + 4, panelX + PAD + 9, rowY + 13, 0xFF000000);
            g.method_25294(panelX + PAD + 1, rowY + 5, panelX + PAD + 8, rowY + 12, r.color());
            // Reserves 100 pixels for the Show and Delete buttons, or 56 when only Delete is
            // present.
            int coRight = panelX + PANEL_W - PAD - (r.toggle() != null ? 100 : 56);
            // Leaves 60 pixels for the coordinates and starts 14 pixels right of the list edge,
            // past the colour swatch.
            g.method_51433(field_22793, trim(r.label(), coRight - (panelX + PAD + 14) - 60),
                    panelX + PAD + 14, rowY + 5, 0xFFFFFFFF, false);
            String co = "§7" + r.x() + ", " + r.z();
            g.method_51433(field_22793, co, coRight - field_22793.method_1727(co), rowY + 5, 0xFFAAAAAA, false);
        }
        if (rows.isEmpty()) {
            g.method_25300(field_22793, "§8No waypoints here - add one above",
                    panelX + PANEL_W / 2, panelY + PANEL_H / 2 + 4, 0xFFFFFF);
        }
    }

    private String trim(String s, int maxPx) {
        if (field_22793.method_1727(s) <= maxPx) return s;
        while (s.length() > 1 && field_22793.method_1727(s + "…") > maxPx) s = s.substring(0, s.length() - 1);
        return s + "…";
    }

    @Override
    public boolean method_25421() { return false; }
}
