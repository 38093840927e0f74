/*
 * Shows a small panel where the player picks suggestion or bug, types up to 1000 characters and
 * sends it with CommunityClient.submitFeedback. Whenever kind, sending or status changes,
 * rebuild() clears the widgets and recreates them from the kind, text and sending fields, which
 * carry state across rebuilds. send checks the community settings and the text, then marks
 * sending. When the callback reports back, it clears the flag on the client thread, sets the
 * status and rebuilds.
 */
package cody.bgplus.client.gui;

import cody.bgplus.client.community.CommunityClient;
import cody.bgplus.client.config.ModConfig;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_7529;

/** In-game suggestion / bug-report box. One free-text field plus a
 *  suggestion<->bug toggle; sends it through the community client. */
@Environment(EnvType.CLIENT)
public class FeedbackScreen extends class_437 {

    private final class_437 parent;
    private class_7529 box;
    /**
     * Sent as-is to submitFeedback; the toggle only switches between these two values.
     */
    private String kind = "suggestion";   // "suggestion" | "bug"
    /**
     * Mirrors the text box through its listener, so typed text survives each rebuild.
     */
    private String text = "";
    private String status = null;
    /**
     * Guards against double sends and switches the Send label to "Sending..." while a request is
     * out.
     */
    private boolean sending = false;

    private static final int ACCENT = 0xFF1D9E75;

    private int panelX, panelY;
    private static final int W = 280, H = 150;

    public FeedbackScreen(class_437 parent) {
        super(class_2561.method_43470("Send feedback"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        panelX = (this.field_22789 - W) / 2;
        panelY = (this.field_22790 - H) / 2;
        // Content column 10 px inside each panel edge, starting below the title.
        int x = panelX + 10, y = panelY + 24, w = W - 20;

        // Kind toggle
        method_37063(class_4185.method_46430(kindLabel(), b -> {
                    // Rebuild so the button label and the box placeholder show the new kind.
                    kind = kind.equals("suggestion") ? "bug" : "suggestion";
                    rebuild();
                }).method_46434(x, y, w, 18).method_46431());

        // Free-text box
        box = new class_7529(field_22793, x, y + 22, w, 66,
                class_2561.method_43470("Describe your " + kind + "..."),
                class_2561.method_43470("Feedback"));
        // Limits the text to 1000 characters.
        box.method_44402(1000);
        box.method_44400(text);
        box.method_44401(s -> text = s);
        method_37063(box);

        // Actions
        method_37063(class_4185.method_46430(
                class_2561.method_43470(sending ? "§7Sending..." : "§aSend"),
                b -> send())
                .method_46434(x, y + 92, w - 92, 18).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470("Cancel"),
                        b -> this.field_22787.method_1507(parent))
                .method_46434(x + w - 88, y + 92, 88, 18).method_46431());
    }

    /**
     * Clears the widgets and runs init again with the current fields.
     */
    private void rebuild() {
        method_37067();
        method_25426();
    }

    private class_2561 kindLabel() {
        return class_2561.method_43470(kind.equals("bug")
                ? "§cType: Bug report §7(click to switch)"
                : "§aType: Suggestion §7(click to switch)");
    }

    private void send() {
        if (sending) return;
        ModConfig c = ModConfig.get();
        // Needs both an endpoint and a token before sending.
        if (c.communityEndpointUrl.isBlank() || c.communityToken.isBlank()) {
            status = "§cConnect to the community first (Settings -> Community).";
            return;
        }
        String msg = text.trim();
        if (msg.isEmpty()) { status = "§eType something first."; return; }
        // Rebuilding here makes the Send button show "Sending..." at once.
        sending = true; status = "§7Sending...";
        rebuild();
        // Reports the mod's version, or "?" when no container named "bgplus" is found.
        String version = FabricLoader.getInstance()
                .getModContainer("bgplus")
                .map(m -> m.getMetadata().getVersion().getFriendlyString())
                .orElse("?");
        CommunityClient.submitFeedback(
                c.communityEndpointUrl, c.communityToken, c.communityUsername,
                kind, msg, version, ok -> {
                    if (field_22787 == null) return;
                    field_22787.execute(() -> {
                        sending = false;
                        // Only a successful send clears the text; on failure it stays in the box
                        // for a retry.
                        if (ok) { status = "§aThanks! Your " + kind + " was sent."; text = ""; }
                        else    { status = "§cCouldn't send - try again later."; }
                        rebuild();
                    });
                });
    }

    @Override
    public void method_25394(class_332 g, int mx, int my, float delta) {
        this.method_25420(g, mx, my, delta);
        g.method_25294(panelX, panelY, panelX + W, panelY + H, 0xF0121214);
        g.method_25294(panelX, panelY, panelX + W, panelY + 2, ACCENT);
        g.method_51433(this.field_22793, "§fSend feedback", panelX + 10, panelY + 8, 0xFFFFFF, false);
        String hint = "§8Goes to the Blockgame+ team";
        // Width is measured with § codes stripped, so the hint ends 10 px from the right edge.
        int hw = this.field_22793.method_1727(hint.replaceAll("§.", ""));
        g.method_51433(this.field_22793, hint, panelX + W - 10 - hw, panelY + 8, 0xFFFFFF, false);

        // Widgets are drawn after the panel fill so they appear on top of it.
        super.method_25394(g, mx, my, delta);

        if (status != null) {
            g.method_51433(this.field_22793, status,
                    panelX + 10, panelY + H - 12, 0xFFFFFF, false);
        }
    }

    @Override public boolean method_25421() { return false; }
}
