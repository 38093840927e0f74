package cody.bgplus.client.map;

import cody.bgplus.client.ServerGuard;
import cody.bgplus.client.config.ModConfig;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.minecraft.class_1921;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_4587;

/**
 * Minimap built from {@link MapTiles} tiles with waypoint markers overlaid, plus the
 * player's chunk-coordinate HUD readout.
 */
@Environment(EnvType.CLIENT)
public class MinimapFeature {

    public void register() {
        HudRenderCallback.EVENT.register((g, delta) -> {
            class_310 mc = class_310.method_1551();
            if (mc.field_1724 == null || mc.field_1687 == null) return;
            if (!ServerGuard.isAllowed()) return;
            if (mc.field_1755 != null) return; // minimap + chunk coords hide while a screen is open

            ModConfig cfg = ModConfig.get();
            if (cfg.minimapEnabled) {
                // Throwable is caught so a failing minimap frame is skipped without breaking the
                // HUD callback, and the chunk readout below still draws.
                try { renderMinimap(g, mc, cfg); } catch (Throwable ignored) {}
            }
            if (cfg.showChunkCoords) {
                try { renderChunkCoords(g, mc); } catch (Throwable ignored) {}
            }
        });
    }

    /** Centered "Chunk x, z (cx, cz)" readout at the top of the screen. */
    private static void renderChunkCoords(class_332 g, class_310 mc) {
        // The value is floored before the cast because a plain cast rounds toward zero, so -0.5
        // would land in chunk 0 instead of -1.
        int x = (int) Math.floor(mc.field_1724.method_23317());
        int z = (int) Math.floor(mc.field_1724.method_23321());
        // The mask keeps in-chunk coordinates within 0..15 for negatives too: x = -1 gives 15, and
        // x >> 4 gives chunk -1.
        int rx = x & 15, rz = z & 15;
        String s = "§7Chunk §f" + rx + ", " + rz + " §8(" + (x >> 4) + ", " + (z >> 4) + ")";
        class_327 font = mc.field_1772;
        // Formatting codes are stripped so only visible text is measured for centring.
        int w = font.method_1727(s.replaceAll("§.", ""));
        int sx = (g.method_51421() - w) / 2;
        g.method_25294(sx - 3, 1, sx + w + 3, font.field_2000 + 3, 0x80000000);
        g.method_51433(font, s, sx, 3, 0xFFFFFFFF, true);
    }

    /** Current on-screen minimap rect {x, y, size, size}. */
    public static int[] getWidgetBounds(class_310 mc, ModConfig cfg) {
        // This must stay identical to the layout maths in renderMinimap, or hit tests on these
        // bounds will miss the drawn map.
        int sw = mc.method_22683().method_4486(), sh = mc.method_22683().method_4502();
        int size = Math.max(60, Math.min(260, cfg.minimapSize));
        // The position is a percentage of the free space. With sw 400, size 100 and posX 50 this
        // gives bx = 150, and 100 puts the map flush right.
        int bx = (int) ((cfg.minimapPosX / 100.0) * (sw - size));
        int by = (int) ((cfg.minimapPosY / 100.0) * (sh - size));
        return new int[]{bx, by, size, size};
    }

