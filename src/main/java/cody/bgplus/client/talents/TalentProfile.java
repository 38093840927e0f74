package cody.bgplus.client.talents;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.jetbrains.annotations.Nullable;

/**
 * A saved talent build: a name and the number of points invested in each talent
 * attribute.
 *
 * Pure data + matching/diff logic; persistence lives in {@link TalentProfileStore}.
 */
@Environment(EnvType.CLIENT)
public class TalentProfile {
    public String name = "";
    /** attribute name -> points invested. Iteration order is the build order. */
    public LinkedHashMap<String, Integer> allocations = new LinkedHashMap<>();

    public TalentProfile() {
    }

    public TalentProfile(String name) {
        this.name = name;
    }

    /**
     * Attributes with no points are left out; matches() and buildSteps() read a missing name as 0.
     */
    public static TalentProfile of(String name, Map<String, TalentAttribute> attributes) {
        TalentProfile p = new TalentProfile(name);
        for (TalentAttribute a : attributes.values()) {
            if (a.spent > 0) {
                p.allocations.put(a.name, a.spent);
            }
        }
        return p;
    }

    public int spentPoints() {
        int n = 0;
        for (int v : allocations.values())
            n += v;
        return n;
    }

    /**
     * True when every attribute in the given live map has exactly the number of
     * points this build allocates to it.
     */
    public boolean matches(@Nullable Map<String, TalentAttribute> attributes) {
        // A null or empty live map never matches, even for a profile with no allocations.
        if (attributes == null || attributes.isEmpty()) {
            return false;
        }
        // Only attributes present in the live map are compared, so an allocation under a name the
        // server no longer lists is not checked.
        for (TalentAttribute a : attributes.values()) {
            if (a.spent != allocations.getOrDefault(a.name, 0)) {
                return false;
            }
        }
        return true;
    }

    /**
     * One step of a respec plan: either a reset ({@code attrName} is null) or a
     * single point added to {@code attrName}.
     */
    @Environment(EnvType.CLIENT)
    public record Step(boolean isReset, String attrName) {
        public static Step reset() {
            return new Step(true, null);
        }

        public static Step increment(String name) {
            return new Step(false, name);
        }
    }

    /**
     * The minimal respec that turns the server's current build into this profile.
     * <ul>
     *   <li>Adding points only needs increments of the deltas — no reset.</li>
     *   <li>Reducing any attribute needs a reset, then increments for the whole
     *       target (after a reset every allocation is undone).</li>
     * </ul>
     */
    public List<Step> buildSteps(@Nullable Map<String, TalentAttribute> current) {
        List<Step> steps = new ArrayList<>();

        Map<String, Integer> have = new LinkedHashMap<>();
        if (current != null) {
            for (TalentAttribute a : current.values()) {
                if (a.spent > 0) {
                    have.put(a.name, a.spent);
                }
            }
        }

        // The union is needed so that an attribute the server has but this profile lacks still
        // counts as a reduction to 0.
        Set<String> keys = new HashSet<>(allocations.keySet());
        keys.addAll(have.keySet());

        boolean needsReset = (current == null); // no live data yet -> start clean
        for (String k : keys) {
            if (allocations.getOrDefault(k, 0) < have.getOrDefault(k, 0)) {
                needsReset = true;
                break;
            }
        }

        if (needsReset) {
            steps.add(Step.reset());
        }
        // Increments follow the allocations' insertion order, i.e. the build order.
        for (Map.Entry<String, Integer> e : allocations.entrySet()) {
            // Without a reset no attribute is being reduced, so the delta is never negative.
            // Example: target 5, have 3 gives 2; after a reset, 5.
            int goal = needsReset ? e.getValue() : (e.getValue() - have.getOrDefault(e.getKey(), 0));
            TalentAttribute a = current == null ? null : current.get(e.getKey()); // one click buys a.cost points
            // Each click adds a.cost points, so the click count rounds up. Goal 5 at cost 2 gives
            // i = 0, 2, 4, so three clicks. Without live data each click counts as one point.
            for (int i = 0; i < goal; i += a == null ? 1 : a.cost) {
                steps.add(Step.increment(e.getKey()));
            }
        }
        return steps;
    }
}
