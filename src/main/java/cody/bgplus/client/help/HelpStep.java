package cody.bgplus.client.help;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * One step of a {@link HelpTour}: its text, optionally the HUD widget it points at
 * ({@link #anchor}), the widget it previews live ({@link #demo}) and a one-click
 * action button ({@link #apply}).
 */
@Environment(EnvType.CLIENT)
public final class HelpStep {

    public final String body;
    public String anchor;
    public String demo;
    public String applyLabel;
    public Runnable applyAction;

    private HelpStep(String body) { this.body = body; }

    public static HelpStep of(String body) { return new HelpStep(body); }

    public HelpStep anchor(String widget) { this.anchor = widget; return this; }

    public HelpStep demo(String widget) { this.demo = widget; return this; }

    public HelpStep apply(String label, Runnable action) {
        this.applyLabel = label;
        this.applyAction = action;
        return this;
    }
}