    public static void renderMinimap(class_332 g, class_310 mc, ModConfig cfg) {
        int sw = mc.method_22683().method_4486(), sh = mc.method_22683().method_4502();
        int size = Math.max(60, Math.min(260, cfg.minimapSize));
        int bx = (int) ((cfg.minimapPosX / 100.0) * (sw - size));
        int by = (int) ((cfg.minimapPosY / 100.0) * (sh - size));
        int cxp = bx + size / 2, cyp = by + size / 2;                   // screen pos of the player
        double pscale = Math.max(0.5, Math.min(8.0f, cfg.minimapScale)); // px per block (zoom)
        double cwx = mc.field_1724.method_23317(), cwz = mc.field_1724.method_23321(); // player world pos
        String dim = mc.field_1687.method_27983().method_29177().method_12832();

        // Backdrop.
        g.method_25294(bx - 1, by - 1, bx + size + 1, by + size + 1, 0xFF000000);
        g.method_25294(bx, by, bx + size, by + size, 0xFF0E0E12);

        // Refresh the tile index for this frame, then clip everything to the minimap.
        MapTiles.beginFrame();
        MapTiles.refreshServerIndex(dim);
        // The clip starts here and ends at method_44380, so tiles, grid and markers are cut to the
        // square while the arrow and text drawn after it are not.
        g.method_44379(bx, by, bx + size, by + size);

        // Tiles around the player, centred on it, scaled by pscale (blocks are 1:1 native px).
        double halfW = (size / 2.0) / pscale, halfH = (size / 2.0) / pscale;
        // floorDiv rounds toward negative infinity, so a block just west of 0 (-1) falls in tile
        // -1, not 0.
        int rxMin = Math.floorDiv((int) Math.floor(cwx - halfW), MapTiles.TILE);
        int rxMax = Math.floorDiv((int) Math.ceil(cwx + halfW), MapTiles.TILE);
        int rzMin = Math.floorDiv((int) Math.floor(cwz - halfH), MapTiles.TILE);
        int rzMax = Math.floorDiv((int) Math.ceil(cwz + halfH), MapTiles.TILE);
        int crx = Math.floorDiv((int) Math.floor(cwx), MapTiles.TILE);
        int crz = Math.floorDiv((int) Math.floor(cwz), MapTiles.TILE);
        class_4587 pose = g.method_51448();
        // The push and pop sit in try/finally so the pose stack stays balanced even if drawing
        // throws.
        pose.method_22903();
        try {
            // Move to the player's screen position and scale to `pscale`, so tiles draw
            // natively sized (512 px = 512 blocks) and just scale out.
            double ox = (double) crx * MapTiles.TILE, oz = (double) crz * MapTiles.TILE;
            // The translation is applied before the scale, so it is in screen pixels. Origin is
            // the corner of the player's tile, which keeps each tile's offset (dx, dz) a whole
            // multiple of TILE.
            pose.method_22904(cxp + (ox - cwx) * pscale, cyp + (oz - cwz) * pscale, 0.0);
            pose.method_22905((float) pscale, (float) pscale, 1.0f);
            for (int rx = rxMin; rx <= rxMax; rx++) for (int rz = rzMin; rz <= rzMax; rz++) {
                class_2960 tid = MapTiles.get(dim, rx, rz);
                if (tid == null) continue;
                int dx = (rx - crx) * MapTiles.TILE;
                int dz = (rz - crz) * MapTiles.TILE;
                try {
                    g.method_25302(class_1921::method_62277, tid, dx, dz, 0f, 0f,
                            MapTiles.TILE, MapTiles.TILE, MapTiles.TILE, MapTiles.TILE, MapTiles.TILE, MapTiles.TILE);
                } catch (Exception ignored) {}    // a tile that fails to draw is just skipped
            }
        } finally {
            pose.method_22909();
        }

        // Optional fine chunk grid (only readable when zoomed in enough).
        if (cfg.mapChunkGrid) {
            double spacing = 16.0 * pscale;                 // screen px between chunk lines
            if (spacing >= 6.0) {
                int gc = 0x30FFFFFF;
                double worldLeft = cwx - (size / 2.0) / pscale, worldTop = cwz - (size / 2.0) / pscale;
                // Lines start at the chunk boundary at or left of the view's edge (floored, so
                // negatives work) and step 16 blocks until past the right edge.
                for (int wxv = ((int) Math.floor(worldLeft / 16.0)) * 16;
                     cxp + (wxv - cwx) * pscale <= bx + size; wxv += 16) {
                    double sx = cxp + (wxv - cwx) * pscale;
                    if (sx >= bx) g.method_25294((int) sx, by, (int) sx + 1, by + size, gc);
                }
                for (int wzv = ((int) Math.floor(worldTop / 16.0)) * 16;
                     cyp + (wzv - cwz) * pscale <= by + size; wzv += 16) {
                    double sy = cyp + (wzv - cwz) * pscale;
                    if (sy >= by) g.method_25294(bx, (int) sy, bx + size, (int) sy + 1, gc);
                }
            }
        }

        // Waypoint markers + the route line (drawn before the player arrow so the arrow
        // stays on top).
        MapWaypoints.Marker routeNext = null;
        // Waypoints and the route are drawn only in the dimension whose path is "resource".
        if (cfg.mapShowWaypoints && "resource".equals(dim)) {
            Set<String> hidden = new HashSet<>(cfg.mapHiddenCategories);
            List<MapWaypoints.Marker> markers = MapWaypoints.collect(dim);

            if (cfg.mapShowRoute) {
                List<MapWaypoints.Marker> route = MapRoute.current(cwx, cwz,
                        MapRoute.targets(markers, hidden), cfg.routeFocusCategory, MapRoute.destinationMarker(cfg));
                if (!route.isEmpty()) {
                    routeNext = route.get(0);
                    // Clip each segment to the minimap (markers may sit off-screen) and draw
                    // the whole polyline as a thick dark casing, then a gold line on top.
                    List<double[]> segs = new ArrayList<>();
                    // The first segment runs from the player's screen position to the first route
                    // marker.
                    double sxPrev = cxp, syPrev = cyp;
                    for (MapWaypoints.Marker m : route) {
                        double sx = cxp + (m.x() - cwx) * pscale, sy = cyp + (m.z() - cwz) * pscale;
                        // The previous point still advances when a segment is fully clipped away,
                        // so later segments join correctly.
                        double[] seg = MapRoute.clipToRect(sxPrev, syPrev, sx, sy, bx, by, bx + size, by + size);
                        if (seg != null) segs.add(seg);
                        sxPrev = sx; syPrev = sy;
                    }
                    // The casing is drawn for all segments first (3 px wide), then the 1 px gold
                    // line, so the dark band never covers gold at joints.
                    for (double[] s : segs) line(g, s[0], s[1], s[2], s[3], 0xFF000000, 1);
                    for (double[] s : segs) line(g, s[0], s[1], s[2], s[3], 0xFFFFE000, 0);
                    // highlight the next marker if it's on-screen
                    double nx = cxp + (routeNext.x() - cwx) * pscale, ny = cyp + (routeNext.z() - cwz) * pscale;
                    if (nx >= bx && nx <= bx + size && ny >= by && ny <= by + size)
                        g.method_25294((int) nx - 4, (int) ny - 4, (int) nx + 4, (int) ny + 4, 0x66FFE000);
                }
            }

            // waypoint markers
            for (MapWaypoints.Marker m : markers) {
                if (hidden.contains(m.category())) continue;
                if (m.done() && cfg.mapHideVisited) continue;
                if (MapWaypoints.isStructureCategory(m.category())
                        && MapWaypoints.structureHiddenByDistance(m.x(), m.z(), cwx, cwz, cfg)) continue;
                double sx = cxp + (m.x() - cwx) * pscale, sy = cyp + (m.z() - cwz) * pscale;
                // Markers whose centre falls outside the square are skipped, even though the clip
                // would also hide them.
                if (sx < bx || sx > bx + size || sy < by || sy > by + size) continue;
                int ix = (int) sx, iy = (int) sy;
                // custom PNG icon if one matches the category, else a coloured dot
                MarkerIcons.Icon icon = cfg.mapMarkerIcons ? MarkerIcons.forCategory(m.category()) : null;
                if (icon != null) {
                    // The icon edge is 8 px times the marker scale, with a 6 px minimum. Scale 1.5
                    // gives 12 px.
                    int sz = Math.max(6, Math.round(8 * cfg.mapMarkerScale));
                    // The whole source image, at its native size, is scaled into the sz by sz
                    // square centred on the marker.
                    g.method_25302(class_1921::method_62277, icon.id(), ix - sz / 2, iy - sz / 2,
                            0f, 0f, sz, sz, icon.w(), icon.h(), icon.w(), icon.h());
                } else {
                    // The dark square is 2 * mr wide with the colour inset by 1 px, so at mr = 1
                    // only the dark square shows.
                    int mr = Math.max(1, Math.round(2 * cfg.mapMarkerScale));
                    g.method_25294(ix - mr, iy - mr, ix + mr, iy + mr, 0xFF000000);
                    g.method_25294(ix - mr + 1, iy - mr + 1, ix + mr - 1, iy + mr - 1, m.color());
                }
            }

            // Route destination marker (cfg.routeDest): an outlined plus sign.
            if (cfg.routeDestSet) {
                double sx = cxp + (cfg.routeDestX - cwx) * pscale, sy = cyp + (cfg.routeDestZ - cwz) * pscale;
                if (sx >= bx && sx <= bx + size && sy >= by && sy <= by + size) {
                    int ix = (int) sx, iy = (int) sy;
                    // Dark 8x3 and 3x8 bars form the outline, then 6x1 and 1x6 pink bars fill the
                    // plus.
                    g.method_25294(ix - 4, iy - 1, ix + 4, iy + 2, 0xFF000000);
                    g.method_25294(ix - 1, iy - 4, ix + 2, iy + 4, 0xFF000000);
                    g.method_25294(ix - 3, iy,     ix + 3, iy + 1, 0xFFFF4FD8);
                    g.method_25294(ix,     iy - 3, ix + 1, iy + 3, 0xFFFF4FD8);
                }
            }
        }

        g.method_44380();

        // Player pointer: a dark outline under a filled arrow, pointing where you're facing.
        playerArrow(g, cxp, cyp, mc.field_1724.method_36454());

        // Info text stacks downward below the minimap, right-aligned: coords, then biome, then route readout.
        int iy = by + size + 2;
        class_327 font = mc.field_1772;
        if (cfg.minimapShowCoords) {
            String c = String.format("§fX %d  Y %d  Z %d", (int) Math.floor(mc.field_1724.method_23317()),
                    (int) mc.field_1724.method_23318(), (int) Math.floor(mc.field_1724.method_23321()));
            int cw = font.method_1727(c.replaceAll("§.", ""));
            g.method_51433(font, c, onScreenX(bx + size - cw, cw, sw), iy, 0xFFFFFFFF, true);
            iy += font.field_2000 + 1;
        }
        if (cfg.minimapShowBiome) {
            String b = MapWaypoints.biomeName(mc, (int) Math.floor(mc.field_1724.method_23317()),
                    (int) mc.field_1724.method_23318(), (int) Math.floor(mc.field_1724.method_23321()));
            if (!b.isEmpty()) {
                String s = "§7" + b;
                int bw = font.method_1727(b);
                g.method_51433(font, s, onScreenX(bx + size - bw, bw, sw), iy, 0xFFFFFFFF, true);
                iy += font.field_2000 + 1;
            }
        }
        if (routeNext != null) {
            // The distance is horizontal only, ignoring height, and truncated to whole blocks.
            int dist = (int) Math.hypot(routeNext.x() - cwx, routeNext.z() - cwz);
            String name = routeNext.name();
            // Names longer than 18 characters become 17 characters plus an ellipsis, so 18 in all.
            if (name.length() > 18) name = name.substring(0, 17) + "…";
            String s = "§e→ §f" + name + " §7" + dist + "m " + bearingArrow(routeNext.x() - cwx, routeNext.z() - cwz);
            int rw = font.method_1727(s.replaceAll("§.", ""));
            g.method_51433(font, s, onScreenX(bx + size - rw, rw, sw), iy, 0xFFFFFFFF, true);
        }
    }

