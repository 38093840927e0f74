package cody.bgplus.client.tutorial;

import cody.bgplus.client.ServerGuard;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_408;
import net.minecraft.class_4184;
import net.minecraft.class_5481;
import net.minecraft.class_7833;

import org.joml.Matrix4f;
import org.joml.Vector4f;

/**
 * HUD renderer for the interactive tutorial guide:
 * <ul>
 *   <li>an on-screen <b>waypoint marker</b> projecting the active step's 3D
 *       target onto the screen (arrow + name + live distance). When the target
 *       is in another dimension, a "head to" hint line is shown instead;</li>
 *   <li>a <b>dialogue panel</b> (bottom of screen) with the active step's tip
 *       and dialogue.</li>
 * </ul>
 * HUD + world-projection only. Drawn when no screen is open, and on top of
 * the chat screen.
 */
@Environment(EnvType.CLIENT)
public final class TutorialOverlay {

  // Projected waypoint, written in the world-render pass, read in the HUD pass.
  private volatile boolean wpOnScreen = false;
  /**
   * These are pixels at the size used in projectWaypoint. drawWaypoint divides them by the GUI
   * scale.
   */
  private volatile float wpSX, wpSY;
  private volatile int wpDist;
  private volatile boolean wpInDim = false;
  private volatile String wpName = "";
  /** Dimension the player still needs to travel to, or null if already there. */
  private volatile String wpOtherDim = null;

  public void register() {
    // 3D → screen projection must capture the per-frame world matrices.
    WorldRenderEvents.END.register(this::projectWaypoint);
    // HUD only when no screen is open.
    HudRenderCallback.EVENT.register((g, delta) -> {
      if (class_310.method_1551().field_1755 == null) drawHud(g);
    });
    // Also draw on top of the chat screen, since the HUD pass above skips
    // whenever a screen is open.
    ScreenEvents.AFTER_INIT.register((client, screen, w, h) -> {
      if (screen instanceof class_408) {
        // This is registered on each chat screen instance as it initialises, so every open chat
        // gets the overlay.
        ScreenEvents.afterRender(screen).register((scr, g, mx, my, td) -> drawHud(g));
      }
    });
  }

  /**
   * Shared HUD pass (waypoint + dialogue). Drawn from HudRenderCallback when no
   * screen is open, and from ScreenEvents.afterRender on top of the chat screen.
   */
  private void drawHud(class_332 g) {
    // Both the engine and ServerGuard must allow drawing, on every path.
    if (!TutorialEngine.running() || !ServerGuard.isAllowed()) return;
    class_310 mc = class_310.method_1551();
    if (mc.field_1724 == null) return;
    TutorialStep step = TutorialEngine.activeStep();
    if (step == null) return;
    drawWaypoint(g, mc, step);
    drawDialogue(g, mc, step);
  }

  /** Pick the first step waypoint that applies in {@code dim}. */
  private static TutorialStep.Waypoint pickWaypoint(TutorialStep step, String dim) {
    for (TutorialStep.Waypoint w : step.allWaypoints()) {
      // A waypoint with no dimension applies everywhere. endsWith lets a namespaced value such as
      // "x:overworld" match the path "overworld".
      if (w.dim == null || w.dim.isBlank() || dim.equals(w.dim) || w.dim.endsWith(dim)) return w;
    }
    return null; // every waypoint is for another dimension
  }

  private void drawWaypoint(class_332 g, class_310 mc, TutorialStep step) {
    class_327 font = mc.field_1772;
    // A same-dimension target behind the camera leaves wpOnScreen false and wpOtherDim null, so
    // nothing is drawn.
    if (wpInDim && wpOnScreen) {
      double gui = mc.method_22683().method_4495();
      // With a GUI scale of 2, a projected x of 800 becomes 400.
      int sx = (int) (wpSX / gui), sy = (int) (wpSY / gui);
      String label = "§6▼ " + wpName + " §7• " + wpDist + "m";
      // Formatting codes are stripped before measuring, and half the width centres the label on
      // the marker.
      int tw = font.method_1727(label.replaceAll("§.", "")) / 2;
      int by = sy - 6 - font.field_2000; // label sits just above the marker
      // An 8x8 black square under a 6x6 orange one leaves a 1px outline.
      g.method_25294(sx - 4, sy - 4, sx + 4, sy + 4, 0xFF000000);
      g.method_25294(sx - 3, sy - 3, sx + 3, sy + 3, 0xFFFFAA00);
      g.method_25294(sx - tw - 2, by - 1, sx + tw + 2, by + font.field_2000, 0xAA000000);
      g.method_51433(font, label, sx - tw, by, 0xFFFFFFFF, true);
    } else if (wpOtherDim != null) {
      String hint = "§6Guide §8» §7Head to §f" + dimLabel(wpOtherDim) + "§7 for: §f" + wpName;
      int w = mc.field_1772.method_1727(hint.replaceAll("§.", ""));
      int x = (g.method_51421() - w) / 2;
      g.method_25294(x - 4, 30, x + w + 4, 30 + mc.field_1772.field_2000 + 4, 0x99000000);
      g.method_51433(mc.field_1772, hint, x, 33, 0xFFFFFFFF, true);
    }
  }

