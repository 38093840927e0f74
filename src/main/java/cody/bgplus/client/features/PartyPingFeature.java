package cody.bgplus.client.features;

import cody.bgplus.client.ServerGuard;
import cody.bgplus.client.community.PartyRelayClient;
import cody.bgplus.client.config.ModConfig;

import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.minecraft.class_1109;
import net.minecraft.class_2338;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3417;
import net.minecraft.class_3965;
import net.minecraft.class_4184;
import net.minecraft.class_7833;

import org.joml.Matrix4f;
import org.joml.Vector4f;

/**
 * Party Ping - shared block pings sent over the party relay.
 * <p>
 * One key toggles a ping on the block you're looking at (press again to clear). Each ping's
 * block centre is projected to screen space during the world render pass, and the HUD pass
 * then draws a small dot there with a name + distance label and, when known, the block name.
 */
@Environment(EnvType.CLIENT)
public class PartyPingFeature {
    /**
     * Ping accent colour - #55AAFF.
     */
    private static final int ACCENT = 0xFF55AAFF;

    /**
     * One ping as received from the relay. The world render pass writes onScreen, sx and sy, and
     * the HUD pass reads them. onScreen is cleared for every ping each frame before projecting.
     */
    @Environment(EnvType.CLIENT)
    private static final class ActivePing {
        final String username;
        final int x, y, z;
        final String dim;
        final String block;

        long receivedMs;

        boolean onScreen;
        float sx, sy;

        ActivePing(String username, int x, int y, int z, String dim, String block, long receivedMs) {
            this.username = username;
            this.x = x;
            this.y = y;
            this.z = z;
            this.dim = dim;
            this.block = block;
            this.receivedMs = receivedMs;
        }
    }

    /**
     * Active pings keyed by lowercase username. Each is refreshed from the relay sync while
     * live and pruned here on the shared per-ping duration timeout.
     */
    private static final Map<String, ActivePing> pings = new ConcurrentHashMap<>();

    /**
     * Whether this client currently has a ping out.
     */
    private static boolean myPingActive = false;

