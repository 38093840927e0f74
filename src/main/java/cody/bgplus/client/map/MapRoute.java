package cody.bgplus.client.map;

import cody.bgplus.client.config.ModConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2902;
import net.minecraft.class_310;

/**
 * Optimized multi-waypoint route. Every marker you haven't acquired yet is a
 * routing target; we order them into a short path from the player (greedy
 * nearest-neighbour + 2-opt improvement — a light, dependency-free approximation
 * of a shortest route) so you can chain them in one trip.
 *
 * The solve is rebuilt only when the target set changes (hash) or the player has
 * moved {@value #RECOMPUTE_DIST} blocks, and is capped at {@value #MAX_STOPS} stops.
 */
@Environment(EnvType.CLIENT)
public final class MapRoute {
    /**
     * Measured in the XZ plane from the player position at the last solve.
     */
    private static final int RECOMPUTE_DIST = 24;
    /**
     * This caps the anchor chain in compute(). Pickups threaded in by routeViaAnchors are not
     * counted against it.
     */
    private static final int MAX_STOPS = 40;

    private MapRoute() {}

    /** All not-yet-acquired, non-custom markers from categories that aren't hidden. */
    public static List<MapWaypoints.Marker> targets(List<MapWaypoints.Marker> markers, Set<String> hiddenCategories) {
        List<MapWaypoints.Marker> out = new ArrayList<>();
        for (MapWaypoints.Marker m : markers) {
            // Markers in the "Custom" category never become routing targets.
            if (m.done()) continue;
            if ("Custom".equals(m.category())) continue;
            if (hiddenCategories.contains(m.category())) continue;
            out.add(m);
        }
        return out;
    }

    /** The persisted route destination as a routing "marker", or null when none is set. */
    public static final String DEST_CATEGORY = "Destination";
    public static final int DEST_COLOR = 0xFFFF4FD8; // pink

    public static MapWaypoints.Marker destinationMarker(ModConfig cfg) {
        if (!cfg.routeDestSet) return null;
        // Ground the marker at the destination's terrain height; fall back to the
        // player's Y (or 64) when the column has no usable height. X/Z come from the config.
        int y = 64;
        // Any exception keeps Y at 64.
        try {
            class_310 mc = class_310.method_1551();
            if (mc.field_1687 != null) {
                int h = mc.field_1687.method_8624(class_2902.class_2903.field_13202, cfg.routeDestX, cfg.routeDestZ);
                // A height no more than one above method_31607 counts as no usable ground. The
                // player's Y is used instead, or 64 with no player.
                y = (h > mc.field_1687.method_31607() + 1) ? h : (mc.field_1724 != null ? (int) mc.field_1724.method_23318() : 64);
            }
        } catch (Exception e) { /* keep default Y */ }
        return new MapWaypoints.Marker(DEST_CATEGORY, "Destination", DEST_COLOR, cfg.routeDestX, y, cfg.routeDestZ, false);
    }

    // ---- render-side cache: recompute only when the set or player moves. ----
    private static List<MapWaypoints.Marker> cachedRoute = List.of();
    private static long cachedSignature = 0L;
    private static double cachedPx = Double.NaN, cachedPz = Double.NaN;

    /** Cached route. {@code focusCategory} (nullable/blank) scopes the route to that
     *  category plus any other target that fits as a short detour along it — see
     *  {@link #computeFocused}. A non-null {@code dest} anchors the route instead. */
    public static synchronized List<MapWaypoints.Marker> current(double px, double pz,
                                                                 List<MapWaypoints.Marker> targets,
                                                                 String focusCategory,
                                                                 MapWaypoints.Marker dest) {
        String focus = focusCategory == null ? "" : focusCategory;
        // Chaining by 31 makes the signature order-sensitive, so the same targets in a new order
        // also force a re-solve. Y, category and done state never enter it.
        long sig = focus.hashCode();
        if (dest != null) sig = sig * 31 + (dest.x() * 2654435761L + dest.z());
        for (MapWaypoints.Marker m : targets) {
            sig = sig * 31 + (m.x() * 73856093L + m.z() * 19349663L + m.name().hashCode());
        }
        // NaN marks "never solved", so the first call always computes.
        boolean moved = Double.isNaN(cachedPx) || Math.hypot(px - cachedPx, pz - cachedPz) >= RECOMPUTE_DIST;
        if (sig != cachedSignature || moved) {
            cachedSignature = sig; cachedPx = px; cachedPz = pz;
            // A destination anchors the route: anchor=[dest], pickups=every other
            // target it insert-passes (or skips entirely if no detour fits).
            if (dest != null) cachedRoute = routeViaAnchors(px, pz, List.of(dest), targets);
            else if (focus.isBlank()) cachedRoute = compute(px, pz, targets, MAX_STOPS);
            else cachedRoute = computeFocused(px, pz, targets, focus);
        }
        return cachedRoute;
    }

