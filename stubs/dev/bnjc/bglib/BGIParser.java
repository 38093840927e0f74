// Stand-in for bglib's dev.bnjc.bglib.BGIParser: decodes the `bgi` byte array of an item's custom data.
// Format (big-endian): byte 7, i16 data version, i16 count, then count x {i32 key = field name hashCode, typed value};
// typed value = type byte + 1 byte | 2 VarInt | 3 string | 4 string array | 5 i16 | 6 i64 | 7 f32 | 8 f64 |
// 9 stream (VarInt length + bytes, decoded by key) | 10 boolean | 11 UUID (two i64). Strings: VarInt length + UTF-8.
package dev.bnjc.bglib;

import dev.bnjc.bglib.stream.object.AbilityStreamObject;
import dev.bnjc.bglib.stream.object.GemSocketStreamObject;
import dev.bnjc.bglib.stream.object.HistoryStreamObject;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.class_1799;
import net.minecraft.class_2487;
import net.minecraft.class_9279;
import net.minecraft.class_9334;

public final class BGIParser {
    private static final int ABILITY = "ABILITY".hashCode();
    private static final int GEM_SOCKETS = "GEM_SOCKETS".hashCode();

    public static BGIParseResult<BGIData> parse(class_1799 stack) {
        class_9279 custom = stack.method_57824(class_9334.field_49628);
        class_2487 nbt = custom == null ? null : custom.method_57461();
        if (nbt == null || !nbt.method_10573("bgi", 7)) return new BGIParseResult.BGIParseError<>("MISSING_TAG");
        return parse(nbt.method_10547("bgi"));
    }

    private static BGIParseResult<BGIData> parse(byte[] bytes) {
        if (bytes.length < 5) return new BGIParseResult.BGIParseError<>("DATA_TOO_SHORT");
        if (bytes[0] != 7) return new BGIParseResult.BGIParseError<>("GOBLINLESS");
        ByteBuffer b = ByteBuffer.wrap(bytes);
        b.get();
        b.getShort(); // data version
        Map<Integer, Object> attributes = new HashMap<>();
        try {
            for (int n = b.getShort(); n > 0; n--) {
                int key = b.getInt();
                attributes.put(key, value(b, key));
            }
        } catch (RuntimeException e) {
            return new BGIParseResult.BGIParseError<>("BAD_DATA " + e);
        }
        return new BGIParseResult.BGIParseSuccess<>(new BGIData(attributes));
    }

    /** @param key the attribute key a stream is decoded by; null keeps a stream's raw bytes */
    private static Object value(ByteBuffer b, Integer key) {
        int type = b.get();
        switch (type) {
            case 1: return b.get();
            case 2: return varInt(b);
            case 3: return string(b);
            case 4: return strings(b);
            case 5: return b.getShort();
            case 6: return b.getLong();
            case 7: return b.getFloat();
            case 8: return b.getDouble();
            case 9: {
                byte[] data = new byte[varInt(b)];
                b.get(data);
                if (key == null) return data;
                try {
                    return stream(ByteBuffer.wrap(data), key);
                } catch (RuntimeException e) {
                    return null; // an unreadable stream reads as absent
                }
            }
            case 10: return b.get() != 0;
            case 11: return uuid(b);
            default: throw new IllegalArgumentException("unknown value type " + type);
        }
    }

    private static Object stream(ByteBuffer b, int key) {
        if (key == ABILITY) {
            version(b);
            List<AbilityStreamObject.Ability> abilities = new ArrayList<>();
            for (int n = varInt(b); n > 0; n--) {
                String id = string(b), castMode = string(b);
                List<AbilityStreamObject.Modifier> modifiers = new ArrayList<>();
                for (int m = varInt(b); m > 0; m--) modifiers.add(new AbilityStreamObject.Modifier(string(b), b.getDouble()));
                abilities.add(new AbilityStreamObject.Ability(id, castMode, modifiers));
            }
            return new AbilityStreamObject(abilities);
        }
        if (key == GEM_SOCKETS) {
            version(b);
            List<String> empty = strings(b);
            List<GemSocketStreamObject.GemstoneEntry> gems = new ArrayList<>();
            for (int n = varInt(b); n > 0; n--) {
                gems.add(new GemSocketStreamObject.GemstoneEntry(string(b), uuid(b), optString(b), optString(b), optString(b)));
                string(b); // the gem's socket kind, e.g. "Runecarving"
            }
            return new GemSocketStreamObject(empty, gems);
        }
        string(b); // stat name
        boolean hasOg = b.get() != 0;
        List<HistoryStreamObject.HistoryEntry> og = hasOg ? entries(b) : List.of();
        List<HistoryStreamObject.GemStory> gems = new ArrayList<>();
        if (b.get() != 0) for (int n = varInt(b); n > 0; n--) gems.add(new HistoryStreamObject.GemStory(uuid(b), entries(b)));
        b.get(); // unknown flag
        List<HistoryStreamObject.ModStory> mods = new ArrayList<>();
        if (b.get() != 0) for (int n = varInt(b); n > 0; n--) mods.add(new HistoryStreamObject.ModStory(uuid(b), entries(b)));
        return new HistoryStreamObject(og, hasOg, gems, mods);
    }

    private static List<HistoryStreamObject.HistoryEntry> entries(ByteBuffer b) {
        List<HistoryStreamObject.HistoryEntry> out = new ArrayList<>();
        for (int n = varInt(b); n > 0; n--) out.add(new HistoryStreamObject.HistoryEntry(string(b), value(b, null)));
        return out;
    }

    private static void version(ByteBuffer b) {
        int v = b.get();
        if (v > 1) throw new IllegalArgumentException("unsupported stream version " + v);
    }

    private static int varInt(ByteBuffer b) {
        int value = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift > 28) throw new IllegalArgumentException("VarInt too long");
            byte x = b.get();
            value |= (x & 0x7F) << shift;
            if ((x & 0x80) == 0) return value;
        }
    }

    private static String string(ByteBuffer b) {
        byte[] s = new byte[varInt(b)];
        b.get(s);
        return new String(s, StandardCharsets.UTF_8);
    }

    private static String optString(ByteBuffer b) {
        return b.get() != 0 ? string(b) : null;
    }

    private static List<String> strings(ByteBuffer b) {
        List<String> out = new ArrayList<>();
        for (int n = varInt(b); n > 0; n--) out.add(string(b));
        return out;
    }

    private static UUID uuid(ByteBuffer b) {
        return new UUID(b.getLong(), b.getLong());
    }
}
