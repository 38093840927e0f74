package cody.bgplus.client.features;

import cody.bgplus.client.NetGuard;
import cody.bgplus.client.ServerGuard;
import cody.bgplus.client.community.CommunityClient;
import cody.bgplus.client.config.ModConfig;
import cody.bgplus.client.gui.HudLayoutScreen;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.minecraft.class_1109;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3414;
import net.minecraft.class_4587;

/**
 * Admin "Pending Approval" badge. Polls the community endpoint for the list of pending access
 * requests - the same list {@code /bgplus pending} shows on demand - and keeps a live count
 * (and the names) on the HUD, plus a chime and a chat line whenever new names appear.
 * <p>
 * Non-admins and a missing token/endpoint are no-ops; polling also waits for
 * {@link NetGuard#online()}, and both polling and rendering gate on {@link ServerGuard}.
 */
@Environment(EnvType.CLIENT)
public final class PendingApprovalFeature {

    /**
     * Polls at most every 45 s. The next due time is set when a request starts, not when it
     * finishes.
     */
    private static final long POLL_MS = 45_000L;
    private static final int PANEL_ARGB = 0xA0000000;

    /**
     * Volatile because the fetch callback writes these and the HUD pass reads them.
     */
    private static volatile int pendingCount = 0;
    private static volatile java.util.List<String> pendingNames = java.util.List.of();

    /** Live pending-request count (0 when none have been fetched). */
    public static int count() { return pendingCount; }
    /** Current pending usernames. */
    public static java.util.List<String> names() { return pendingNames; }

    /**
     * Lowercased names from the previous poll. Guarded by its own monitor.
     */
    private static final java.util.Set<String> seen = new java.util.HashSet<>();
    private static volatile boolean seeded = false;
    private static volatile long pollDueMs = 0;
    private static volatile boolean inFlight = false;