    /** Total XZ length of a route from the player. */
    public static double length(List<MapWaypoints.Marker> route, double px, double pz) {
        double total = 0; double cx = px, cz = pz;
        // Only XZ counts, so Y differences are ignored; an empty route has length 0.
        for (MapWaypoints.Marker m : route) { total += Math.hypot(m.x() - cx, m.z() - cz); cx = m.x(); cz = m.z(); }
        return total;
    }

    /** Focused route: anchor on {@code focusCategory}'s stops only (the non-focused
     *  targets don't all need visiting — they only justify a detour stop if they sit
     *  on the way), then thread each remaining target into the focused chain at the
     *  leg adding the least total path length. A target whose best insertion would
     *  add {@link #MAX_DETOUR} blocks or more is skipped entirely. */
    private static final int MAX_DETOUR = 160;
    private static List<MapWaypoints.Marker> computeFocused(double px, double pz,
                                                            List<MapWaypoints.Marker> targets, String focus) {
        List<MapWaypoints.Marker> anchors = new ArrayList<>();
        List<MapWaypoints.Marker> others = new ArrayList<>();
        for (MapWaypoints.Marker m : targets) (focus.equals(m.category()) ? anchors : others).add(m);
        // With no target in the focus category, this falls back to the plain route over all
        // targets.
        if (anchors.isEmpty()) return compute(px, pz, targets, MAX_STOPS);
        return routeViaAnchors(px, pz, anchors, others);
    }

    /** Shared anchor+insert solver: anchors are routed from the player, then every
     *  pickup is threaded into the leg with the cheapest detour; pickups within a leg
     *  are ordered by projection so you pass them in sequence. Pickups with no
     *  cheap-enough detour are skipped. Used for category focus and the destination. */
    private static List<MapWaypoints.Marker> routeViaAnchors(double px, double pz,
                                                             List<MapWaypoints.Marker> anchors,
                                                             List<MapWaypoints.Marker> others) {
        // Anchors beyond MAX_STOPS are dropped here, and pickups are threaded only into the
        // surviving chain.
        List<MapWaypoints.Marker> chain = compute(px, pz, anchors, MAX_STOPS);
        int legs = chain.size();
        List<List<double[]>> pickups = new ArrayList<>(legs);
        for (int i = 0; i < legs; i++) pickups.add(new ArrayList<>());
        for (int oi = 0; oi < others.size(); oi++) {
            MapWaypoints.Marker m = others.get(oi);
            int bestLeg = -1; double bestDetour = MAX_DETOUR; double bestT = 0;
            double ax = px, az = pz;
            for (int i = 0; i < legs; i++) {
                MapWaypoints.Marker b = chain.get(i);
                double legLen = Math.hypot(b.x() - ax, b.z() - az);
                // The detour is the extra length of going A→M→B instead of A→B. For example,
                // A=(0,0), B=(100,0) and M=(50,30) give 58.31+58.31−100 ≈ 16.6, which is under
                // MAX_DETOUR, with t = 0.5.
                double detour = Math.hypot(m.x() - ax, m.z() - az) + Math.hypot(b.x() - m.x(), b.z() - m.z()) - legLen;
                // The comparison is strict, so a detour of exactly MAX_DETOUR is skipped, and on
                // ties the earlier leg wins.
                if (detour < bestDetour) {
                    bestDetour = detour; bestLeg = i;
                    double dx = b.x() - ax, dz = b.z() - az;
                    // t is M's projection onto A→B as a fraction of the leg, clamped to [0,1]. A
                    // zero-length leg puts every pickup at 0.
                    double t = legLen < 1e-6 ? 0 : ((m.x() - ax) * dx + (m.z() - az) * dz) / (legLen * legLen);
                    bestT = Math.max(0, Math.min(1, t));
                }
                ax = b.x(); az = b.z();
            }
            // The marker's index into others is stored as a double beside t and cast back when the
            // route is built.
            if (bestLeg >= 0) pickups.get(bestLeg).add(new double[]{bestT, oi});
        }
        List<MapWaypoints.Marker> route = new ArrayList<>();
        for (int i = 0; i < legs; i++) {
            List<double[]> ps = pickups.get(i);
            ps.sort((a, b) -> Double.compare(a[0], b[0]));
            for (double[] p : ps) route.add(others.get((int) p[1]));
            // Each leg's pickups come before the anchor that ends it. With a destination there is
            // one leg, so every pickup lands before it, ordered along the player-to-destination
            // line.
            route.add(chain.get(i));
        }
        return route;
    }

