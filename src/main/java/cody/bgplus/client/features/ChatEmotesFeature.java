package cody.bgplus.client.features;

import cody.bgplus.client.ServerGuard;
import cody.bgplus.client.config.ModConfig;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.message.v1.ClientSendMessageEvents;

/**
 * Text emotes - type a short {@code :tag:} code and it is swapped for a Unicode
 * kaomoji/glyph when the message is sent (e.g. {@code :shrug:} -> shrug kaomoji,
 * {@code :tableflip:} -> the table-flip). Registered via Fabric's
 * {@code ClientSendMessageEvents.MODIFY_CHAT} hook, which rewrites outgoing chat
 * before it's sent; it is skipped when turned off in config.
 *
 * The map is a small built-in set. Unknown {@code :tags:} are left untouched.
 */
@Environment(EnvType.CLIENT)
public class ChatEmotesFeature {

    /** tag (lowercase, no colons) -> replacement string. */
    private static final Map<String, String> EMOTES = new LinkedHashMap<>();

    static {
        // Keys must be lowercase because lookup lowercases the match, and they are joined into
        // TOKEN unescaped, so a tag may hold no regex metacharacters. TOKEN is declared after this
        // block, so all tags exist when it is built.
        EMOTES.put("shrug",      "\u00af\\_(\u30c4)_/\u00af");          // ¯\_(ツ)_/¯
        EMOTES.put("tableflip", "(\u256f\u00b0\u25a1\u00b0)\u256f\ufe35 \u253b\u2501\u253b");  // (╯°□°)╯︵ ┻━┻
        EMOTES.put("unflip",     "\u252c\u2500\u252c \u30ce( \u309c-\u309c\u30ce)");     // ┬─┬ ノ( ゜-゜ノ)
        EMOTES.put("lenny",      "( \u0361\u00b0 \u035c\u0296 \u0361\u00b0)");           // ( ͡° ͜ʖ ͡°)
        EMOTES.put("cat",        "(=^\uff65\u03c9\uff65^=)");            // (=^･ω･^=)
        EMOTES.put("bear",       "\u0295\u2022\u1d25\u2022\u0294");       // ʕ•ᴥ•ʔ
        EMOTES.put("happy",      "(\u25d5\u203f\u25d5)");                // (◕‿◕)
        EMOTES.put("sad",        "(\u2565\ufe4f\u2565)");                // (╥﹏╥)
        EMOTES.put("cool",       "(\u2310\u25a0_\u25a0)");               // (⌐■_■)
        EMOTES.put("flex",       "\u1566(\u00f2_\u00f3\u02c7)\u1564");   // ᕦ(ò_óˇ)ᕤ
        EMOTES.put("wave",       "(\u2022\u25e1\u2022)/");               // (•◡•)/
        EMOTES.put("angry",      "(\u256c\u0ca0\u76ca\u0ca0)");           // (╬ಠ益ಠ)
        EMOTES.put("heart",      "\u2764");                              // ❤
        EMOTES.put("star",       "\u2605");                              // ★
        EMOTES.put("skull",      "\u2620");                              // ☠
        EMOTES.put("note",       "\u266a");                              // ♪
    }

    /** An emote token is a known tag between two colons (so an unknown word or a clock time can't take a tag's colon). */
    private static final Pattern TOKEN = Pattern.compile(":(" + String.join("|", EMOTES.keySet()) + "):", Pattern.CASE_INSENSITIVE);

    /**
     * MODIFY_CHAT rewrites the outgoing text itself, so the server receives the expanded glyphs.
     */
    public void register() {
        ClientSendMessageEvents.MODIFY_CHAT.register(message -> {
            // Only on allowed servers.
            if (!ServerGuard.isAllowed()) return message;
            if (!ModConfig.get().chatEmotesEnabled) return message;
            return expand(message);
        });
    }

    /** Replace every known {@code :tag:} in the message; unknown tags pass through. */
    public static String expand(String message) {
        // Fast path: null or colon-free text is returned as the same instance.
        if (message == null || message.indexOf(':') < 0) return message;
        Matcher m = TOKEN.matcher(message);
        StringBuilder sb = new StringBuilder();
        // Matches never overlap, so a colon used by one tag cannot also open the next. Example:
        // ":heart:star:" becomes the heart glyph followed by "star:".
        while (m.find()) {
            // TOKEN ignores case, so ":SHRUG:" matches and is lowercased to find its key; a failed
            // lookup keeps the original token text.
            String rep = EMOTES.get(m.group(1).toLowerCase());
            // quoteReplacement is needed because the shrug text contains backslashes, which
            // appendReplacement would otherwise read as escapes.
            m.appendReplacement(sb, Matcher.quoteReplacement(rep != null ? rep : m.group(0)));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /** Names of all built-in emotes. */
    public static Set<String> names() {
        // Returns the map's live key view, in registration order.
        return EMOTES.keySet();
    }
}
