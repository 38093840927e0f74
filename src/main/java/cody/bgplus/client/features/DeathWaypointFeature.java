package cody.bgplus.client.features;

import cody.bgplus.BlockgamePlus;
import cody.bgplus.client.ServerGuard;
import cody.bgplus.client.config.ModConfig;
import cody.bgplus.client.map.MapWaypoints;
import cody.bgplus.client.stats.LootStatsTracker;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_746;

/**
 * Drops a temporary waypoint at the last tracked alive position when you die
 * (the actual death point — the alive tracker is updated every tick while alive
 * so it holds the spot you were standing on the moment health hits zero). The
 * waypoint is shown on the map via MapWaypoints, persists across restarts (so a
 * death before logout is still findable), and clears itself the moment you walk
 * back within 3 blocks of it. Only one death waypoint exists at a time — a new
 * death overwrites it.
 */
@Environment(EnvType.CLIENT)
public class DeathWaypointFeature {

    @Environment(EnvType.CLIENT)
    public static final class DeathPoint {
        public String dim;
        public int x;
        public int y;
        public int z;
        public long timeMs;
    }

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String FILE = "bgplus/death-waypoint.json";
    private static final double ARRIVE_DIST = 3.0;
    /**
     * Kept squared so onTick can compare against dx*dx + dz*dz without a square root; 3 blocks
     * gives 9.0.
     */
    private static final double ARRIVE_DIST_SQ = ARRIVE_DIST * ARRIVE_DIST;

    /** Rolling alive position, overwritten every tick while alive — snapshotted by onDeath(). */
    private static String aliveDim;
    private static int aliveX, aliveY, aliveZ;
    private static boolean haveAlive;

    private static DeathPoint death;

    /**
     * Loads before the tick handler is registered, so the stored waypoint is in place before the
     * first arrival check.
     */
    public void register() {
        load();
        ClientTickEvents.END_CLIENT_TICK.register(this::onTick);
    }

    private void onTick(class_310 mc) {
        if (!ServerGuard.isAllowed()) return;
        if (mc.field_1724 == null || mc.field_1687 == null) return;
        class_746 p = mc.field_1724;
        // The position below is only refreshed on alive ticks, so once this turns false the last
        // stored spot is where the player was just before death.
        boolean alive = p.method_6032() > 0.0F && !p.method_29504();
        if (alive) {
            aliveDim = mc.field_1687.method_27983().method_29177().method_12832();
            // Math.floor keeps negative coordinates on the correct block: -0.3 gives -1, while a
            // plain int cast would give 0.
            aliveX = (int) Math.floor(p.method_23317());
            aliveY = (int) Math.floor(p.method_23318());
            aliveZ = (int) Math.floor(p.method_23321());
            haveAlive = true;
        }
        // The waypoint clears only while alive and in the waypoint's dimension, so respawning
        // elsewhere keeps it. Distance is horizontal only, so any height within 3 blocks counts.
        if (alive && death != null && death.dim != null
                && death.dim.equals(mc.field_1687.method_27983().method_29177().method_12832())) {
            // Measured from the block centre: a waypoint at x=10 is compared against 10.5.
            double dx = p.method_23317() - (death.x + 0.5);
            double dz = p.method_23321() - (death.z + 0.5);
            if (dx * dx + dz * dz <= ARRIVE_DIST_SQ) {
                clear();
                p.method_7353(class_2561.method_43470("§7[Blockgame+] Back at your death spot - death waypoint cleared."), false);
            }
        }
    }

    public static void onDeath() {
        if (!ServerGuard.isAllowed()) return;
        ModConfig cfg = ModConfig.get();
        if (!cfg.deathWaypointEnabled) return;
        // If no alive position has been tracked yet, there is nothing to snapshot, and any earlier
        // waypoint is left unchanged.
        if (!haveAlive) return;
        DeathPoint d = new DeathPoint();
        d.dim = aliveDim;
        d.x = aliveX;
        d.y = aliveY;
        d.z = aliveZ;
        d.timeMs = System.currentTimeMillis();
        death = d;
        save();
        MapWaypoints.refresh();
        BlockgamePlus.LOGGER.info(
                "[Blockgame+] Death waypoint set at {}, {}, {} ({})", d.x, d.y, d.z, d.dim);
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 != null) {
            mc.field_1724.method_7353(class_2561.method_43470(
                    "§c☠ §f[Blockgame+] Death waypoint set at §c" + d.x + ", " + d.y + ", " + d.z
                            + "§f - find it on your map."), false);
        }
    }

    public static DeathPoint current() { return death; }

    public static void clear() {
        // Does nothing when no waypoint is set, so repeated calls don't touch the file or refresh
        // the map.
        if (death == null) return;
        death = null;
        save();
        MapWaypoints.refresh();
    }

    private static java.nio.file.Path file() {
        return FabricLoader.getInstance().getGameDir().resolve(FILE);
    }

    public static void load() {
        java.nio.file.Path p = file();
        if (!Files.exists(p)) {
            death = null;
            return;
        }
        try {
            DeathPoint loaded = GSON.fromJson(Files.readString(p), DeathPoint.class);
            // A null result (for example from empty file content) leaves the waypoint unset.
            if (loaded != null) {
                // Resource-world waypoints from before the current Myrk cycle are stale.
                if ("resource".equals(loaded.dim)
                        && loaded.timeMs < LootStatsTracker.currentMyrkCycleStartMs()) {
                    loaded = null;
                }
            }
            death = loaded;
        } catch (Exception ex) {
            BlockgamePlus.LOGGER.warn("[Blockgame+] Failed to load death waypoint: {}", ex.getMessage());
            death = null;
        }
    }

    private static void save() {
        java.nio.file.Path p = file();
        try {
            // The parent folder is created first so the first write into it succeeds. Failures are
            // only logged, and the in-memory waypoint stays as it is.
            Files.createDirectories(p.getParent());
            if (death == null) {
                Files.deleteIfExists(p);
            } else {
                Files.writeString(p, GSON.toJson(death));
            }
        } catch (Exception ex) {
            BlockgamePlus.LOGGER.warn("[Blockgame+] Failed to save death waypoint: {}", ex.getMessage());
        }
    }
}