    /** Clamp a right-aligned text x (its right edge, textW wide) so the whole string stays
     *  inside the screen (2px margin each side). */
    private static int onScreenX(int rightAlignedX, int textW, int screenW) {
        // With a 320 px screen and 100 px text, x is capped at 218. Text wider than the screen is
        // pinned to x = 2 and overflows right.
        return Math.max(2, Math.min(rightAlignedX, screenW - textW - 2));
    }

    /** draw a line of fills (1px, 3px wide when inflated by 1) — for the route casing */
    private static void line(class_332 g, double x1, double y1, double x2, double y2, int color, int inflate) {
        // There is one fill per pixel along the longer axis. A zero-length segment draws a single
        // dot instead of dividing by zero.
        int steps = (int) Math.max(Math.abs(x2 - x1), Math.abs(y2 - y1));
        if (steps <= 0) { g.method_25294((int) x1 - inflate, (int) y1 - inflate, (int) x1 + 1 + inflate, (int) y1 + 1 + inflate, color); return; }
        for (int i = 0; i <= steps; i++) {
            double t = (double) i / steps;
            int x = (int) Math.round(x1 + (x2 - x1) * t), y = (int) Math.round(y1 + (y2 - y1) * t);
            g.method_25294(x - inflate, y - inflate, x + 1 + inflate, y + 1 + inflate, color);
        }
    }

