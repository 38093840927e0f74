// Stand-in for Minecraft 1.21.3's net.minecraft.client.font.TextRenderer (intermediary class_327):
// a fixed-width font, 6 pixels a character, 9 high; section-sign codes take no width.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_327 {
    public final int field_2000 = 9;

    public int method_1727(String s) {
        int w = 0;
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == '\u00a7') i++;
            else w += 6;
        }
        return w;
    }

    public int method_27525(class_5348 t) { return method_1727(t.getString()); }

    /** Word-wraps to the width; line breaks are kept. */
    public List<class_5481> method_1728(class_5348 t, int width) {
        List<class_5481> out = new ArrayList<>();
        for (String para : t.getString().split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : para.split(" ", -1)) {
                String next = line.length() == 0 ? word : line + " " + word;
                if (line.length() > 0 && method_1727(next) > width) {
                    String done = line.toString();
                    out.add(() -> done);
                    line = new StringBuilder(word);
                } else {
                    line = new StringBuilder(next);
                }
            }
            String done = line.toString();
            out.add(() -> done);
        }
        return out;
    }
}
