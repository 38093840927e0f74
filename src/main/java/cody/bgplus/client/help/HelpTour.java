package cody.bgplus.client.help;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/** A guided tour: its steps in order, shown by {@link TourOverlay}; onFinish (may be null) runs after the last. */
@Environment(EnvType.CLIENT)
public final class HelpTour {

    public final String id;
    public final String title;
    public final List<HelpStep> steps;
    public final Runnable onFinish;

    public HelpTour(String id, String title, List<HelpStep> steps) { this(id, title, steps, null); }

    public HelpTour(String id, String title, List<HelpStep> steps, Runnable onFinish) {
        this.id = id;
        this.title = title;
        this.steps = steps;
        this.onFinish = onFinish;
    }
}
