package cody.bgplus.client.tutorial;

import cody.bgplus.BlockgamePlus;
import cody.bgplus.client.config.ModConfig;

import java.util.Locale;

import me.shedaniel.autoconfig.AutoConfig;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_310;

/**
 * Runtime brain of the directed tutorial guide. Watches system chat for the
 * tutorial quest starting ({@code started quest: Blockgame Tutorial} and
 * each {@code New Objective: <…>}) and maps the objective text to a step in the
 * tutorial script, which drives the on-screen dialogue + waypoint overlay.
 */
@Environment(EnvType.CLIENT)
public final class TutorialEngine {
  private TutorialEngine() {}

  /**
   * Loaded on first use by ensureLoaded(); reload() swaps it out. Every step lookup reads this one
   * instance.
   */
  private static TutorialScript.Script script;
  /**
   * Active step. volatile: written from the chat handler (activateForObjective)
   * but read on the render thread by TutorialOverlay.
   */
  private static volatile TutorialStep activeStep;
  /**
   * -1 means no step is focused. It is set together with activeStep.
   */
  private static volatile int activeIndex = -1;
  private static volatile boolean running;
  /**
   * True when a single step is being previewed on demand, rather than guiding
   * a real tutorial run.
   */
  private static volatile boolean preview;
  public static boolean running() { return running; }
  public static boolean isPreview() { return preview; }
  public static TutorialStep activeStep() { return activeStep; }

  private static void ensureLoaded() {
    // Lazy load, so stepCount(), start() and previewStep() all work before any chat line arrives.
    if (script == null) script = TutorialScript.load();
  }

  /** Number of steps in the current script (0 if it has none). */
  public static int stepCount() {
    ensureLoaded();
    return script.steps == null ? 0 : script.steps.size();
  }

  /**
   * Begin (or re-begin) the guide - focusing on the first step so it's visible,
   * then tracking live tutorial chat from there.
   */
  public static void start() {
    ensureLoaded();
    running = true;
    BlockgamePlus.LOGGER.info("[Blockgame+] Tutorial engine started ({} steps)", stepCount());
    // The first step is focused only when the script has steps.
    if (script.steps != null && !script.steps.isEmpty()) {
      activeStep = script.steps.get(0);
      activeIndex = 0;
    }
    // Clearing preview makes the overlay use the step's real coordinates instead of the marker
    // anchored in front of the player.
    preview = false;
    class_310 mc = class_310.method_1551();
    if (mc.field_1724 != null) {
      mc.field_1724.method_7353(class_2561.method_43470(
          "§6[Blockgame+] §7Tutorial guide on. §8(/bgplus tutorial stop to hide)"), false);
    }
  }

  /**
   * Replay ONE step on demand (/bgplus tutorial step N).
   * Forces the engine running and focuses the given step so the dialogue +
   * waypoint render even when the engine isn't bound to a live quest.
   * Indices are the script's step order.
   */
  public static void previewStep(int index) {
    ensureLoaded();
    // This rejects out-of-range indices and missing steps. With 3 steps, index 5 reports "have
    // 0..2"; with no steps the range reads "0..-1".
    if (script.steps == null || index < 0 || index >= script.steps.size()) {
      class_310 mc = class_310.method_1551();
      if (mc.field_1724 != null) {
        mc.field_1724.method_7353(class_2561.method_43470(
            "§c[Blockgame+] No tutorial step " + index + " (have 0.." + (stepCount() - 1) + ")"), false);
      }
      return;
    }
    // Forcing running lets the overlay draw without a live quest, and preview makes it anchor the
    // marker in front of the player.
    running = true;
    preview = true;
    activeStep = script.steps.get(index);
    activeIndex = index;
    class_310 mc = class_310.method_1551();
    if (mc.field_1724 != null) {
      mc.field_1724.method_7353(class_2561.method_43470(
          "§6[Blockgame+] §7Previewing step " + index + ": §f" + activeStep.objectiveKey), false);
    }
  }