    /** Nearest-neighbour route from the player through at most {@code maxStops} of the
     *  nearest points, improved with 2-opt. */
    public static List<MapWaypoints.Marker> compute(double px, double pz,
                                                    List<MapWaypoints.Marker> pts, int maxStops) {
        if (pts == null || pts.isEmpty()) return List.of();
        List<MapWaypoints.Marker> remaining = new ArrayList<>(pts);
        // The cap ranks by straight-line distance from the player, not by distance along the
        // route.
        if (remaining.size() > maxStops) { // cap: keep the nearest candidates
            remaining.sort((a, b) -> Double.compare(d2(a, px, pz), d2(b, px, pz)));
            remaining = new ArrayList<>(remaining.subList(0, maxStops));
        }
        List<MapWaypoints.Marker> route = new ArrayList<>(remaining.size());
        double cx = px, cz = pz;
        while (!remaining.isEmpty()) {
            int best = 0; double bd = d2(remaining.get(0), cx, cz);
            for (int i = 1; i < remaining.size(); i++) {
                double d = d2(remaining.get(i), cx, cz);
                // Strict < keeps the earliest index on ties.
                if (d < bd) { bd = d; best = i; }
            }
            MapWaypoints.Marker m = remaining.remove(best);
            route.add(m);
            cx = m.x(); cz = m.z();
        }
        twoOpt(route, px, pz);
        return route;
    }

    /** 2-opt: reverse any sub-segment that shortens the total path. */
    private static void twoOpt(List<MapWaypoints.Marker> r, double px, double pz) {
        int n = r.size();
        // Routes under three stops keep their greedy order.
        if (n < 3) return;
        boolean improved = true;
        int guard = 0;
        // At most 20 full passes, which bounds the work while swaps keep finding gains.
        while (improved && guard++ < 20) {
            improved = false;
            for (int i = 0; i < n - 1; i++) {
                for (int k = i + 1; k < n; k++) {
                    // Index i-1 = -1 is the player. Reversing r[i..k] replaces edges (i-1,i) and
                    // (k,k+1) with (i-1,k) and (i,k+1).
                    double before = edge(r, i - 1, i, px, pz) + edge(r, k, k + 1, px, pz);
                    double after = edge(r, i - 1, k, px, pz) + edge(r, i, k + 1, px, pz);
                    // The 1e-6 margin stops reversals that gain only rounding noise, which could
                    // otherwise flip back and forth.
                    if (after + 1e-6 < before) {
                        Collections.reverse(r.subList(i, k + 1));
                        improved = true;
                    }
                }
            }
        }
    }

    private static double edge(List<MapWaypoints.Marker> r, int a, int b, double px, double pz) {
        double[] pa = pos(r, a, px, pz), pb = pos(r, b, px, pz);
        // An index past the end has no position, so the last stop's outgoing edge costs 0. The
        // path is open and may end anywhere.
        if (pa == null || pb == null) return 0;
        double dx = pa[0] - pb[0], dz = pa[1] - pb[1];
        return Math.sqrt(dx * dx + dz * dz);
    }

    private static double[] pos(List<MapWaypoints.Marker> r, int idx, double px, double pz) {
        // Index -1 stands for the player's position.
        if (idx < 0) return new double[]{px, pz};
        if (idx >= r.size()) return null;
        MapWaypoints.Marker m = r.get(idx); return new double[]{m.x(), m.z()};
    }

    /**
     * Squared distance is enough for ordering and avoids the sqrt.
     */
    private static double d2(MapWaypoints.Marker m, double x, double z) {
        double dx = m.x() - x, dz = m.z() - z; return dx * dx + dz * dz;
    }

    /** Liang-Barsky clip of segment (x1,y1)-(x2,y2) to an axis-aligned box
     *  [minX,maxX]x[minY,maxY]. Returns the clipped endpoints {x1,y1,x2,y2},
     *  or null if the segment lies entirely outside the box. */
    public static double[] clipToRect(double x1, double y1, double x2, double y2,
                                      double minX, double minY, double maxX, double maxY) {
        double dx = x2 - x1, dy = y2 - y1;
        double t0 = 0, t1 = 1;
        double[][] checks = {
            {-dx, x1 - minX}, {dx, maxX - x1}, {-dy, y1 - minY}, {dy, maxY - y1}
        };
        for (double[] c : checks) {
            double p = c[0], q = c[1];
            // p == 0 means the segment is parallel to this edge, and q < 0 then puts it wholly
            // outside.
            if (p == 0) {
                if (q < 0) return null; // parallel and outside
            } else {
                double t = q / p;
                // For p < 0 the segment enters and t0 rises; for p > 0 it leaves and t1 falls. If
                // they would cross, no part is inside.
                if (p < 0) { if (t > t1) return null; if (t > t0) t0 = t; }
                else { if (t < t0) return null; if (t < t1) t1 = t; }
            }
        }
        // For example, (-10,5)-(10,5) against [0,20]x[0,10] gives t0 = 0.5 and t1 = 1, so the
        // result is (0,5)-(10,5).
        return new double[]{ x1 + t0 * dx, y1 + t0 * dy, x1 + t1 * dx, y1 + t1 * dy };
    }
}
