package cody.bgplus.client.tutorial;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/** One step of a quest script. */
@Environment(EnvType.CLIENT)
public final class TutorialStep {
    /** Key identifying this step's objective. */
    public String objectiveKey;
    /** Chat lines to relay in the speaker box. */
    public List<String> dialogue;
    /** Speaker shown in the dialogue box. */
    public String speaker;
    /** Waypoint to navigate to, or null when no waypoint is defined. */
    public Waypoint waypoint;
    /**
     * A path of one or more waypoints, in order. Takes precedence over
     * {@link #waypoint} when non-empty.
     */
    public List<Waypoint> waypoints;
    /** Extra guide line shown while this step is active, or null. */
    public String tip;

    /**
     * The step's navigable route, always a (possibly empty) list: the
     * explicit {@link #waypoints} path when defined, else the single
     * {@link #waypoint} wrapped in a list, else empty.
     */
    public List<Waypoint> allWaypoints() {
        // An empty waypoints list falls back to the single waypoint. The stored list itself is
        // returned, so changes through it change this step.
        if (waypoints != null && !waypoints.isEmpty()) return waypoints;
        if (waypoint != null) return List.of(waypoint);
        return List.of();
    }

    @Environment(EnvType.CLIENT)
    public static final class Waypoint {
        /**
         * Filled in by Gson; reachRadius stays 6 when the JSON leaves it out.
         */
        public String name;
        public String dim;      // dimension id, e.g. "minecraft:overworld"
        public int x, y, z;
        /** Arrival radius in blocks. */
        public int reachRadius = 6;
    }
}