  /** Stops guidance + hides the overlay (re-enable later via start()). */
  public static void stop(boolean announce) {
    running = false;
    activeStep = null;
    // preview is left as is here; start() and a matched objective both clear it.
    activeIndex = -1;
    if (announce) {
      class_310 mc = class_310.method_1551();
      if (mc.field_1724 != null) {
        mc.field_1724.method_7353(class_2561.method_43470("§7[Blockgame+] Tutorial guidance off."), false);
      }
    }
  }

  /**
   * Feed every plain-text system chat line here. Auto-starts on the tutorial's
   * first quest beat when the tutorial is enabled and not yet completed.
   * Steps advance on the server's {@code New Objective: <…>} lines and end on
   * the final {@code Quest complete}.
   */
  public static void onSystemChat(String text) {
    if (text == null) return;
    String t = text.trim();
    String lower = t.toLowerCase(Locale.ROOT);
    // While stopped, only the auto-start beats get past. Everything else is dropped.
    if (!running) {
      ModConfig cfg = ModConfig.get();
      // The tutorial's quest start + first objective are the auto-start beats.
      if (cfg.tutorialEnabled && !cfg.tutorialCompleted
          && (lower.contains("started quest: blockgame tutorial")
              || lower.contains("new objective: loot the [starter gear]"))) {
        // After start() the same line falls through. An opening "New Objective" line therefore
        // also selects its step.
        start();
      } else return;
    }
    // Final beat - congratulate, then go quiet.
    if (t.contains("Quest complete!") && t.contains("Blockgame Tutorial")) {
      congratulate();
      // announce is false so "guidance off" is not printed after the congratulation.
      stop(false);
      // Finished for good - never auto-run again.
      ModConfig cfg = ModConfig.get();
      // Writes the config only on the first completion, not on every repeat of the line.
      if (!cfg.tutorialCompleted) {
        cfg.tutorialCompleted = true;
        AutoConfig.getConfigHolder(ModConfig.class).save();
      }
      return;
    }
    // The offset found in lower is reused in t, so this relies on lowercasing keeping character
    // positions.
    int idx = lower.indexOf("new objective:");
    if (idx < 0) return;
    // "New Objective: Loot the [Starter Gear]" becomes "Loot the [Starter Gear]".
    activateForObjective(t.substring(idx + "new objective:".length()).trim());
  }

  /** Map an objective string to the matching script step and announce it. */
  private static void activateForObjective(String objective) {
    if (script == null || script.steps == null) return;
    String lower = objective.toLowerCase(Locale.ROOT);
    // The first step whose key is contained in the objective wins. Script order decides between
    // overlapping keys.
    for (int i = 0; i < script.steps.size(); i++) {
      TutorialStep s = script.steps.get(i);
      if (s.objectiveKey != null && lower.contains(s.objectiveKey.toLowerCase(Locale.ROOT))) {
        activeStep = s;
        activeIndex = i;
        // A real objective ends any preview.
        preview = false;
        TutorialRecorder.noteTutorial(objective, s.objectiveKey);
        announceStep(s);
        return;
      }
    }
    // An unmatched objective is still recorded, with a null key, and the active step stays
    // unchanged.
    TutorialRecorder.noteTutorial(objective, null);
  }

  /**
   * Intentionally does nothing: the step's dialogue is shown only in the HUD
   * box, not in chat.
   */
  private static void announceStep(TutorialStep s) {}

  private static void congratulate() {
    class_310 mc = class_310.method_1551();
    // Without a player, neither the title nor the chat line is shown.
    if (mc.field_1724 == null) return;
    if (mc.field_1705 != null) {
      mc.field_1705.method_34004(class_2561.method_43470("§6Tutorial Complete!"));
      mc.field_1705.method_34002(class_2561.method_43470("§eWelcome to Blockgame - go make your mark."));
      mc.field_1705.method_34001(10, 70, 20);
    }
    mc.field_1724.method_7353(class_2561.method_43470(
        "§6Guide §8» §aNicely done! Open the §6/bgplus guide§a any time to go deeper, "
            + "and check the live map and leaderboards at §fmapsite.example§a."), false);
  }

  public static void reload() {
    // The active step keeps its object from the old script until the next start() or matched
    // objective.
    script = TutorialScript.load();
  }
}
