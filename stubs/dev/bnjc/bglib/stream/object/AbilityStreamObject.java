// Stand-in for bglib's dev.bnjc.bglib.stream.object.AbilityStreamObject: an item's abilities and their modifiers.
package dev.bnjc.bglib.stream.object;

import java.util.List;

public class AbilityStreamObject implements StreamObject {
    private final List<Ability> abilities;

    public AbilityStreamObject(List<Ability> abilities) {
        this.abilities = abilities;
    }

    public List<Ability> getAbilities() {
        return abilities;
    }

    public boolean hasAbilities() {
        return !abilities.isEmpty();
    }

    public record Ability(String id, String castMode, List<Modifier> modifiers) {
    }

    public record Modifier(String name, double value) {
    }
}
