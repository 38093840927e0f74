/*
 * Draws a full-screen, pannable and zoomable world map for the client. It builds the view from
 * cached tile textures taken from a multi-resolution pyramid, then draws an optional chunk grid,
 * the player arrow, category-filtered waypoint markers, an optional route with a destination, a
 * legend and a text HUD. The view state is centerX, centerZ and scale. The drag and scroll
 * handlers change it, and the render pass reads it each frame. The render pass also refreshes
 * legendCats and routeShown, and the click handlers hit-test against those, so clicks use the
 * layout of the last drawn frame. A right-click menu with a small state machine (open, then
 * optionally naming) takes over mouse, key and character input while it is open, and config
 * changes are saved through AutoConfig right after they are made.
 */
package cody.bgplus.client.map;

import cody.bgplus.client.BlockgamePlusClient;
import cody.bgplus.client.config.ModConfig;
import cody.bgplus.client.features.BootyStateManager;
import cody.bgplus.client.features.DeathWaypointFeature;
import cody.bgplus.client.features.StructurePrintFeature;
import cody.bgplus.client.stats.SupplyDropTracker;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import me.shedaniel.autoconfig.AutoConfig;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1921;
import net.minecraft.class_2561;
import net.minecraft.class_2806;
import net.minecraft.class_2902;
import net.minecraft.class_2960;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_437;
import net.minecraft.class_4587;
import org.lwjgl.glfw.GLFW;

/** Full-screen pannable + zoomable world map. */
@Environment(EnvType.CLIENT)
public class MapScreen extends class_437 {
    /**
     * World X and Z shown at the screen centre. Every world-to-screen conversion in this class
     * uses screen = half the screen size + (world - center) * scale.
     */
    private double centerX, centerZ;            // world coords at screen centre
    /**
     * Screen pixels per world block. Zoom and render keep it between minScale() and MAX_SCALE.
     */
    private double scale = 0.5;                 // current zoom (screen pixels per block)
    // Max zoom = 8× native.
    private static final double MAX_SCALE = 8.0;
    /**
     * Upper bound on tiles drawn per frame. The constant 156 in minScaleAt is this value minus 4
     * and must change together with it.
     */
    private static final int MAX_TILES = 160;   // visible-tile draw budget per frame
    /** Minimum scale that keeps at most MAX_TILES tiles on screen at the coarsest detail level. */
    private double minScale() {
        // Uses the coarsest pyramid level, where a tile covers TILE << maxLevel blocks, so this is
        // the furthest the view can zoom out.
        return minScaleAt(MapTiles.TILE << MapTiles.maxLevel());
    }

    private double minScaleAt(int span) {
        // a and b are the screen width and height divided by the tile span. With u = 1/scale, a*u
        // and b*u are the tiles needed across and down, plus 2 for partial tiles at both edges.
        // Solving ab*u² + 2(a+b)u + 4 - 160 = 0 for its positive root gives the expression below.
        // For example, with a = 4 and b = 3, u = (-7 + sqrt(49 + 1872)) / 12 ≈ 3.07, so scale ≈
        // 0.33.
        double a = field_22789 / (double) span, b = field_22790 / (double) span;
        // largest u = 1/s with (a*u + 2)(b*u + 2) <= MAX_TILES
        double u = (-(a + b) + Math.sqrt((a + b) * (a + b) + a * b * 156.0)) / (a * b);
        // Capped at MAX_SCALE. u is floored at 1e-6 so the reciprocal never divides by zero.
        return Math.min(MAX_SCALE, 1.0 / Math.max(u, 1e-6));
    }

    /** Finest pyramid level whose minScale still allows the current zoom. */
    private int levelFor(double scale) {
        // A larger span gives a smaller minimum scale, so the loop walks from the finest level
        // toward coarser ones and stops at the first one the zoom allows.
        int maxL = MapTiles.maxLevel();
        for (int level = 0; level < maxL; level++) {
            // Level 0 is chosen only when zoomed in far enough that full-detail tiles stay within
            // the budget. Each coarser level doubles the span and lowers the threshold.
            if (scale >= minScaleAt(MapTiles.TILE << level)) return level;
        }
        // Reached when no finer level fits. Render first clamps scale to minScale(), which is
        // minScaleAt of this level, so this level always fits.
        return maxL;
    }
    /**
     * Path of the viewed dimension's identifier. It stays "" until a world is known. It is the key
     * for tile and marker lookups, and it gates route features with the literal "resource".
     */
    private String dim = "";
    /**
     * Init can run more than once on this instance, for example after a resize. This flag centres
     * on the player only the first time, so a later init keeps the user's panned view.
     */
    private boolean centered = false;

    /**
     * The title text passed to the screen base class.
     */
    public MapScreen() { super(class_2561.method_43470("Blockgame+ Map")); }