    /** Screen-space compass arrow for a world-space delta (dx = +E, dz = +S). */
    private static String bearingArrow(double dx, double dz) {
        // atan2(dx, -dz) gives 0 for north and 90 for east. dx = 1, dz = 0 gives 90, so index 2 is
        // "→".
        double deg = Math.toDegrees(Math.atan2(dx, -dz)); // world: -Z = north
        // Double modulo maps negatives into 0..360, and +22.5 centres each 45° sector. -10°
        // becomes 350°, which gives index 8 % 8 = 0, so "↑".
        int idx = (int) Math.floor((((deg % 360) + 360) % 360 + 22.5) / 45.0) % 8;
        return new String[]{"↑", "↗", "→", "↘", "↓", "↙", "←", "↖"}[idx];
    }

    /** The player's chevron: an outline triangle grown outward from its centroid, with
     *  the configured fill colour drawn on top. */
    private static void playerArrow(class_332 g, double px, double py, float yaw) {
        double rad = Math.toRadians(yaw);
        // Yaw 0 faces +Z (south, down the screen) and yaw 90 faces -X (west).
        double dx = -Math.sin(rad), dz = Math.cos(rad);   // screen-space: +X east, +Z south
        double perpX = -dz, perpZ = dx;                    // perpendicular to facing
        double s = ModConfig.get().mapPlayerArrowScale;
        double L = 7.0 * s, W = 4.5 * s, back = 2.0 * s;   // configurable chevron dims
        double tipX = px + dx * L, tipY = py + dz * L;     // nose
        double b1X = px - dx * back + perpX * W, b1Y = py - dz * back + perpZ * W;
        double b2X = px - dx * back - perpX * W, b2Y = py - dz * back - perpZ * W;

        double ccx = (tipX + b1X + b2X) / 3, ccy = (tipY + b1Y + b2Y) / 3;
        double o = 1.5;                                    // outline grow, in px
        // Each vertex is pushed 1.5 px away from the centroid, so the black triangle shows as a
        // rim around the fill.
        double[] t = expand(tipX, tipY, ccx, ccy, o), p1 = expand(b1X, b1Y, ccx, ccy, o), p2 = expand(b2X, b2Y, ccx, ccy, o);
        fillTri(g, t[0], t[1], p1[0], p1[1], p2[0], p2[1], 0xFF000000);   // outline
        fillTri(g, tipX, tipY, b1X, b1Y, b2X, b2Y, ModConfig.get().mapPlayerArrowColor); // fill
    }