  /** The dialogue panel - the step's tip and dialogue lines stacked in a box
   *  at the bottom of the screen. */
  private void drawDialogue(class_332 g, class_310 mc, TutorialStep step) {
    boolean hasDialogue = step.dialogue != null && !step.dialogue.isEmpty();
    boolean hasTip = step.tip != null && !step.tip.isBlank();
    if (!hasDialogue && !hasTip) return;
    class_327 font = mc.field_1772;
    int sw = g.method_51421();
    // The box is at most 440 wide and keeps a 20px margin per side: a 320-wide screen gives boxW
    // 280, bx 20.
    int boxW = Math.min(440, sw - 40);
    int bx = (sw - boxW) / 2;
    // Wrap every line up front so the box height fits all of it.
    List<class_5481> lines = new ArrayList<>();
    // The wrap width leaves 8px of padding on each side, matching the bx + 8 text offset.
    if (hasTip) lines.addAll(font.method_1728(class_2561.method_43470("§e➤ " + step.tip), boxW - 16));
    if (hasDialogue) for (String line : step.dialogue) lines.addAll(font.method_1728(class_2561.method_43470("§f" + line), boxW - 16));
    int lineH = font.field_2000 + 2;
    // With 3 lines, font height 9 and a speaker: 8 + 11*3 + 11 = 52.
    int boxH = 8 + lineH * lines.size() + (step.speaker != null ? font.field_2000 + 2 : 0);
    // The box bottom sits 40px above the screen's bottom edge.
    int by = g.method_51443() - boxH - 40;
    g.method_25294(bx, by, bx + boxW, by + boxH, 0xDD0C0C12);
    g.method_25294(bx, by, bx + boxW, by + 1, 0xFFFFAA00);
    g.method_25294(bx, by + boxH - 1, bx + boxW, by + boxH, 0xFF302810);
    int y = by + 5;
    if (step.speaker != null && !step.speaker.isBlank()) {
      g.method_51433(font, "§6" + step.speaker, bx + 8, y, 0xFFFFAA00, true);
      y += font.field_2000 + 2;
    }
    for (class_5481 line : lines) {
      g.method_51430(font, line, bx + 8, y, 0xFFFFFFFF, true);
      y += lineH;
    }
  }

  /** Public label for a dimension id. */
  private static String dimLabel(String dim) {
    return switch (dim) {
      case "tutorial" -> "the tutorial area";
      case "overworld" -> "Yggdrasil";
      case "resource" -> "Myrkheim";
      case "midgard" -> "Midgard (Origin City)";
      // Unlisted ids are shown as they are.
      default -> dim;
    };
  }

  /** Project the step waypoint into screen space (runs during world render). */
  private void projectWaypoint(WorldRenderContext ctx) {
    // Reset every frame so an early return never leaves last frame's marker or hint drawn.
    wpOnScreen = false;
    wpInDim = false;
    wpOtherDim = null;
    if (!TutorialEngine.running()) return;
    TutorialStep step = TutorialEngine.activeStep();
    if (step == null) return;
    class_310 mc = class_310.method_1551();
    if (mc.field_1687 == null || mc.field_1724 == null) return;

    // This is the dimension id without its namespace, compared in pickWaypoint.
    String dim = mc.field_1687.method_27983().method_29177().method_12832();
    TutorialStep.Waypoint wp = pickWaypoint(step, dim);
    double tx, ty, tz;
    if (TutorialEngine.isPreview() && !step.allWaypoints().isEmpty()) {
      // PREVIEW (/bgplus tutorial step N): anchor the marker 12 blocks ahead of
      // the player so it can be checked in place, in any dimension.
      TutorialStep.Waypoint demo = wp != null ? wp : step.allWaypoints().get(0);
      // At rotation 0 the marker lands at z+12; at 90 it lands at x-12.
      double rad = Math.toRadians(mc.field_1724.method_36454());
      tx = mc.field_1724.method_23317() - Math.sin(rad) * 12.0;
      tz = mc.field_1724.method_23321() + Math.cos(rad) * 12.0;
      ty = mc.field_1724.method_23318() + 1.0;
      wpName = demo.name;
      // The preview marker moves with the player, so its distance is always 12.
      wpDist = 12;
    } else if (wp != null) {
      // The real run: a waypoint that applies in the current dimension.
      tx = wp.x + 0.5;
      ty = wp.y + 1.5;
      tz = wp.z + 0.5;
      wpName = wp.name;
      // Horizontal distance only: dx 3, dz 4 gives 5, whatever the height.
      wpDist = (int) Math.hypot(tx - mc.field_1724.method_23317(), tz - mc.field_1724.method_23321());
    } else {
      // No same-dimension waypoint. Show a dim-tagged one as an on-screen
      // "go to <dim>" line instead of a marker at its coords.
      for (TutorialStep.Waypoint w : step.allWaypoints()) {
        if (w.dim != null && !w.dim.isBlank()) {
          wpOtherDim = w.dim;
          wpName = w.name;
          break;
        }
      }
      return;
    }
    wpInDim = true;

    class_4184 cam = ctx.camera();
    class_243 camPos = cam.method_19326();
    // Rotation only; the camera position is subtracted in the vector below instead.
    Matrix4f view = new Matrix4f()
        .rotate(class_7833.field_40714.rotationDegrees(cam.method_19329()))
        .rotate(class_7833.field_40716.rotationDegrees(cam.method_19330() + 180.0F));
    Matrix4f mvp = new Matrix4f(ctx.projectionMatrix()).mul(view);
    // Offsets relative to the camera keep float precision at large world coordinates.
    Vector4f v = new Vector4f((float) (tx - camPos.field_1352), (float) (ty - camPos.field_1351), (float) (tz - camPos.field_1350), 1.0F);
    mvp.transform(v);
    if (v.w <= 0) return; // behind the camera
    // NDC -1..1 maps to 0..width, so NDC 0 lands at the centre.
    wpSX = (v.x / v.w * 0.5F + 0.5F) * mc.method_22683().method_4489();
    // Y is flipped because NDC y points up while screen y points down.
    wpSY = (1.0F - (v.y / v.w * 0.5F + 0.5F)) * mc.method_22683().method_4506();
    wpOnScreen = true;
  }
}