    public void register() {
        ClientPlayConnectionEvents.DISCONNECT.register((h, c) -> {
            pings.clear();
            myPingActive = false;
        });

        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            if (client.field_1724 == null) return;
            if (!ServerGuard.isAllowed()) return;
            ModConfig config = ModConfig.get();
            if (!config.partyPingEnabled) {
                if (!pings.isEmpty()) pings.clear();
                return;
            }

            long now = System.currentTimeMillis();
            // Lowercased to match how keys are stored in pings.
            String selfKey = client.field_1724.method_7334().getName().toLowerCase();
            // Taken before the sync and prune, so a ping that vanishes on this tick can still
            // reset myPingActive.
            boolean hadMine = pings.containsKey(selfKey);

            syncFromRelay(client, config, now);

            // The duration has a floor of 5 seconds. A setting of 3 gives 5000 ms and 30 gives
            // 30000 ms. The int is widened to long before multiplying.
            long ttl = (long) Math.max(5, config.partyPingDurationSeconds) * 1000;
            // Without this, the next sync would re-add an expired ping from the relay map.
            // receivedMs is copied from the relay's ts, so both prunes expire a ping at the same
            // moment.
            PartyRelayClient.pings().values().removeIf(p -> now - p.ts > ttl); // the relay lists a ping until it is cleared
            pings.values().removeIf(p -> now - p.receivedMs > ttl);
            if (hadMine && !pings.containsKey(selfKey)) myPingActive = false; // own ping expired or dropped
        });

        WorldRenderEvents.END.register(ctx -> {
            class_310 mc = class_310.method_1551();
            if (mc.field_1687 == null || pings.isEmpty()) return;

            // A ping is shown only when its dim equals this path. A ping with an empty dim is
            // shown in every dimension.
            String curDim = mc.field_1687.method_27983().method_29177().method_12832();
            class_4184 cam = ctx.camera();
            class_243 camPos = cam.method_19326();

            // This is rotation only. Translation is applied by subtracting camPos from each block
            // centre below.
            Matrix4f view = new Matrix4f()
                    .rotate(class_7833.field_40714.rotationDegrees(cam.method_19329()))
                    .rotate(class_7833.field_40716.rotationDegrees(cam.method_19330() + 180.0f));
            Matrix4f mvp = new Matrix4f(ctx.projectionMatrix()).mul(view);

            // sx and sy come out in these pixel units. renderMarkers divides them by the GUI scale
            // to get HUD coordinates.
            int w = mc.method_22683().method_4489();
            int h = mc.method_22683().method_4506();

            for (ActivePing p : pings.values()) {
                p.onScreen = false;
                if (!p.dim.isEmpty() && !p.dim.equals(curDim)) continue;

                // project the block centre; anything behind the camera stays off-screen
                Vector4f block = new Vector4f(
                        (float) (p.x + 0.5 - camPos.field_1352),
                        (float) (p.y + 0.5 - camPos.field_1351),
                        (float) (p.z + 0.5 - camPos.field_1350), 1f);
                mvp.transform(block);
                // A w of zero or less means the point is at or behind the camera. Dividing by it
                // would mirror the point onto the screen.
                if (block.w <= 0f) continue;
                float ndcX = block.x / block.w, ndcY = block.y / block.w;
                // NDC -1..1 maps to 0..w. Y is flipped because NDC up is positive. With ndcY 0.5
                // and h 1000, sy is (1 - 0.75) * 1000 = 250.
                p.sx = (ndcX * 0.5f + 0.5f) * w;
                p.sy = (1f - (ndcY * 0.5f + 0.5f)) * h;
                p.onScreen = true;
            }
        });

        HudRenderCallback.EVENT.register((drawContext, tickCounter) -> {
            class_310 mc = class_310.method_1551();
            if (mc.field_1724 == null || mc.field_1687 == null) return;
            if (!ServerGuard.isAllowed()) return;
            // Markers are hidden while any screen is open.
            if (mc.field_1755 != null) return;
            if (!ModConfig.get().partyPingEnabled) return;
            if (pings.isEmpty()) return;

            renderMarkers(drawContext, mc);
        });
    }

    /**
     * Mirror the relay's party pings into {@link #pings} each tick and play the arrival
     * sound for any NEW or MOVED ping (skipping your own). Pings the relay no longer has are
     * dropped; the TTL prunes the rest.
     */
    private static void syncFromRelay(class_310 client, ModConfig config, long now) {
        Map<String, PartyRelayClient.PingMsg> relay = PartyRelayClient.pings();
        String self = client.field_1724 != null ? client.field_1724.method_7334().getName() : "";
        // Local entries whose key is absent from the relay map are dropped before the refresh.
        pings.keySet().removeIf(k -> !relay.containsKey(k));
        for (var pm : relay.values()) {
            String key = pm.username.toLowerCase();
            ActivePing existing = pings.get(key);
            // Only a change of x, y or z counts. A re-sync at the same spot, or a dimension change
            // alone, replays no sound.
            boolean isNew = existing == null
                    || existing.x != pm.x || existing.y != pm.y || existing.z != pm.z;
            // The entry is replaced on every tick. The fresh object starts off-screen until the
            // next world render pass projects it.
            pings.put(key, new ActivePing(pm.username, pm.x, pm.y, pm.z, pm.dim, pm.block, pm.ts));
            // Sound for anyone else's NEW/MOVED ping - even when not looking.
            if (isNew && !pm.username.equalsIgnoreCase(self)) playPingSound(client, config);
        }
    }

    /**
     * Draw each on-screen ping as a small dot at the block centre with a screen-space label
     * above it (player name + distance, then the block name if known).
     */
    private static void renderMarkers(class_332 graphics, class_310 mc) {
        double guiScale = mc.method_22683().method_4495();
        class_243 eye = mc.field_1724.method_33571();
        int lineH = mc.field_1772.field_2000;

        for (ActivePing p : pings.values()) {
            if (!p.onScreen) continue;
            // For example, an sx of 960 at GUI scale 2 becomes HUD x 480.
            int gx = (int) (p.sx / guiScale);
            int gy = (int) (p.sy / guiScale);
            // This is the square root of the squared eye-to-centre distance, truncated to whole
            // metres.
            int dist = (int) Math.sqrt(eye.method_1028(p.x + 0.5, p.y + 0.5, p.z + 0.5));

            String l1 = p.username + " \u2022 " + dist + "m";
            boolean hasBlock = p.block != null && !p.block.isEmpty();

            // A tiny opaque dot at the block centre + a name/block label floating just above it.
            graphics.method_25294(gx - 2, gy - 2, gx + 2, gy + 2, 0xFFFFFFFF);
            graphics.method_25294(gx - 1, gy - 1, gx + 1, gy + 1, ACCENT);

            // The label stacks above the dot. With lineH 9, gy 100 and a block name, y1 = 100 - 4
            // - 9 - 9 = 78, and the block line starts at 87.
            int y1 = gy - 4 - lineH - (hasBlock ? lineH : 0);
            drawCenteredLabel(graphics, mc, l1, gx, y1, ACCENT);
            if (hasBlock)
                drawCenteredLabel(graphics, mc, p.block, gx, y1 + lineH, 0xFFAAAAAA);
        }
    }

    /**
     * Draw one line of label text centred on {@code cx} with a dark backing.
     */
    private static void drawCenteredLabel(class_332 graphics, class_310 mc,
                                          String text, int cx, int y, int color) {
        // Integer half width, so an odd text width loses one pixel on the backing's right edge.
        int half = mc.field_1772.method_1727(text) / 2;
        int h = mc.field_1772.field_2000;
        graphics.method_25294(cx - half - 2, y - 1, cx + half + 2, y + h, 0x88000000);
        graphics.method_51433(mc.field_1772, text, cx - half, y, color, true);
    }

    /**
     * Try to ping the block in the crosshair. Silent no-op when pings are disabled; tells the
     * player via the action bar when not in a party or the relay is down. If your ping is
     * already active, pressing again only clears it.
     */
    public static void tryPing(class_310 client) {
        ModConfig config = ModConfig.get();
        if (!config.partyPingEnabled) return;
        if (!ServerGuard.isAllowed()) return;
        if (client.field_1724 == null) return;
        // The party check comes before the relay check, so a player not in a party always gets the
        // party message.
        if (PartyFeature.partyChannelKey() == null) {
            msg(client, "\u00A7e[Blockgame+] You're not in a party."); return;
        }
        if (!PartyRelayClient.isConnected()) {
            msg(client, "\u00A7e[Blockgame+] Party relay offline - pings unavailable."); return;
        }

        // already pinged -> a single tap clears it
        if (myPingActive) {
            myPingActive = false;
            // A clear is sent as zero coordinates, an empty dim and block, and a false flag.
            PartyRelayClient.sendPing(0, 0, 0, "", "", false);
            msg(client, "\u00A7e[Blockgame+] Ping cleared.");
            return; // clear only; never falls through to place a new ping
        }

        // place a new ping on the point you're looking at (fluids excluded); a miss places nothing
        class_239 hit = client.field_1724.method_5745(200.0, 1.0f, false);
        if (hit.method_17783() != class_239.class_240.field_1332) {
            msg(client, "\u00A7e[Blockgame+] Look at a block to ping."); return;
        }
        class_243 loc = hit.method_17784();
        // Floor rather than a cast, so negative coordinates round down. -0.3 gives -1, where a
        // cast would give 0.
        int x = (int) Math.floor(loc.field_1352);
        int y = (int) Math.floor(loc.field_1351);
        int z = (int) Math.floor(loc.field_1350);
        String dim = client.field_1687.method_27983().method_29177().method_12832();
        String block = "";
        if (hit instanceof class_3965 bhr) {
            class_2338 bp = bhr.method_17777();
            // If the name lookup throws, block stays empty and the ping is still sent without a
            // name.
            try {
                block = client.field_1687.method_8320(bp).method_26204()
                        .method_9518().getString();
            } catch (Exception ignored) {
            }
        }

        // Set before sending, so a second press clears the ping. The sync later skips the sound
        // for our own ping, so the local sound below plays only once.
        myPingActive = true;
        // relay this ping to party members
        PartyRelayClient.sendPing(x, y, z, dim, block, true);
        // local arrival sound even when not looking at the marker
        playPingSound(client, config);
        msg(client, "\u00A7a[Blockgame+] Pinged " + (block.isEmpty() ? "" : block + " at ")
                + x + " " + y + " " + z + ".");
    }

    /**
     * Play the party-ping sound if enabled: a file from the "party-sounds" folder when the
     * source is Custom, else a vanilla sound.
     */
    private static void playPingSound(class_310 client, ModConfig config) {
        if (!config.partyPingSound) return;
        if (config.partyPingSoundSource == ModConfig.SoundSource.CUSTOM) {
            Path folder = CustomSoundPlayer.soundDir("party-sounds");
            CustomSoundPlayer.play(folder, config.partyPingSoundFile, 1.0f);
        } else {
            client.method_1483().method_4873(
                    class_1109.method_4758(class_3417.field_14627, 1.0f));
        }
    }

    /**
     * The true flag targets the action bar rather than chat. Nothing is shown when there is no
     * player.
     */
    private static void msg(class_310 client, String text) {
        if (client.field_1724 != null)
            client.field_1724.method_7353(class_2561.method_43470(text), true);
    }
}