    /**
     * Screen init. It takes the current world's dimension path, centres on the player once, and
     * refreshes the tile index for that dimension.
     */
    @Override
    protected void method_25426() {
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 != null) dim = mc.field_1687.method_27983().method_29177().method_12832();
        if (!centered && mc.field_1724 != null) {
            centerX = mc.field_1724.method_23317();
            centerZ = mc.field_1724.method_23321();
            centered = true;
        }
        MapTiles.refreshServerIndex(dim);   // refresh the server's tile index for this dimension
    }

    /**
     * Returning false keeps the game from pausing while the map is open.
     */
    @Override
    public boolean method_25421() { return false; }

    /**
     * Draws one frame in a fixed order: background, tiles, grid and chunk hover, player arrow,
     * route and markers, destination, HUD text, then either the context menu or the hover tooltip.
     * Later draws appear on top, so the menu is drawn last and returns early.
     */
    @Override
    public void method_25394(class_332 g, int mouseX, int mouseY, float partialTick) {
        class_310 mc = class_310.method_1551();
        // Called before any tile lookup in this frame.
        MapTiles.beginFrame();
        // Fills the whole screen with an opaque dark colour, so areas without a tile show this
        // colour.
        g.method_25294(0, 0, field_22789, field_22790, 0xFF101014);

        // Pick the cheapest pyramid level that still looks sharp at the current zoom.
        scale = Math.max(minScale(), scale);
        // The line above raises scale to at least minScale(), because a window resize can raise
        // the minimum without any scroll event. The level is then chosen from the clamped scale.
        int level = levelFor(scale);
        // World blocks covered by one tile at this level. Each tile texture, TILE pixels wide, is
        // stretched over this many blocks.
        int span = MapTiles.TILE << level;
        // The index for the level in view is refreshed each frame. When a coarser level is
        // showing, the level-0 index is refreshed as well.
        MapTiles.refreshServerIndex(dim, level);          // re-fetch the level actually in view
        if (level != 0) MapTiles.refreshServerIndex(dim); // keep the level-0 index fresh too

        double cx = field_22789 / 2.0, cy = field_22790 / 2.0;
        // Half the view size in world blocks. The floor and ceil below widen the range outward,
        // and floorDiv keeps negative coordinates in the right tile. For example, with span 256,
        // -1 falls in tile -1, not tile 0.
        double halfW = (field_22789 / 2.0) / scale, halfH = (field_22790 / 2.0) / scale;
        int rxMin = Math.floorDiv((int) Math.floor(centerX - halfW), span);
        int rxMax = Math.floorDiv((int) Math.ceil(centerX + halfW), span);
        int rzMin = Math.floorDiv((int) Math.floor(centerZ - halfH), span);
        int rzMax = Math.floorDiv((int) Math.ceil(centerZ + halfH), span);
        // Index of the tile containing the view centre. It becomes the local origin of the pose
        // below.
        int crx = Math.floorDiv((int) Math.floor(centerX), span), crz = Math.floorDiv((int) Math.floor(centerZ), span);

        // Collect visible tiles, cap to the budget (keep nearest the centre), then draw.
        List<int[]> visible = new ArrayList<>();
        // Every tile index in the inclusive rectangle, row by row. After the cap, only the first
        // MAX_TILES by distance from the centre are kept.
        for (int rz = rzMin; rz <= rzMax; rz++)
            for (int rx = rxMin; rx <= rxMax; rx++) visible.add(new int[]{rx, rz});
        if (visible.size() > MAX_TILES) {
            // Sorted by squared distance from each tile's centre to the view centre, so the tiles
            // dropped are the ones furthest out.
            visible.sort((a, b) -> Double.compare(dist2(a, centerX, centerZ, span), dist2(b, centerX, centerZ, span)));
            visible = visible.subList(0, MAX_TILES);
        }

        // Pre-warm a ring of tiles just beyond view so panning reveals already-loaded terrain.
        if (level == 0 && visible.size() <= MAX_TILES * 3 / 4) {
            // Only at level 0, and only while at most 120 tiles (three quarters of the budget) are
            // visible. It requests one extra tile on every side of the visible rectangle. This
            // loop covers the rows above and below, corners included, and the next loop covers the
            // left and right columns.
            for (int rx = rxMin - 1; rx <= rxMax + 1; rx++) { MapTiles.get(dim, rx, rzMin - 1); MapTiles.get(dim, rx, rzMax + 1); }
            for (int rz = rzMin; rz <= rzMax; rz++) { MapTiles.get(dim, rxMin - 1, rz); MapTiles.get(dim, rxMax + 1, rz); }
        }

        // The pose is pushed here and popped in finally, so the matrix stack stays balanced even
        // if drawing throws.
        class_4587 pose = g.method_51448();
        pose.method_22903();
        try {
            double originX = (double) crx * span, originZ = (double) crz * span;
            // Translates to the screen position of the centre tile's corner and then scales by
            // zoom. Tiles are then placed at small offsets in blocks from that corner, not at
            // absolute world coordinates.
            pose.method_22904(cx + (originX - centerX) * scale, cy + (originZ - centerZ) * scale, 0.0);
            pose.method_22905((float) scale, (float) scale, 1f);
            for (int[] t : visible) {
                // A null result means no texture is available yet for this tile. The tile is
                // skipped and shows background this frame.
                class_2960 rl = MapTiles.get(dim, level, t[0], t[1]);
                if (rl == null) continue;
                // Offset in blocks from the origin tile. For example, a tile two columns right of
                // the centre tile sits at dx = 2 * span.
                int dx = (t[0] - crx) * span, dz = (t[1] - crz) * span;
                // Stretches the whole TILE×TILE texture over span×span units in pose space. A draw
                // that throws only skips that tile, and the rest of the frame continues.
                try { g.method_25302(class_1921::method_62277, rl, dx, dz, 0, 0, span, span, MapTiles.TILE, MapTiles.TILE, MapTiles.TILE, MapTiles.TILE); } catch (Exception ignored) {}
            }
        } finally {
            pose.method_22909();
        }

        // 16×16 chunk grid at close zoom; hover tints the chunk under the cursor.
        if (ModConfig.get().mapChunkGrid) drawChunkGrid(g, cx, cy, scale);
        // The cursor's chunk tint is suppressed while the context menu is open.
        if (!ctxOpen) drawChunkHover(g, cx, cy, scale, mouseX, mouseY);

        // Player arrow (only when the map view is the player's actual dimension). Positioned with the
        // same formula as the tiles, so it tracks exactly at any zoom.
        boolean sameDim = mc.field_1687 != null && dim.equals(mc.field_1687.method_27983().method_29177().method_12832());
        // The arrow uses the same world-to-screen formula as markers, with the player's yaw for
        // heading.
        if (mc.field_1724 != null && sameDim) {
            double psx = cx + (mc.field_1724.method_23317() - centerX) * scale;
            double psy = cy + (mc.field_1724.method_23321() - centerZ) * scale;
            drawPlayerArrow(g, psx, psy, mc.field_1724.method_36454(), scale);
        }

        // Waypoint markers (filterable, collapsible by category). Square marks; the first one under the
        // cursor gets a name tooltip after the loop.
        ModConfig cfg = ModConfig.get();
        // hover is the first marker found under the cursor, for the tooltip. routeNext is the
        // first route stop, used for the highlight and the HUD lines.
        MapWaypoints.Marker hover = null, routeNext = null;
        if (cfg.mapShowWaypoints) {
            // A copy of the hidden categories, so later lookups in this frame use one snapshot.
            Set<String> hidden = new HashSet<>(cfg.mapHiddenCategories);
            List<MapWaypoints.Marker> markers = MapWaypoints.collect(dim);
            LinkedHashSet<String> present = new LinkedHashSet<>();
            // Built from every marker, hidden or not, in first-seen order. A collapsed category
            // therefore stays in the legend and can be clicked back on.
            for (MapWaypoints.Marker m : markers) present.add(m.category());
            // Route from the player through the targets; draw lines, highlight the next stop.
            if (cfg.mapShowRoute && mc.field_1724 != null && "resource".equals(dim)) {
                // Route stops are computed only in the "resource" dimension. The result is kept in
                // routeShown for the HUD lines below.
                List<MapWaypoints.Marker> targets = MapRoute.targets(markers, hidden);
                routeShown = MapRoute.current(mc.field_1724.method_23317(), mc.field_1724.method_23321(), targets,
                        cfg.routeFocusCategory, MapRoute.destinationMarker(cfg));
                if (!routeShown.isEmpty()) {
                    routeNext = routeShown.get(0);
                    List<double[]> segs = new ArrayList<>();
                    // The path starts at the player's screen position and chains through each stop
                    // in order. Each leg is clipped to the screen plus a 4px margin, and a leg is
                    // dropped when clipToRect returns null.
                    double sxPrev = cx + (mc.field_1724.method_23317() - centerX) * scale;
                    double syPrev = cy + (mc.field_1724.method_23321() - centerZ) * scale;
                    for (MapWaypoints.Marker m : routeShown) {
                        double sx = cx + (m.x() - centerX) * scale;
                        double sy = cy + (m.z() - centerZ) * scale;
                        double[] seg = MapRoute.clipToRect(sxPrev, syPrev, sx, sy,
                                -4, -4, field_22789 + 4, field_22790 + 4);
                        if (seg != null) segs.add(seg);
                        sxPrev = sx; syPrev = sy;
                    }
                    // Black underlay first, then the gold path on top.
                    for (double[] s : segs) line(g, s[0], s[1], s[2], s[3], 0xFF000000, 1);
                    // The same segments are drawn twice: a black pass inflated by 1px first, then
                    // the gold pass on top, so the gold line gets a dark edge.
                    for (double[] s : segs) line(g, s[0], s[1], s[2], s[3], 0xFFFFE000, 0);
                    double nx = cx + (routeNext.x() - centerX) * scale;
                    double ny = cy + (routeNext.z() - centerZ) * scale;
                    // A translucent 10×10 square centred on the next stop.
                    g.method_25294((int) nx - 5, (int) ny - 5, (int) nx + 5, (int) ny + 5, 0x66FFE000);
                }
            } else {
                // Cleared outside the route conditions so the HUD never shows a stale route.
                routeShown = List.of();
            }
            // Zoomed out below 0.2 pixels per block, the square radius drops from 3 to 2. The
            // configured scale is applied and the result is never below 1. For example, base 3
            // with marker scale 0.2 rounds to 1.
            int base = scale < 0.2 ? 2 : 3;                          // auto shrink when zoomed far out
            int mr = Math.max(1, Math.round(base * cfg.mapMarkerScale));
            for (MapWaypoints.Marker m : markers) {
                if (hidden.contains(m.category())) continue;            // legend-collapsed
                if (m.done() && cfg.mapHideVisited) continue;           // visited marker
                // Structure markers hide with distance, as configured.
                if (sameDim && mc.field_1724 != null && MapWaypoints.isStructureCategory(m.category())
                        && MapWaypoints.structureHiddenByDistance(m.x(), m.z(),
                                mc.field_1724.method_23317(), mc.field_1724.method_23321(), cfg)) continue;
                // Markers more than 8px beyond any screen edge are not drawn and cannot become the
                // hover target.
                double sx = cx + (m.x() - centerX) * scale;
                double sy = cy + (m.z() - centerZ) * scale;
                if (sx < -8 || sx > field_22789 + 8 || sy < -8 || sy > field_22790 + 8) continue;
                int ix = (int) sx, iy = (int) sy;
                // A null icon means the category has no icon or icons are turned off, and a
                // coloured square is drawn instead.
                MarkerIcons.Icon icon = cfg.mapMarkerIcons ? MarkerIcons.forCategory(m.category()) : null;
                if (icon != null) {
                    // Icon size depends only on the marker-scale setting, not on zoom, and is
                    // never below 7px.
                    int sz = Math.max(7, Math.round(10f * cfg.mapMarkerScale));   // zoom-independent, smaller
                    g.method_25302(class_1921::method_62277, icon.id(), ix - sz / 2, iy - sz / 2, 0, 0,
                            sz, sz, icon.w(), icon.h(), icon.w(), icon.h());
                } else {
                    // A black square, then the category colour inset by 1px, which leaves a 1px
                    // black border. Visited markers get a dark 2×2 centre once the radius is over
                    // 2.
                    g.method_25294(ix - mr, iy - mr, ix + mr, iy + mr, 0xFF000000);
                    g.method_25294(ix - mr + 1, iy - mr + 1, ix + mr - 1, iy + mr - 1, m.color());
                    if (m.done() && mr > 2) g.method_25294(ix - 1, iy - 1, ix + 1, iy + 1, 0xFF101014);
                }
                // The hover test is a 4px box around the marker centre. Only the first match is
                // kept, in marker list order.
                if (hover == null && Math.abs(mouseX - sx) <= 4 && Math.abs(mouseY - sy) <= 4) hover = m;
            }
            // Replaced every frame. Both the legend drawing and the click handlers read this list.
            legendCats = new ArrayList<>(present);
            drawLegend(g, mouseX, mouseY, hidden);
        } else {
            legendCats = List.of();
        }

        // Destination marker: a pink plus at the fixed world point.
        if (cfg.routeDestSet && "resource".equals(dim)) {
            // The destination is drawn only in the "resource" dimension, and only when it lies
            // within 8px of the screen. Each arm of the plus is a black bar drawn first, then a
            // thinner pink bar on top.
            double sx = cx + (cfg.routeDestX - centerX) * scale;
            double sy = cy + (cfg.routeDestZ - centerZ) * scale;
            if (sx >= -8 && sx <= field_22789 + 8 && sy >= -8 && sy <= field_22790 + 8) {
                int ix = (int) sx, iy = (int) sy;
                g.method_25294(ix - 5, iy - 1, ix + 5, iy + 2, 0xFF000000);   // black underlay cross
                g.method_25294(ix - 1, iy - 5, ix + 2, iy + 5, 0xFF000000);
                g.method_25294(ix - 4, iy, ix + 4, iy + 1, 0xFFFF4FD8);       // pink plus
                g.method_25294(ix, iy - 4, ix + 1, iy + 4, 0xFFFF4FD8);
            }
        }

        // Cursor world coords + HUD
        double wx = centerX + (mouseX - cx) / scale;
        // The inverse of the world-to-screen mapping, giving the world block under the mouse.
        double wz = centerZ + (mouseY - cy) / scale;
        g.method_51433(this.field_22793, "\u00a7bBlockgame+ Map \u00a77(" + (dim.isEmpty() ? "?" : dim) + ")", 6, 6, 0xFFFFFFFF, true);
        // Biome name only for chunks loaded on the client, sampled at the player's Y (64 without a player).
        String curBiome = "";
        // The Y used for biome lookups is the player's height, or 64 without a player. The shift
        // by 4 turns block coordinates into chunk coordinates, and it floors for negatives. For
        // example, -1 >> 4 = -1.
        int py = mc.field_1724 != null ? (int) mc.field_1724.method_23318() : 64;
        if (mc.field_1687 != null && mc.field_1687.method_8402((int) Math.floor(wx) >> 4, (int) Math.floor(wz) >> 4, class_2806.field_12803, false) != null)
            curBiome = MapWaypoints.biomeName(mc, (int) Math.floor(wx), py, (int) Math.floor(wz));
        // Coordinates are floored before printing, so -0.5 shows as -1.
        g.method_51433(this.field_22793, String.format("Cursor:  X %d   Z %d", (int) Math.floor(wx), (int) Math.floor(wz))
                + (curBiome.isEmpty() ? "" : "  \u00a78" + curBiome), 6, 18, 0xFFC0C0C0, true);
        if (mc.field_1724 != null) {
            String youBiome = MapWaypoints.biomeName(mc, (int) Math.floor(mc.field_1724.method_23317()), py, (int) Math.floor(mc.field_1724.method_23321()));
            g.method_51433(this.field_22793, String.format("You:  X %d   Z %d", (int) Math.floor(mc.field_1724.method_23317()), (int) Math.floor(mc.field_1724.method_23321()))
                    + (youBiome.isEmpty() ? "" : "  \u00a78" + youBiome), 6, 28, 0xFFC0C0C0, true);
        }
        if (routeNext != null && mc.field_1724 != null) {
            // Horizontal straight-line distance to the next stop, truncated to whole blocks.
            int dist = (int) Math.sqrt(Math.pow(routeNext.x() - mc.field_1724.method_23317(), 2)
                    + Math.pow(routeNext.z() - mc.field_1724.method_23321(), 2));
            g.method_51433(this.field_22793, "\u00a7eNext: \u00a7f" + routeNext.name()
                    + " \u00a77(" + dist + "m \u00b7 " + routeNext.x() + ", " + routeNext.z() + ")", 6, 40, 0xFFFFFFFF, true);
            double total = MapRoute.length(routeShown, mc.field_1724.method_23317(), mc.field_1724.method_23321());
            // fmtBlocks switches to km at 1000 blocks. For example, 1500 shows as "1.5km".
            g.method_51433(this.field_22793, "\u00a77Route: " + routeShown.size() + " stops \u00b7 " + fmtBlocks(total),
                    6, 50, 0xFFC0C0C0, true);
        }
        // Bottom buttons: Manage waypoints (opens the list screen) + Route toggle.
        g.method_51433(this.field_22793, "\u00a79[Manage waypoints]", 6, field_22790 - 24, 0xFFFFFFFF, true);
        // The bottom controls are laid out left to right with 12px gaps, using measured text
        // widths. method_25402 recomputes the same positions for hit-testing, so any change here
        // must be matched there.
        int rtx = 6 + this.field_22793.method_1727("[Manage waypoints]") + 12;
        String routeLabel = cfg.mapShowRoute ? "\u00a7e[Route: ON]" : "\u00a77[Route: OFF]";
        g.method_51433(this.field_22793, routeLabel, rtx, field_22790 - 24, 0xFFFFFFFF, true);
        // Focus (filter the route to one category, "" = all) + destination chip (click clears).
        if (cfg.mapShowRoute) {
            // The label is measured with its formatting codes removed, so the width matches the
            // plain text the click handler measures.
            int fx = rtx + this.field_22793.method_1727(routeLabel.replaceAll("\u00a7.", "")) + 12;
            // A null focus is treated as "", meaning no category filter.
            String focus = cfg.routeFocusCategory == null ? "" : cfg.routeFocusCategory;
            String focusLabel = focus.isBlank() ? "[Focus: Off]" : "[Focus: " + focus + "]";
            g.method_51433(this.field_22793, (focus.isBlank() ? "\u00a77" : "\u00a7b") + focusLabel, fx, field_22790 - 24, 0xFFFFFFFF, true);
            if (cfg.routeDestSet) {
                int dx = fx + this.field_22793.method_1727(focusLabel) + 12;
                g.method_51433(this.field_22793, "\u00a7d[Dest: " + cfg.routeDestX + ", " + cfg.routeDestZ + " \u2715]",
                        dx, field_22790 - 24, 0xFFFFFFFF, true);
            }
        }
        g.method_51433(this.field_22793, "\u00a78drag to pan \u00b7 scroll to zoom \u00b7 right-click: waypoint menu \u00b7 legend: click hides, right-click recolors \u00b7 Esc to close",
                6, field_22790 - 12, 0xFFFFFFFF, true);

        // Right-click context menu draws above all map content.
        if (ctxOpen) {
            renderWaypointMenu(g, mouseX, mouseY);
            // While the menu is open, the waypoint tooltip is not drawn.
            return;
        }

        // Hover tooltip for the first waypoint found under the cursor.
        if (hover != null) {
            // The tooltip width fits the wider of its two lines plus padding. Its position is
            // pulled left and up so the box stays at least 1px inside the screen.
            String l1 = hover.name();
            String l2 = "X " + hover.x() + "   Z " + hover.z();
            int w = Math.max(this.field_22793.method_1727(l1), this.field_22793.method_1727(l2)) + 8;
            int h = 4 + this.field_22793.field_2000 * 2 + 2;
            int bx = Math.min(mouseX + 10, field_22789 - w - 1), by = Math.min(mouseY + 10, field_22790 - h - 1);
            g.method_25294(bx, by, bx + w, by + h, 0xEE000000);
            g.method_25294(bx, by, bx + w, by + 1, hover.color());           // category colour bar
            g.method_51433(this.field_22793, l1, bx + 4, by + 4, 0xFFFFFFFF, false);
            g.method_51433(this.field_22793, l2, bx + 4, by + 4 + this.field_22793.field_2000 + 1, 0xFFB0B0B0, false);
        }
    }

    /** Faint 16×16 chunk gridlines, drawn only when at least ~6px per chunk so they
     *  never turn to noise when zoomed out. */
    private void drawChunkGrid(class_332 g, double cx, double cy, double scale) {
        // Screen pixels per 16-block chunk. Below 6px the grid is skipped entirely.
        double spacing = 16.0 * scale;
        if (spacing < 6.0) return;
        int color = 0x30FFFFFF;
        // World coordinates of the screen's left and top edges.
        double worldLeft = centerX - cx / scale, worldTop = centerZ - cy / scale;
        // Starts at the chunk boundary at or before the left edge and steps 16 blocks until past
        // the right edge. Since spacing is at least 6px, the loop always ends. Lines left of the
        // screen are skipped.
        for (int wxv = (int) Math.floor(worldLeft / 16) * 16; ; wxv += 16) {
            double sx = cx + (wxv - centerX) * scale;
            if (sx > field_22789) break;
            if (sx >= 0) g.method_25294((int) sx, 0, (int) sx + 1, field_22790, color);
        }
        for (int wzv = (int) Math.floor(worldTop / 16) * 16; ; wzv += 16) {
            double sy = cy + (wzv - centerZ) * scale;
            if (sy > field_22790) break;
            if (sy >= 0) g.method_25294(0, (int) sy, field_22789, (int) sy + 1, color);
        }
    }

    /** Soft tint + outline on the 16×16 chunk under the cursor. */
    private void drawChunkHover(class_332 g, double cx, double cy, double scale, int mouseX, int mouseY) {
        // Converts the mouse to a world block and then to a chunk with floorDiv. For example, wx =
        // -0.5 floors to -1, which is chunk -1, covering blocks -16 to -1.
        double wx = centerX + (mouseX - cx) / scale, wz = centerZ + (mouseY - cy) / scale;
        int chunkX = Math.floorDiv((int) Math.floor(wx), 16), chunkZ = Math.floorDiv((int) Math.floor(wz), 16);
        // Both corners are projected and rounded separately, so neighbouring chunks share the same
        // edge pixel at any zoom.
        int x0 = (int) Math.round(cx + (chunkX * 16 - centerX) * scale);
        int y0 = (int) Math.round(cy + (chunkZ * 16 - centerZ) * scale);
        int x1 = (int) Math.round(cx + ((chunkX + 1) * 16 - centerX) * scale);
        int y1 = (int) Math.round(cy + ((chunkZ + 1) * 16 - centerZ) * scale);
        // A faint fill under a brighter outline of the same rectangle.
        g.method_25294(x0, y0, x1, y1, 0x28FFFFFF);
        g.method_49601(x0, y0, x1 - x0, y1 - y0, 0xC0FFFFFF);
    }

    /**
     * Legend categories from the last rendered frame. The render pass writes it and the click
     * handlers read it.
     */
    private List<String> legendCats = new ArrayList<>();

    /**
     * One row of the context menu. A null action marks a non-clickable row, such as a title line.
     */
    @Environment(EnvType.CLIENT)
    private record CtxRow(String label, Runnable action) {}
    /**
     * ctxOpen means the menu is showing. ctxNaming means it has turned into the new-waypoint name
     * prompt. closeWaypointMenu always resets both together.
     */
    private boolean ctxOpen = false, ctxNaming = false;
    /**
     * ctxSX and ctxSY are the screen point where the menu was opened. ctxWX and ctxWZ are the
     * world block under that point, later used for a new waypoint or destination.
     */
    private int ctxSX, ctxSY, ctxWX, ctxWZ;
    /**
     * Cleared and rebuilt each time the menu opens. Row order matters, because clicks map to rows
     * by index.
     */
    private final List<CtxRow> ctxRows = new ArrayList<>();
    /**
     * The name text field exists only while naming and is set back to null on close.
     */
    private class_342 ctxName;
    /**
     * Height of one menu row in pixels. It is used for both drawing and hit-testing.
     */
    private static final int CTX_ROW_H = 12;
    /**
     * Width reserved for the legend at the right edge. The click handlers use the same value for
     * their legend hit boxes.
     */
    private static final int LEGEND_W = 130;
    /**
     * The stops of the route drawn in the last frame, in travel order. It is empty when no route
     * is shown.
     */
    private List<MapWaypoints.Marker> routeShown = List.of();

    private void drawLegend(class_332 g, int mouseX, int mouseY, Set<String> hidden) {
        // Each row is 11px tall under a translucent panel. Hidden categories get a grey swatch and
        // dark text. Otherwise the category colour is forced fully opaque with the alpha bits set.
        if (legendCats.isEmpty()) return;
        int lx = field_22789 - LEGEND_W, ly = 6;
        g.method_25294(lx - 4, ly - 4, field_22789 - 2, ly + legendCats.size() * 11 + 2, 0x88000000);
        for (int i = 0; i < legendCats.size(); i++) {
            String cat = legendCats.get(i);
            int rowY = ly + i * 11;
            boolean off = hidden.contains(cat);
            // This hit box spans the whole panel width and the row's top 10px, the same box the
            // legend click tests use.
            boolean hovr = mouseX >= lx - 4 && mouseX <= field_22789 - 2 && mouseY >= rowY && mouseY < rowY + 10;
            g.method_25294(lx, rowY + 1, lx + 8, rowY + 9, off ? 0xFF3A3A3A : (0xFF000000 | (MapWaypoints.colorFor(cat) & 0xFFFFFF)));
            String pre = off ? "\u00a78" : (hovr ? "\u00a7f" : "\u00a77");
            g.method_51433(this.field_22793, pre + cat, lx + 12, rowY + 1, 0xFFFFFFFF, true);
        }
    }

    /**
     * Handles clicks in priority order: the open context menu, the bottom buttons, right-clicking
     * a legend row, right-clicking the map, then left-clicking a legend row. Each branch that acts
     * returns true and stops there.
     */
    @Override
    public boolean method_25402(double mx, double my, int button) {
        // Context menu takes precedence; any click outside it only dismisses it.
        if (ctxOpen) {
            if (ctxNaming) {
                // While naming, a click the text field does not take closes the prompt and drops
                // the typed name.
                if (ctxName != null && ctxName.method_25402(mx, my, button)) return true;
                closeWaypointMenu();
                return true;
            }
            int[] box = ctxMenuBox();
            if (button == 0 && mx >= box[0] && mx <= box[0] + box[2] && my >= box[1] && my <= box[1] + box[3]) {
                // Rows start 3px below the box top, the same offset renderWaypointMenu uses.
                // Subtracting 3 and dividing by 12 gives the row index. For example, a click 20px
                // below the top is (20 - 3) / 12 = row 1.
                int idx = (int) ((my - box[1] - 3) / CTX_ROW_H);
                if (idx >= 0 && idx < ctxRows.size()) {
                    Runnable act = ctxRows.get(idx).action();
                    // An action that starts naming, such as beginNaming, keeps the menu open as a
                    // prompt. Any other action closes it. Clicks on rows without an action fall
                    // through to the close below.
                    if (act != null) { act.run(); if (!ctxNaming) closeWaypointMenu(); return true; }
                }
            }
            closeWaypointMenu();
            return true;
        }
        // Left-click the "[Manage waypoints]" button -> open the manager screen.
        if (button == 0) {
            // The hit boxes use the same x layout as the render pass and span the text row from
            // 24px to 13px above the bottom edge.
            int mw = field_22793.method_1727("[Manage waypoints]");
            if (mx >= 6 && mx <= 6 + mw && my >= field_22790 - 24 && my <= field_22790 - 13) {
                field_22787.method_1507(new WaypointManagerScreen(this));
                return true;
            }
            int rtx = 6 + mw + 12;
            String rl = ModConfig.get().mapShowRoute ? "[Route: ON]" : "[Route: OFF]";
            if (mx >= rtx && mx <= rtx + field_22793.method_1727(rl) && my >= field_22790 - 24 && my <= field_22790 - 13) {
                ModConfig c = ModConfig.get();
                // Toggles and saves at once. The label flips on the next frame.
                c.mapShowRoute = !c.mapShowRoute;
                AutoConfig.getConfigHolder(ModConfig.class).save();
                return true;
            }
            if (ModConfig.get().mapShowRoute) {
                ModConfig c = ModConfig.get();
                String focus = c.routeFocusCategory == null ? "" : c.routeFocusCategory;
                String fl = focus.isBlank() ? "[Focus: Off]" : "[Focus: " + focus + "]";
                int fx = rtx + field_22793.method_1727(rl) + 12;
                if (mx >= fx && mx <= fx + field_22793.method_1727(fl) && my >= field_22790 - 24 && my <= field_22790 - 13) {
                    // Cycle through present (visible) categories; runs off the end back to "".
                    List<String> opts = new ArrayList<>();
                    // The focus options are the visible, non-"Custom" legend categories, in legend
                    // order. indexOf gives -1 for "" or for a category that has gone, so the next
                    // pick is the first option. Past the last option, the focus goes back to "".
                    // For example, with [A, B] the cycle is "", A, B, "". With no options, the
                    // focus stays "".
                    Set<String> hidden = new HashSet<>(c.mapHiddenCategories);
                    for (String cat : legendCats) if (!"Custom".equals(cat) && !hidden.contains(cat)) opts.add(cat);
                    int idx = opts.indexOf(focus);
                    c.routeFocusCategory = idx + 1 >= opts.size() ? "" : opts.get(idx + 1);
                    AutoConfig.getConfigHolder(ModConfig.class).save();
                    return true;
                }
                // The destination chip sits after the focus chip. Clicking it clears the
                // destination but leaves the route on.
                if (c.routeDestSet) {
                    int dx = fx + field_22793.method_1727(fl) + 12;
                    String dl = "[Dest: " + c.routeDestX + ", " + c.routeDestZ + " \u2715]";
                    if (mx >= dx && mx <= dx + field_22793.method_1727(dl) && my >= field_22790 - 24 && my <= field_22790 - 13) {
                        c.routeDestSet = false;
                        AutoConfig.getConfigHolder(ModConfig.class).save();
                        return true;
                    }
                }
            }
        }
        // Right-click a legend swatch -> cycle that category's colour.
        if (button == 1 && !legendCats.isEmpty()) {
            // The legend is tested before the generic right-click below, so right-clicking a
            // legend row recolours that category instead of opening the menu.
            int lx = field_22789 - LEGEND_W, ly = 6;
            for (int i = 0; i < legendCats.size(); i++) {
                int rowY = ly + i * 11;
                if (mx >= lx - 4 && mx <= field_22789 - 2 && my >= rowY && my < rowY + 10) {
                    MapWaypoints.cycleColor(legendCats.get(i));
                    return true;
                }
            }
        }
        if (button == 1) {                   // right-click the map -> waypoint context menu
            // Any other right-click opens the menu at the cursor.
            openWaypointMenu(mx, my);
            return true;
        }
        // Left-click a legend swatch to collapse/expand that category.
        if (button == 0 && !legendCats.isEmpty()) {
            // Clicking a legend row removes the category from the hidden list, or adds it if it
            // was not there, so the same click toggles it.
            int lx = field_22789 - LEGEND_W, ly = 6;
            for (int i = 0; i < legendCats.size(); i++) {
                int rowY = ly + i * 11;
                if (mx >= lx - 4 && mx <= field_22789 - 2 && my >= rowY && my < rowY + 10) {
                    List<String> h = ModConfig.get().mapHiddenCategories;
                    String cat = legendCats.get(i);
                    if (!h.remove(cat)) h.add(cat);
                    AutoConfig.getConfigHolder(ModConfig.class).save();
                    return true;
                }
            }
        }
        return super.method_25402(mx, my, button);
    }

    /**
     * Fills ctxRows for one of three cases, tried in order: a custom waypoint under the cursor, a
     * detected marker under the cursor, or empty map. It also stores the click's screen and world
     * position. "Travel here" rows appear only in the "resource" dimension.
     */
    private void openWaypointMenu(double mx, double my) {
        ModConfig c = ModConfig.get();
        boolean resource = "resource".equals(dim);
        ctxSX = (int) mx;
        ctxSY = (int) my;
        // The same inverse mapping as the HUD cursor, floored to a block.
        ctxWX = (int) Math.floor(centerX + (mx - field_22789 / 2.0) / scale);
        ctxWZ = (int) Math.floor(centerZ + (my - field_22790 / 2.0) / scale);
        ctxRows.clear();
        // Reset so a new menu never opens already in name-prompt mode.
        ctxNaming = false;
        // Cursor over a nearby custom waypoint -> name + its per-waypoint toggles.
        CustomWaypoints.WP wp = hitCustomWaypoint(mx, my);
        // The lambdas capture this waypoint object and read its current flags when clicked. The ON
        // or off labels are fixed when the menu opens.
        if (wp != null) {
            ctxRows.add(new CtxRow("\u00a7b" + trimName(wp.name), null));
            if (resource) ctxRows.add(new CtxRow("\u00a7e\u279c Travel here \u00a77(destination)", () -> setDestination(wp.x, wp.z)));
            ctxRows.add(new CtxRow(wp.showInWorld ? "\u00a7fShow in world: \u00a7aON" : "\u00a7fShow in world: \u00a78off",
                    () -> CustomWaypoints.setShowInWorld(wp, !wp.showInWorld)));
            ctxRows.add(new CtxRow(wp.shared ? "\u00a7fShare to community: \u00a7aON" : "\u00a7fShare to community: \u00a78off",
                    () -> CustomWaypoints.setShared(wp, !wp.shared)));
            ctxRows.add(new CtxRow("\u00a7c\u2715 Delete waypoint", () -> CustomWaypoints.remove(wp)));
        } else {
            // Cursor over a detected marker -> delete from the map.
            MapWaypoints.Marker m = hitMarker(mx, my);
            // The title row has formatting codes stripped and is trimmed to 24 characters.
            if (m != null) {
                ctxRows.add(new CtxRow("\u00a77" + trimName(m.name().replaceAll("\u00a7.", "")), null));
                if (resource) ctxRows.add(new CtxRow("\u00a7e\u279c Travel here \u00a77(destination)", () -> setDestination(m.x(), m.z())));
                // Markers in the "Shared" category get only an informational row, with no delete
                // action.
                if ("Shared".equals(m.category())) {
                    ctxRows.add(new CtxRow("\u00a78(shared by another player)", null));
                } else {
                    ctxRows.add(new CtxRow("\u00a7c\u2715 Delete from map", () -> deleteMapMarker(m.x(), m.z())));
                }
            } else {
                ctxRows.add(new CtxRow("\u00a7a+ New waypoint here\u2026", this::beginNaming));
                if (resource) {
                    ctxRows.add(new CtxRow("\u00a7e\u279c Travel here \u00a77(destination)", () -> setDestination(ctxWX, ctxWZ)));
                    if (c.routeDestSet)
                        ctxRows.add(new CtxRow("\u00a7d\u2715 Clear destination", () -> { c.routeDestSet = false; AutoConfig.getConfigHolder(ModConfig.class).save(); }));
                }
            }
        }
        ctxOpen = true;
    }

    /** Nearest NON-custom detected marker within a few screen px (for right-click -> delete). */
    private MapWaypoints.Marker hitMarker(double mx, double my) {
        // Starts at 36, which is 6 squared, so only markers within 6 screen pixels count. The
        // strict comparison keeps the earlier marker on a tie.
        MapWaypoints.Marker best = null;
        double bestD = 36;
        for (MapWaypoints.Marker m : MapWaypoints.collect(dim)) {
            // Custom waypoints are skipped because openWaypointMenu tests them first with
            // hitCustomWaypoint.
            if ("Custom".equals(m.category())) continue;        // handled by the waypoint branch
            double sx = field_22789 / 2.0 + (m.x() - centerX) * scale;
            double sy = field_22790 / 2.0 + (m.z() - centerZ) * scale;
            double d = (mx - sx) * (mx - sx) + (my - sy) * (my - sy);
            if (d < bestD) { bestD = d; best = m; }
        }
        return best;
    }

    /** Removes a detected marker at this position from whichever source holds it.
     *  Custom waypoints are not touched. */
    private void deleteMapMarker(int x, int z) {
        // Each source is tried in turn, and the search stops at the first one that reports a
        // removal. The death point is cleared only when its coordinates match exactly.
        boolean removed = StructurePrintFeature.removeDetection(x, z);
        if (!removed) removed = BootyStateManager.get().removeClusterNear(x, z);
        if (!removed) removed = SupplyDropTracker.get().removeAt(x, z);
        if (!removed) {
            DeathWaypointFeature.DeathPoint dp = DeathWaypointFeature.current();
            if (dp != null && dp.x == x && dp.z == z) DeathWaypointFeature.clear();
        }
        // Refreshes the marker collection after any attempt, whether or not something was removed.
        MapWaypoints.refresh();
    }

    /**
     * Resets all three fields so the next open starts from a clean state.
     */
    private void closeWaypointMenu() { ctxOpen = false; ctxNaming = false; ctxName = null; }

    private CustomWaypoints.WP hitCustomWaypoint(double mx, double my) {
        // Returns the first waypoint in list order within a 5px box in the current dimension, not
        // the nearest one.
        for (CustomWaypoints.WP w : CustomWaypoints.all()) {
            if (!dim.equals(w.dim)) continue;
            double sx = field_22789 / 2.0 + (w.x - centerX) * scale;
            double sy = field_22790 / 2.0 + (w.z - centerZ) * scale;
            if (Math.abs(mx - sx) <= 5 && Math.abs(my - sy) <= 5) return w;
        }
        return null;
    }

    /**
     * Setting a destination also turns the route on, and both are saved together.
     */
    private void setDestination(int x, int z) {
        ModConfig c = ModConfig.get();
        c.routeDestX = x;
        c.routeDestZ = z;
        c.routeDestSet = true;
        c.mapShowRoute = true;   // destination + route go together
        AutoConfig.getConfigHolder(ModConfig.class).save();
    }

    private void beginNaming() {
        // The flag is set before ctxMenuBox is called, so the box uses the fixed 148×44 prompt
        // size for the field's position.
        ctxNaming = true;
        int[] box = ctxMenuBox();
        // The field is 140px wide, holds at most 40 characters, and is focused so typing goes
        // straight into it.
        ctxName = new class_342(field_22793, box[0] + 4, box[1] + 14, 140, 14, class_2561.method_43470("name"));
        ctxName.method_47404(class_2561.method_43470("waypoint name\u2026"));
        ctxName.method_1880(40);
        ctxName.method_25365(true);
    }

    private void confirmNewWaypoint() {
        class_310 mc = class_310.method_1551();
        // Height: the loaded chunk's heightmap, else the player's altitude, else 64.
        int y = 64;
        // The height comes from the heightmap at the block when the client world returns its
        // chunk. Otherwise it is the player's Y, and with neither it stays 64.
        if (mc.field_1687 != null && mc.field_1687.method_8402(ctxWX >> 4, ctxWZ >> 4,
                class_2806.field_12803, false) != null) {
            y = mc.field_1687.method_8624(class_2902.class_2903.field_13202, ctxWX, ctxWZ);
        } else if (mc.field_1724 != null) {
            y = (int) mc.field_1724.method_23318();
        }
        // A null field gives an empty name. The menu is closed after the add.
        CustomWaypoints.add(ctxName == null ? "" : ctxName.method_1882(),
                dim, ctxWX, y, ctxWZ);
        closeWaypointMenu();
    }

    private int[] ctxMenuBox() {
        int w, h;
        // In naming mode the box has a fixed size. Otherwise its width is the widest plain-text
        // label plus 16, and its height is 12 per row plus 6. For example, 3 rows give a height of
        // 42.
        if (ctxNaming) { w = 148; h = 44; }
        else {
            w = 0;
            for (CtxRow r : ctxRows) w = Math.max(w, field_22793.method_1727(r.label().replaceAll("\u00a7.", "")));
            w += 16; h = ctxRows.size() * CTX_ROW_H + 6;
        }
        // The box is pulled left and up so it stays 4px inside the right and bottom edges. It
        // returns {x, y, width, height}.
        int x = Math.min(ctxSX, field_22789 - w - 4), y = Math.min(ctxSY, field_22790 - h - 4);
        return new int[]{x, y, w, h};
    }

    private void renderWaypointMenu(class_332 g, int mouseX, int mouseY) {
        int[] box = ctxMenuBox();
        // A grey border 1px wider on every side, then the dark panel inside it.
        g.method_25294(box[0] - 1, box[1] - 1, box[0] + box[2] + 1, box[1] + box[3] + 1, 0xFF505050);
        g.method_25294(box[0], box[1], box[0] + box[2], box[1] + box[3], 0xF0101014);
        if (ctxNaming) {
            g.method_51433(this.field_22793, "\u00a7aNew waypoint", box[0] + 4, box[1] + 3, 0xFFFFFFFF, true);
            if (ctxName != null) {                                   // draw on top of the panel, not from init
                // The field is moved to the box each frame because the clamped box can shift, for
                // example after a resize.
                ctxName.method_46421(box[0] + 4); ctxName.method_46419(box[1] + 14);
                ctxName.method_25394(g, mouseX, mouseY, 0);
            }
            g.method_51433(this.field_22793, "\u00a78Enter to add \u00b7 Esc to cancel", box[0] + 4, box[1] + box[3] - 10, 0xFFFFFFFF, false);
            return;
        }
        for (int i = 0; i < ctxRows.size(); i++) {
            CtxRow r = ctxRows.get(i);
            int rowY = box[1] + 3 + i * CTX_ROW_H;
            // Only rows with an action get the hover highlight.
            boolean hov = r.action() != null && mouseX >= box[0] && mouseX <= box[0] + box[2]
                    && mouseY >= rowY && mouseY < rowY + CTX_ROW_H;
            if (hov) g.method_25294(box[0] + 1, rowY - 1, box[0] + box[2] - 1, rowY + CTX_ROW_H - 1, 0x33FFFFFF);
            g.method_51433(this.field_22793, r.label(), box[0] + 6, rowY + 1, 0xFFFFFFFF, true);
        }
    }

    /**
     * Names longer than 24 characters become their first 23 characters plus an ellipsis, so the
     * result is never over 24. For example, 30 characters become 24.
     */
    private String trimName(String s) { return s.length() > 24 ? s.substring(0, 23) + "\u2026" : s; }
    /**
     * Below 1000 the value is truncated to whole metres. For example, 999.9 shows as "999m", while
     * 1000 and above show one decimal in km.
     */
    private static String fmtBlocks(double blocks) { return blocks < 1000 ? (int) blocks + "m" : String.format("%.1fkm", blocks / 1000.0); }

    /** Rasterize a map-screen segment as a run of 2px squares, optionally inflated
     *  (used for the black underlay). */
    private static void line(class_332 g, double x1, double y1, double x2, double y2, int color, int inflate) {
        // One step per pixel along the longer axis, so steps of 2px squares overlap with no gaps.
        // For example, (0,0) to (10,4) gives 11 squares. A zero-length segment draws a single
        // point.
        int steps = (int) Math.max(Math.abs(x2 - x1), Math.abs(y2 - y1));
        if (steps <= 0) { g.method_25294((int) x1 - inflate, (int) y1 - inflate, (int) x1 + 1 + inflate, (int) y1 + 1 + inflate, color); return; }
        for (int i = 0; i <= steps; i++) {
            double t = (double) i / steps;
            int x = (int) Math.round(x1 + (x2 - x1) * t), y = (int) Math.round(y1 + (y2 - y1) * t);
            g.method_25294(x - inflate, y - inflate, x + 2 + inflate, y + 2 + inflate, color);
        }
    }

    private static double dist2(int[] t, double cx, double cz, int span) {
        // Squared distance from the tile's centre, at (index + 0.5) * span, to the given world
        // point. Squared values are enough for sorting.
        double dx = (t[0] + 0.5) * span - cx, dz = (t[1] + 0.5) * span - cz;
        return dx * dx + dz * dz;
    }

    /** Navigation arrow: an outlined triangle pointing along the player's facing.
     *  Scales with the map zoom and the configured arrow scale; colour is configurable. */
    private static void drawPlayerArrow(class_332 g, double px, double py, float yaw, double scale) {
        // The size factor is scale / 0.5 clamped to the range 0.45 to 1.6, then multiplied by the
        // user setting. At the default zoom of 0.5 the factor is 1.
        double f = Math.max(0.45, Math.min(1.6, scale / 0.5)) * ModConfig.get().mapPlayerArrowScale;   // map scale × user setting
        double rad = Math.toRadians(yaw);
        // Yaw 0 gives (0, 1), which points down the screen toward +Z, and yaw 90 gives (-1, 0),
        // toward -X. The base corners sit `back` behind the position and W to either side along
        // the perpendicular.
        double dx = -Math.sin(rad), dz = Math.cos(rad);     // Minecraft heading -> map pixel direction
        double perpX = -dz, perpZ = dx;                      // 90° to the facing
        double L = 10 * f, W = 6 * f, back = 3 * f;          // length, base half-width, base offset behind the centre
        double tipX = px + dx * L,                      tipY = py + dz * L;
        double b1X  = px - dx * back + perpX * W,       b1Y  = py - dz * back + perpZ * W;
        double b2X  = px - dx * back - perpX * W,       b2Y  = py - dz * back - perpZ * W;
        double ccx = (tipX + b1X + b2X) / 3, ccy = (tipY + b1Y + b2Y) / 3;
        // outline triangle: each corner pushed outward from the centroid
        double ow = Math.max(1.3, 1.7 * f);
        // Each corner is pushed outward from the centroid by ow. Filling this larger black
        // triangle first and the coloured one on top leaves a dark rim.
        double[] tO = expand(tipX, tipY, ccx, ccy, ow), o1 = expand(b1X, b1Y, ccx, ccy, ow), o2 = expand(b2X, b2Y, ccx, ccy, ow);
        fillTri(g, tO[0], tO[1], o1[0], o1[1], o2[0], o2[1], 0xFF000000);                       // outline
        fillTri(g, tipX, tipY, b1X, b1Y, b2X, b2Y, ModConfig.get().mapPlayerArrowColor);        // fill
    }

    private static double[] expand(double x, double y, double cx, double cy, double grow) {
        double vx = x - cx, vy = y - cy, len = Math.hypot(vx, vy);
        // A corner at the centroid has no direction, so it is returned unchanged.
        return len < 1e-6 ? new double[]{x, y} : new double[]{x + vx / len * grow, y + vy / len * grow};
    }

    private static void fillTri(class_332 g, double ax, double ay, double bx, double by, double cx, double cy, int color) {
        // Scanline fill over the triangle's pixel rows. Each row is sampled at its vertical
        // centre, y + 0.5.
        int minY = (int) Math.floor(Math.min(ay, Math.min(by, cy))), maxY = (int) Math.ceil(Math.max(ay, Math.max(by, cy)));
        double[][] edges = {{ax, ay, bx, by}, {bx, by, cx, cy}, {cx, cy, ax, ay}};
        for (int y = minY; y <= maxY; y++) {
            double yy = y + 0.5, lo = Double.POSITIVE_INFINITY, hi = Double.NEGATIVE_INFINITY;
            for (double[] e : edges) {
                double y1 = e[1], y2 = e[3];
                // The half-open test counts a shared vertex once. It never matches a horizontal
                // edge, so the division below never has y2 == y1.
                if ((yy >= y1 && yy < y2) || (yy >= y2 && yy < y1)) {
                    double x = e[0] + (e[2] - e[0]) * (yy - y1) / (y2 - y1);
                    lo = Math.min(lo, x); hi = Math.max(hi, x);
                }
            }
            // Fills from the floor of the leftmost crossing to the ceiling of the rightmost. Rows
            // with no crossing are skipped.
            if (lo <= hi) g.method_25294((int) Math.floor(lo), y, (int) Math.ceil(hi), y + 1, color);
        }
    }

    /**
     * Escape closes only the context menu, not the screen. While naming, Enter adds the waypoint,
     * and every other key goes to the field and is consumed, so typing cannot trigger other
     * bindings. With the menu open but not naming, keys fall through to the checks below.
     */
    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (ctxOpen) {
            if (keyCode == GLFW.GLFW_KEY_ESCAPE) { closeWaypointMenu(); return true; }
            if (ctxNaming) {
                if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) { confirmNewWaypoint(); return true; }
                if (ctxName != null) ctxName.method_25404(keyCode, scanCode, modifiers);
                return true;
            }
        }
        class_304 k = BlockgamePlusClient.openMapKey;
        // Pressing the key bound to open the map closes the screen again.
        if (k != null && !k.method_1415() && k.method_1417(keyCode, scanCode)) { method_25419(); return true; }
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean method_25400(char chr, int modifiers) {
        // Characters go to the name field only while the prompt is active.
        if (ctxNaming && ctxName != null) { ctxName.method_25400(chr, modifiers); return true; }
        return super.method_25400(chr, modifiers);
    }

    @Override
    public boolean method_25403(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // The drag is converted from pixels to blocks and subtracted, so the map follows the
        // cursor. For example, at scale 2, a 10px drag moves the centre 5 blocks.
        if (button == 0) {                      // left-drag pans
            centerX -= dragX / scale;
            centerZ -= dragY / scale;
            return true;
        }
        return super.method_25403(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (scrollY != 0) {
            // Each scroll notch multiplies or divides the zoom by 1.2, clamped to the allowed
            // range. The world point under the cursor is kept fixed by solving the centre from it
            // after rescaling. For example, a cursor 100px right of the centre at scale 1 is 100
            // blocks over. At 1.2, the centre moves so the same block is still 100px right.
            double wx = centerX + (mouseX - field_22789 / 2.0) / scale;   // zoom about the cursor
            double wz = centerZ + (mouseY - field_22790 / 2.0) / scale;
            scale = Math.max(minScale(), Math.min(MAX_SCALE, scale * (scrollY > 0 ? 1.2 : 1.0 / 1.2)));
            centerX = wx - (mouseX - field_22789 / 2.0) / scale;
            centerZ = wz - (mouseY - field_22790 / 2.0) / scale;
            return true;
        }
        return super.method_25401(mouseX, mouseY, scrollX, scrollY);
    }
}
