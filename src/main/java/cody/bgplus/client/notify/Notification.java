package cody.bgplus.client.notify;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * One news note as Gson reads it from the bundled files, the cache and the
 * server's {@code /notifications} feed. {@code id} is the merge key.
 */
@Environment(EnvType.CLIENT)
public class Notification {
    public String id;
    /** Mod version the note is about, e.g. "1.17.2". */
    public String version;
    public String date;
    public String type;
    public String title;
    /** Key of an image for {@code HelpMedia}, or null. */
    public String media;
    /** Paragraphs. */
    public List<String> body;
}
