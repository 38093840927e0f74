// Stand-in for bglib's dev.bnjc.bglib.BGIData: the decoded attributes of an item, by key (field name hash);
// each getter answers only when the stored value has exactly that type.
package dev.bnjc.bglib;

import dev.bnjc.bglib.stream.object.StreamObject;
import java.util.Map;
import java.util.Optional;

public class BGIData {
    private final Map<Integer, Object> attributes;

    public BGIData(Map<Integer, Object> attributes) {
        this.attributes = attributes;
    }

    private <T> Optional<T> get(int key, Class<T> type) {
        Object value = attributes.get(key);
        return type.isInstance(value) ? Optional.of(type.cast(value)) : Optional.empty();
    }

    public Optional<String> getString(BGIField field) {
        return get(field.name().hashCode(), String.class);
    }

    public Optional<Integer> getInt(BGIField field) {
        return get(field.name().hashCode(), Integer.class);
    }

    public Optional<Double> getDouble(BGIField field) {
        return getDouble(field.name());
    }

    /** A stat by its BGI name, e.g. "DEFENSE". */
    public Optional<Double> getDouble(String name) {
        return get(name.hashCode(), Double.class);
    }

    public Optional<StreamObject> getStream(BGIField field) {
        return get(field.name().hashCode(), StreamObject.class);
    }
}
