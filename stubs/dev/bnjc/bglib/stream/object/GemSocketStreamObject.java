// Stand-in for bglib's dev.bnjc.bglib.stream.object.GemSocketStreamObject: empty socket slots and socketed gems.
package dev.bnjc.bglib.stream.object;

import java.util.List;
import java.util.UUID;

public class GemSocketStreamObject implements StreamObject {
    private final List<String> emptySlots;
    private final List<GemstoneEntry> gemstones;

    public GemSocketStreamObject(List<String> emptySlots, List<GemstoneEntry> gemstones) {
        this.emptySlots = emptySlots;
        this.gemstones = gemstones;
    }

    public List<String> getEmptySlots() {
        return emptySlots;
    }

    public List<GemstoneEntry> getGemstones() {
        return gemstones;
    }

    /** history = the UUID of the gem's story in the item's HSTRY_ streams */
    public record GemstoneEntry(String name, UUID history, String id, String type, String color) {
    }
}