    private static double[] expand(double x, double y, double cx, double cy, double grow) {
        double vx = x - cx, vy = y - cy, l = Math.hypot(vx, vy);
        // A vertex on the centroid has no direction, so it is left unmoved.
        if (l < 1e-6) return new double[]{x, y};
        return new double[]{x + vx / l * grow, y + vy / l * grow};
    }

    /** Filled triangle via scanline, one fill per row. */
    private static void fillTri(class_332 g, double ax, double ay, double bx, double by, double cx, double cy, int color) {
        int minY = (int) Math.floor(Math.min(ay, Math.min(by, cy))), maxY = (int) Math.ceil(Math.max(ay, Math.max(by, cy)));
        double[][] e = {{ax, ay, bx, by}, {bx, by, cx, cy}, {cx, cy, ax, ay}};
        for (int y = minY; y <= maxY; y++) {
            // Rows are sampled at pixel centres. The half-open test counts a shared vertex once
            // and never matches a horizontal edge, so y2 - y1 is never zero.
            double yy = y + 0.5, lo = Double.POSITIVE_INFINITY, hi = Double.NEGATIVE_INFINITY;
            for (double[] ed : e) {
                double y1 = ed[1], y2 = ed[3];
                if ((yy >= y1 && yy < y2) || (yy >= y2 && yy < y1)) {
                    double x = ed[0] + (ed[2] - ed[0]) * (yy - y1) / (y2 - y1);
                    lo = Math.min(lo, x); hi = Math.max(hi, x);
                }
            }
            // Rows that cross no edge keep lo > hi and draw nothing.
            if (lo <= hi) g.method_25294((int) Math.floor(lo), y, (int) Math.ceil(hi), y + 1, color);
        }
    }
}
