/*
 * Three registered handlers share the volatile beacons list: a client-tick handler rebuilds it at
 * most once per REFRESH_MS, a world-render handler projects each entry to window pixels and stores
 * them on the Beacon, and a HUD handler reads those pixels to draw a dot and label. The tick
 * handler swaps in a new list rather than mutating the old one, so each render handler works on a
 * local snapshot. A beacon whose projection has not run yet keeps onScreen false and is skipped by
 * the HUD. Calling register() wires all three handlers.
 */
package cody.bgplus.client.map;

import cody.bgplus.client.ServerGuard;
import cody.bgplus.client.config.ModConfig;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import me.shedaniel.autoconfig.AutoConfig;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_4184;
import net.minecraft.class_7833;

import org.joml.Matrix4f;
import org.joml.Vector4f;

/**
 * In-world "beacon at distance" markers. The next waypoint on the current map
 * route - and every custom waypoint flagged "show in world" in this dimension -
 * get a floating projected name tag with distance.
 * <p>
 * The marker list is refreshed about once per second on client ticks. Rendering
 * projects each marker through the view/projection matrices (WorldRenderEvents.END)
 * and draws the label (HudRenderCallback).
 * Nothing is shown unless ServerGuard allows it.
 */
@Environment(EnvType.CLIENT)
public class RouteBeacon {

    /**
     * With 1000 ms, the route lookup and the arrival check run at most once per second instead of
     * on every tick.
     */
    private static final long REFRESH_MS = 1000;

    /**
     * Only ever replaced whole and volatile, so both render handlers see a complete list; an empty
     * list means nothing is drawn.
     */
    private volatile List<Beacon> beacons = List.of();
    /**
     * Starts at 0 so the first qualifying tick rebuilds at once; it is not reset when the list is
     * cleared, so a later rebuild can wait up to a second.
     */
    private long lastRefreshMs = 0;