    public void register() {
        // pollDueMs stays 0 until the first join, and the tick handler never polls while it is 0.
        ClientPlayConnectionEvents.JOIN.register((h, s, c) -> {
            // First poll 18s after joining.
            pollDueMs = System.currentTimeMillis() + 18_000L;
            // Reset so the first result after each join is treated as a seed again.
            seeded = false; synchronized (seen) { seen.clear(); }
            pendingCount = 0; pendingNames = java.util.List.of();
        });

        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            if (client.field_1724 == null || !ServerGuard.isAllowed()) return;
            ModConfig cfg = ModConfig.get();
            if (!"admin".equalsIgnoreCase(cfg.communityRole)) return;
            if (cfg.communityToken.isBlank() || cfg.communityEndpointUrl.isBlank()) return;
            long now = System.currentTimeMillis();
            // inFlight prevents overlapping requests. It is cleared only in the fetch callback.
            if (inFlight || pollDueMs == 0 || now < pollDueMs || !NetGuard.online()) return;
            // A poll starting at t=0 makes the next one due at 45000 ms, whenever this response
            // arrives.
            inFlight = true; pollDueMs = now + POLL_MS;
            poll(client, cfg);
        });

        HudRenderCallback.EVENT.register((graphics, tickDelta) -> {
            class_310 mc = class_310.method_1551();
            if (mc.field_1724 == null || !ServerGuard.isAllowed()) return;
            // Hide while the HUD editor is open so the live badge isn't drawn alongside its preview.
            if (mc.field_1755 instanceof HudLayoutScreen) return;
            ModConfig cfg = ModConfig.get();
            if (!cfg.pendingWidgetEnabled || pendingCount <= 0) return;
            if (!"admin".equalsIgnoreCase(cfg.communityRole)) return;
            render(graphics, mc, cfg, false);
        });
    }

    private static void poll(class_310 client, ModConfig cfg) {
        CommunityClient.adminFetchPending(
                cfg.communityEndpointUrl, cfg.communityToken, pending -> client.execute(() -> {
            inFlight = false;
            java.util.List<String> names = new java.util.ArrayList<>();
            for (CommunityClient.PlayerInfo p : pending) names.add(p.username());
            pendingNames = names;
            pendingCount = names.size();

            // seen is replaced by the current set rather than added to. A name that leaves the
            // list and later returns counts as fresh again.
            java.util.Set<String> current = new java.util.HashSet<>();
            for (String n : names) current.add(n.toLowerCase());
            java.util.List<String> fresh = new java.util.ArrayList<>();
            synchronized (seen) {
                for (String n : names) if (!seen.contains(n.toLowerCase())) fresh.add(n);
                seen.clear(); seen.addAll(current);
            }
            // First poll is a seed: don't flood chat/sound with everyone already pending at login.
            if (!seeded) { seeded = true; return; }
            if (!fresh.isEmpty()) ping(client, fresh);
        }));
    }

    private static void ping(class_310 client, java.util.List<String> fresh) {
        StringBuilder who = new StringBuilder();
        for (String n : fresh) {
            // Names after the first are preceded by a grey comma, and the colour then switches
            // back to white.
            if (who.length() > 0) who.append("\u00A77, \u00A7f");
            who.append(n);
        }
        if (client.field_1724 != null) {
            client.field_1724.method_7353(class_2561.method_43470(
                    "\u00A76[Blockgame+] \u00A7eNew access request: \u00A7f" + who
                    + " \u00A77(" + pendingCount + " pending) - \u00A7f/bgplus pending"), false);
        }
        try {
            class_3414 ev = class_3414.method_47908(class_2960.method_60654("minecraft:block.amethyst_block.chime"));
            client.method_1483().method_4873(class_1109.method_4757(ev, 1.0f, 0.7f));
        } catch (Exception ignored) { /* sound is a nicety, never fatal */ }
    }

    private static String badgeText(int n) {
        return "\u00A7e\u00A7l!\u00A7r \u00A76" + n + " pending";
    }

    /**
     * Render the badge at the configured position/scale. Real-game callers should normally
     * guard on {@link ServerGuard}; the HUD editor passes {@code editorPreview} to draw a
     * stand-in count when no real requests are pending, so you can still position and size
     * the widget.
     */
    public static void render(class_332 graphics, class_310 mc, ModConfig cfg, boolean editorPreview) {
        // The editor preview always shows at least 1 so the badge has content to position.
        int n = editorPreview ? Math.max(1, pendingCount) : pendingCount;
        String text = badgeText(n);

        int screenW = mc.method_22683().method_4486();
        int screenH = mc.method_22683().method_4502();
        // Position is stored as a fraction of the scaled screen. For example, 0.5 on a 480-wide
        // screen gives x 240.
        int x = (int) (cfg.pendingWidgetX * screenW);
        int y = (int) (cfg.pendingWidgetY * screenH);

        class_4587 pose = graphics.method_51448();
        pose.method_22903();
        // z 200 lifts the badge above other HUD elements.
        pose.method_46416(x, y, 200.0F);
        pose.method_22905(cfg.pendingWidgetScale, cfg.pendingWidgetScale, 1.0F);
        int textWidth = mc.field_1772.method_1727(text) + 3;
        int textHeight = mc.field_1772.field_2000 + 2;
        // The panel is padded 3 px left, 3 px right of the text, and 2 px below it.
        graphics.method_25294(-3, -2, textWidth, textHeight, PANEL_ARGB);
        graphics.method_51439(mc.field_1772, class_2561.method_43470(text), 0, 0, 0xFFFFFFFF, true);
        pose.method_22909();
    }

    /** Badge bounds in screen pixels. */
    public static int[] getWidgetBounds(class_310 mc, ModConfig cfg) {
        int screenW = mc.method_22683().method_4486();
        int screenH = mc.method_22683().method_4502();
        // Measured with a count of at least 1 so the editor always has a box to grab.
        String text = badgeText(Math.max(1, pendingCount));
        float scale = cfg.pendingWidgetScale;
        return new int[] {
                (int) (cfg.pendingWidgetX * screenW),
                (int) (cfg.pendingWidgetY * screenH),
                (int) (mc.field_1772.method_1727(text) * scale),
                (int) (mc.field_1772.field_2000 * scale),
        };
    }
}
