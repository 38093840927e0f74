// Stand-in for bglib's dev.bnjc.bglib.stream.object.HistoryStreamObject: where a stat's value came from
// (original roll, each gem, each modifier).
package dev.bnjc.bglib.stream.object;

import java.util.List;
import java.util.UUID;

public class HistoryStreamObject implements StreamObject {
    private final List<HistoryEntry> ogStories;
    private final boolean hasOgStories;
    private final List<GemStory> gemStories;
    private final List<ModStory> modStories;

    public HistoryStreamObject(List<HistoryEntry> ogStories, boolean hasOgStories, List<GemStory> gemStories, List<ModStory> modStories) {
        this.ogStories = ogStories;
        this.hasOgStories = hasOgStories;
        this.gemStories = gemStories;
        this.modStories = modStories;
    }

    public List<HistoryEntry> getOgStories() {
        return ogStories;
    }

    public boolean hasOGStories() {
        return hasOgStories;
    }

    public List<GemStory> getGemStories() {
        return gemStories;
    }

    public List<ModStory> getModStories() {
        return modStories;
    }

    public record HistoryEntry(String key, Object value) {
    }

    public record GemStory(UUID key, List<HistoryEntry> entries) {
    }

    public record ModStory(UUID key, List<HistoryEntry> entries) {
    }
}