    public void register() {
        ClientTickEvents.END_CLIENT_TICK.register(mc -> {
            // This clearing is not throttled, so markers vanish on the same tick the guard or
            // either field stops qualifying.
            if (mc.field_1724 == null || mc.field_1687 == null || !ServerGuard.isAllowed()) {
                beacons = List.of();
                return;
            }
            long now = System.currentTimeMillis();
            // Example: last rebuild at 5000 ms, now 5600 gives 600 < 1000 and is skipped; at 6000
            // the list is rebuilt.
            if (now - lastRefreshMs < REFRESH_MS) return;
            lastRefreshMs = now;

            ModConfig cfg = ModConfig.get();
            // Short dimension name, compared below with "resource" and with each custom waypoint's
            // dim.
            String dim = mc.field_1687.method_27983().method_29177().method_12832();
            List<Beacon> out = new ArrayList<>();

            // Auto-clear a reached destination: within 12 blocks of the manual target, drop it.
            if (cfg.mapShowRoute && cfg.mapShowWaypoints && "resource".equals(dim)) {
                if (cfg.routeDestSet) {
                    // Horizontal distance to the block centre: player at (100.5, 200.5) and
                    // destination (108, 206) give dx 8 and dz 6, so 10 ≤ 12 and the target is
                    // cleared.
                    double dd = Math.hypot(mc.field_1724.method_23317() - (cfg.routeDestX + 0.5),
                            mc.field_1724.method_23321() - (cfg.routeDestZ + 0.5));
                    if (dd <= 12) {
                        cfg.routeDestSet = false;
                        // The save persists the cleared flag, and because the flag is now false
                        // the message is sent only once.
                        AutoConfig.getConfigHolder(ModConfig.class).save();
                        mc.field_1724.method_7353(class_2561.method_43470("§a[Blockgame+] Destination reached."), false);
                    }
                }
                List<MapWaypoints.Marker> targets = MapRoute.targets(
                        MapWaypoints.collect(dim), new HashSet<>(cfg.mapHiddenCategories));
                List<MapWaypoints.Marker> route = MapRoute.current(
                        mc.field_1724.method_23317(), mc.field_1724.method_23321(), targets, cfg.routeFocusCategory,
                        MapRoute.destinationMarker(cfg));
                // Only the first route marker becomes a beacon, and isRoute picks the arrow prefix
                // and yellow text.
                if (!route.isEmpty()) out.add(new Beacon(route.get(0), true));
            }

            // Custom waypoints flagged for always-on in-world display (any dimension).
            for (CustomWaypoints.WP w : CustomWaypoints.all()) {
                if (!w.showInWorld || !dim.equals(w.dim)) continue;
                out.add(new Beacon(new MapWaypoints.Marker(
                        w.name, "Custom", MapWaypoints.colorFor("Custom"), w.x, w.y, w.z, false), false));
            }
            // One reference write publishes the finished list to the render handlers.
            beacons = out;
        });

        WorldRenderEvents.END.register(ctx -> {
            List<Beacon> bs = beacons;
            if (bs.isEmpty()) return;
            class_310 mc = class_310.method_1551();
            if (mc.field_1687 == null) return;
            class_4184 cam = ctx.camera();
            class_243 camPos = cam.method_19326();
            // View rotation from the camera: rotX(pitch) * rotY(yaw+180).
            Matrix4f view = new Matrix4f()
                    .rotate(class_7833.field_40714.rotationDegrees(cam.method_19329()))
                    .rotate(class_7833.field_40716.rotationDegrees(cam.method_19330() + 180f));
            // Positions are fed in relative to the camera, so the view needs only rotation and no
            // translation.
            Matrix4f mvp = new Matrix4f(ctx.projectionMatrix()).mul(view);

            for (Beacon b : bs) {
                b.onScreen = false;
                // Aims at the block centre horizontally and 1.5 above the stored y.
                Vector4f v = new Vector4f(
                        (float) (b.m.x() + 0.5 - camPos.field_1352),
                        (float) (b.m.y() + 1.5 - camPos.field_1351),
                        (float) (b.m.z() + 0.5 - camPos.field_1350), 1f);
                mvp.transform(v);
                // onScreen was reset above, so a marker behind the camera is skipped by the HUD
                // this frame.
                if (v.w <= 0f) continue; // behind the camera
                // Maps x/w from -1..1 to 0..width: 0 with a 1920-pixel window gives 960.
                b.sx = (v.x / v.w * 0.5f + 0.5f) * mc.method_22683().method_4489();
                // Y is flipped because it grows upward after projection but downward in pixels:
                // 0.5 with height 1080 gives (1 − 0.75) × 1080 = 270.
                b.sy = (1f - (v.y / v.w * 0.5f + 0.5f)) * mc.method_22683().method_4506();
                b.onScreen = true;
            }
        });

        HudRenderCallback.EVENT.register((g, delta) -> {
            List<Beacon> bs = beacons;
            class_310 mc = class_310.method_1551();
            if (bs.isEmpty() || mc.field_1724 == null || mc.field_1755 != null) return;
            if (!ServerGuard.isAllowed()) return;
            double guiScale = mc.method_22683().method_4495();
            int lineH = mc.field_1772.field_2000;
            for (Beacon b : bs) {
                if (!b.onScreen) continue;
                // Window pixels divided by the GUI scale give HUD coordinates, for example 960 / 2
                // = 480.
                int gx = (int) (b.sx / guiScale);
                int gy = (int) (b.sy / guiScale);
                // Recomputed on every frame, so the distance stays current between list refreshes;
                // it is truncated to whole metres.
                int dist = (int) Math.hypot(b.m.x() + 0.5 - mc.field_1724.method_23317(),
                        b.m.z() + 0.5 - mc.field_1724.method_23321());
                String label = (b.isRoute ? "➜ " : "") + b.m.name() + " • " + dist + "m";
                int textColor = b.isRoute ? 0xFFFFE000 : 0xFF66E0FF;
                // Colored dot + dark backing behind the label for contrast.
                g.method_25294(gx - 3, gy - 3, gx + 3, gy + 3, 0xFF000000);
                g.method_25294(gx - 2, gy - 2, gx + 2, gy + 2, b.m.color());
                int half = mc.field_1772.method_1727(label) / 2;
                // Places the label one line height plus a 6-pixel gap above the dot.
                int ly = gy - 6 - lineH;
                g.method_25294(gx - half - 2, ly - 1, gx + half + 2, ly + lineH, 0x99000000);
                g.method_51433(mc.field_1772, label, gx - half, ly, textColor, true);
            }
        });
    }

    /**
     * A marker to project, with its last computed screen position.
     */
    @Environment(EnvType.CLIENT)
    private static final class Beacon {
        final MapWaypoints.Marker m;
        final boolean isRoute;
        /**
         * Written by the world-render handler and read by the HUD handler.
         */
        volatile boolean onScreen = false;
        volatile float sx, sy;

        Beacon(MapWaypoints.Marker m, boolean isRoute) {
            this.m = m;
            this.isRoute = isRoute;
        }
    }
}
