/*
 * Shows a scrollable panel of pending and approved community players and lets an admin approve,
 * deny, promote, demote or revoke them through CommunityClient. fetchPlayers sends two requests at
 * once. Only after both callbacks arrive does it swap in the new lists on the client thread and
 * rebuild the widgets. The loading, fetched and stale flags allow one fetch at a time and queue
 * one more if an action lands meanwhile. computeRows lays out rows from the two lists and the
 * scroll offset; widget building and rendering both use it, so buttons and drawn rows line up.
 */
package cody.bgplus.client.gui;

import cody.bgplus.client.community.CommunityClient;
import cody.bgplus.client.config.ModConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/**
 * Admin screen for managing who's allowed to use the community.
 * Shows the approved roster, lets the admin approve or deny pending
 * users, promote approved users to admin, demote admins back to
 * player, or revoke existing approvals.
 */
@Environment(EnvType.CLIENT)
public class AdminPlayersScreen extends class_437 {

    /**
     * Screen reopened by the Back button.
     */
    private final class_437 parent;
    /** Players awaiting a decision. */
    private List<CommunityClient.PlayerInfo> pendingPlayers = new ArrayList<>();
    /** Approved players. */
    private List<CommunityClient.PlayerInfo> approvedPlayers = new ArrayList<>();
    /**
     * True from the start of a fetch until both results are applied; while set, no row buttons are
     * built and "Loading..." is drawn instead of the list.
     */
    private boolean loading = false;
    /** The initial fetch has been started (an empty result must not start another). */
    private boolean fetched = false;
    /** An action changed the roster while a fetch was in flight: fetch again when it lands. */
    private boolean stale = false;
    /**
     * Set by the action callbacks and drawn on the bottom edge; Refresh clears it.
     */
    private String statusMsg = null;

    /**
     * Text of the pre-approve box, kept here so each rebuild restores it; cleared only after a
     * successful approve.
     */
    private String pendingNewUsername = "";

    // ── Layout ────────────────────────────────────────────────────────────────
    private static final int PANEL_W = 380;
    private static final int PANEL_H = 290;
    /**
     * computeRows steps rows by ROW_H + 1 = 15 px, while LIST_ROW is the height of each button and
     * row background.
     */
    private static final int ROW_H   = 14;
    private static final int LIST_ROW = 13;  // visible row body height
    private static final int PAD     = 6;
    private static final int SEC_H   = 12;   // section header band

    /**
     * Recomputed from the screen size on every init, so a resize recenters the panel.
     */
    private int panelX, panelY;

    // Roster body scrolls; controls stay pinned
    private int scrollOffset = 0;
    /**
     * Both recomputed by computeRows; lastContentH feeds the scrollbar thumb size.
     */
    private int maxScroll    = 0;
    private int lastContentH = 0;

    /**
     * The scroll band runs from panelY + 16 to panelY + 238, so it is 222 px tall.
     */
    private int listTop()    { return panelY + 16; }
    private int listBottom() { return panelY + PANEL_H - 52; }
    /**
     * Needs the whole row body inside the band; a partly visible row is still drawn (clipped) but
     * gets no buttons.
     */
    private boolean inBand(int rowY) { return rowY >= listTop() && rowY + LIST_ROW <= listBottom(); }

    /** One row (pending or approved) in the scrollable body. */
    @Environment(EnvType.CLIENT)
    private record RowInfo(CommunityClient.PlayerInfo player, boolean isPending, int rowY) {}

    /** Every listed player, in display order with absolute row Y. Used both
     *  for widget creation each rebuild and for rendering. */
    private List<RowInfo> computeRows() {
        // ── Content height: section header spacer + 15px rows (+ 4 gap after pending) ──
        int contentH = 0;
        // Example: 2 pending and 3 approved give (12 + 2 + 30 + 4) + (12 + 2 + 45) = 107, which
        // fits in the 222 px band, so maxScroll is 0.
        if (!pendingPlayers.isEmpty()) contentH += SEC_H + 2 + pendingPlayers.size() * (ROW_H + 1) + 4;
        if (!approvedPlayers.isEmpty()) contentH += SEC_H + 2 + approvedPlayers.size() * (ROW_H + 1);
        lastContentH = contentH;
        int bandH = listBottom() - listTop();
        maxScroll = Math.max(0, contentH - bandH);
        // Clamping here pulls the offset back when a refetch shrinks the list below the old scroll
        // position.
        scrollOffset = Math.max(0, Math.min(maxScroll, scrollOffset));

        List<RowInfo> out = new ArrayList<>();
        // Starting above listTop by the scroll offset gives scrolled-off rows a Y outside the
        // band, which inBand and the clip then exclude.
        int y = listTop() - scrollOffset;
        if (!pendingPlayers.isEmpty()) {
            // Reserves the header band; render draws the section header at rowY - SEC_H - 2 of the
            // first row.
            y += SEC_H + 2;
            for (var pp : pendingPlayers) { out.add(new RowInfo(pp, true, y)); y += ROW_H + 1; }
            y += 4;
        }
        if (!approvedPlayers.isEmpty()) {
            y += SEC_H + 2;
            for (var pp : approvedPlayers) { out.add(new RowInfo(pp, false, y)); y += ROW_H + 1; }
        }
        return out;
    }

    private static final int ACCENT = 0xFF1D9E75;
    private static final int PANEL_BG = 0xF0121214;
    private static final int BORDER   = 0xFF34343A;
    private static final int HEADER_BG= 0xFF1A1A1E;

    public AdminPlayersScreen(class_437 parent) {
        super(class_2561.method_43470("Community Player Management"));
        this.parent = parent;
    }

    /**
     * Runs on open and again after every clear, so all row buttons are recreated from the current
     * lists and scroll offset each time.
     */
    @Override
    protected void method_25426() {
        panelX = (this.field_22789  - PANEL_W) / 2;
        panelY = (this.field_22790 - PANEL_H) / 2;

        // Per-row action buttons for the roster + pending list. Scrolled-off
        // rows aren't added as children at all (can't be clicked).
        if (!loading) {
            ModConfig config = ModConfig.get();
            for (RowInfo r : computeRows()) {
                // Rows outside the band get no button at all, so hidden rows cannot be clicked.
                if (!inBand(r.rowY())) continue;
                // Pending rows get Approve and Deny; each lambda captures its own username copy.
                if (r.isPending()) {
                    String target = r.player().username();
                    method_37063(class_4185.method_46430(class_2561.method_43470("§aApprove"), b -> approvePlayer(target))
                            .method_46434(panelX + PANEL_W - PAD - 120, r.rowY(), 60, LIST_ROW).method_46431());
                    method_37063(class_4185.method_46430(class_2561.method_43470("§cDeny"), b -> denyPlayer(target))
                            .method_46434(panelX + PANEL_W - PAD - 56, r.rowY(), 54, LIST_ROW).method_46431());
                } else {
                    // The admin's own row gets no buttons, so they cannot promote, demote or
                    // revoke themselves from here.
                    boolean isSelf = r.player().username().equals(config.communityUsername);
                    // Only the exact role "admin" counts; any other role gets Promote and Revoke.
                    boolean isAdmin = "admin".equals(r.player().role());
                    if (!isSelf) {
                        String target = r.player().username();
                        if (!isAdmin) {
                            method_37063(class_4185.method_46430(class_2561.method_43470("§6Promote"), b -> promotePlayer(target))
                                    .method_46434(panelX + PANEL_W - PAD - 126, r.rowY(), 62, LIST_ROW).method_46431());
                            method_37063(class_4185.method_46430(class_2561.method_43470("§cRevoke"), b -> revokePlayer(target))
                                    .method_46434(panelX + PANEL_W - PAD - 60, r.rowY(), 58, LIST_ROW).method_46431());
                        } else {
                            method_37063(class_4185.method_46430(class_2561.method_43470("§7Demote"), b -> demotePlayer(target))
                                    .method_46434(panelX + PANEL_W - PAD - 60, r.rowY(), 58, LIST_ROW).method_46431());
                        }
                    }
                }
            }
        }

        // Pre-approve box (above the bottom buttons). The Approve button submits it.
        int approveRowY = panelY + PANEL_H - 48;
        var nameBox = new class_342(this.field_22793, panelX + PAD, approveRowY, 196, 14,
                class_2561.method_43470("Minecraft username"));
        // Caps typed input at 64 characters.
        nameBox.method_1880(64);
        nameBox.method_47404(class_2561.method_43470("Enter username to approve..."));
        nameBox.method_1852(pendingNewUsername);
        // Copies every edit into pendingNewUsername, so typed text survives the rebuild after an
        // action or a scroll.
        nameBox.method_1863(v -> pendingNewUsername = v);
        method_37063(nameBox);

        // Trims before submitting; approvePlayer ignores the click if the result is blank.
        method_37063(class_4185.method_46430(class_2561.method_43470("Approve"), b -> approvePlayer(pendingNewUsername.trim()))
                .method_46434(panelX + PAD + 200, approveRowY, 60, 14).method_46431());

        // Refresh + Back on the bottom row.
        int btnRowY = panelY + PANEL_H - 28;
        // Empties the lists and status first; if a fetch is already running, fetchPlayers only
        // marks the data stale.
        method_37063(class_4185.method_46430(class_2561.method_43470("Refresh"), b -> {
            pendingPlayers.clear(); approvedPlayers.clear(); statusMsg = null; fetchPlayers();
        }).method_46434(panelX + PAD, btnRowY, 58, 16).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470("Back"), b -> this.field_22787.method_1507(parent))
                .method_46434(panelX + PANEL_W - PAD - 52, btnRowY, 52, 16).method_46431());

        // Initial fetch
        if (!fetched) {
            // Init runs on every rebuild, and an empty roster looks the same as an unfetched one,
            // so this flag stops each rebuild from starting another fetch.
            fetchPlayers();
        }
    }

    // ── Server interactions ──────────────────────────────────────────────────

    private void fetchPlayers() {
        // A second request while one is in flight only sets stale, so the running fetch refetches
        // when it lands.
        if (loading) { stale = true; return; }
        loading = true;
        fetched = true;
        ModConfig config = ModConfig.get();
        // Counts the two requests still outstanding; the one that brings it to 0 applies the
        // results.
        AtomicInteger remaining = new AtomicInteger(2);
        // Thread-safe lists so the two callbacks can add results from whatever thread they run on.
        CopyOnWriteArrayList<CommunityClient.PlayerInfo> newPending  = new CopyOnWriteArrayList<>();
        CopyOnWriteArrayList<CommunityClient.PlayerInfo> newApproved = new CopyOnWriteArrayList<>();

        // Two parallel fetches — both must come back before we swap state.
        Runnable onBothDone = () -> {
            // Example: pending returns first (2 → 1, nothing happens), then approved returns (1 →
            // 0) and the swap runs.
            if (remaining.decrementAndGet() == 0) {
                // No client means the screen has no way to apply results, so they are dropped.
                if (field_22787 == null) return;
                field_22787.execute(() -> {
                    loading = false;
                    // An action finished during this fetch, so these results may predate it; they
                    // are discarded and a fresh fetch starts.
                    if (stale) { stale = false; fetchPlayers(); return; }
                    pendingPlayers  = new ArrayList<>(newPending);
                    approvedPlayers = new ArrayList<>(newApproved);
                    // Clearing the widgets and re-running init rebuilds the row buttons to match
                    // the new lists.
                    method_37067();
                    method_25426();
                });
            }
        };

        CommunityClient.adminFetchPending(
                config.communityEndpointUrl, config.communityToken,
                result -> { newPending.addAll(result); onBothDone.run(); });
        // This request also sends the admin's username, unlike the pending fetch.
        CommunityClient.adminFetchPlayers(
                config.communityEndpointUrl, config.communityToken,
                config.communityUsername, result -> { newApproved.addAll(result); onBothDone.run(); });
    }

    private void approvePlayer(String target) {
        // Blank names come only from the pre-approve box; row buttons always pass a listed
        // username.
        if (target == null || target.isBlank()) return;
        ModConfig config = ModConfig.get();
        CommunityClient.adminApprove(
                config.communityEndpointUrl, config.communityToken, config.communityUsername, target,
                ok -> {
                    if (field_22787 == null) return;
                    field_22787.execute(() -> {
                        statusMsg = ok ? "§aApproved §f" + target : "§cFailed to approve §f" + target;
                        // On failure the typed name is kept so it can be retried.
                        pendingNewUsername = ok ? "" : pendingNewUsername;
                        // Approve and deny refetch whether or not the call succeeded; the empty
                        // lists show "Loading..." until the fetch lands.
                        pendingPlayers.clear(); approvedPlayers.clear();
                        fetchPlayers();
                    });
                });
    }

    private void denyPlayer(String target) {
        ModConfig config = ModConfig.get();
        CommunityClient.adminDeny(
                config.communityEndpointUrl, config.communityToken, config.communityUsername, target,
                ok -> {
                    if (field_22787 == null) return;
                    field_22787.execute(() -> {
                        statusMsg = ok ? "§7Denied §f" + target : "§cFailed to deny §f" + target;
                        pendingPlayers.clear(); approvedPlayers.clear();
                        fetchPlayers();
                    });
                });
    }

    private void promotePlayer(String target) {
        ModConfig config = ModConfig.get();
        CommunityClient.adminSetRole(
                config.communityEndpointUrl, config.communityToken, config.communityUsername, target, "admin",
                ok -> {
                    if (field_22787 == null) return;
                    field_22787.execute(() -> {
                        statusMsg = ok ? "§6Promoted §f" + target + " §6to admin" : "§cFailed to promote §f" + target;
                        // On failure the lists stay as they are and the widgets are rebuilt
                        // without a refetch.
                        if (ok) { pendingPlayers.clear(); approvedPlayers.clear(); fetchPlayers(); }
                        else { method_37067(); method_25426(); }
                    });
                });
    }

    private void demotePlayer(String target) {
        ModConfig config = ModConfig.get();
        CommunityClient.adminSetRole(
                config.communityEndpointUrl, config.communityToken, config.communityUsername, target, "player",
                ok -> {
                    if (field_22787 == null) return;
                    field_22787.execute(() -> {
                        statusMsg = ok ? "§7Demoted §f" + target + " §7to player" : "§cFailed to demote §f" + target;
                        // Same success and failure handling as promotePlayer, with role "player".
                        if (ok) { pendingPlayers.clear(); approvedPlayers.clear(); fetchPlayers(); }
                        else { method_37067(); method_25426(); }
                    });
                });
    }

    private void revokePlayer(String target) {
        ModConfig config = ModConfig.get();
        CommunityClient.adminRevoke(
                config.communityEndpointUrl, config.communityToken, config.communityUsername, target,
                ok -> {
                    if (field_22787 == null) return;
                    field_22787.execute(() -> {
                        statusMsg = ok ? "§cRevoked §f" + target : "§cFailed to revoke §f" + target;
                        // Same success and failure handling as promotePlayer.
                        if (ok) { pendingPlayers.clear(); approvedPlayers.clear(); fetchPlayers(); }
                        else { method_37067(); method_25426(); }
                    });
                });
    }

    // ── Render ───────────────────────────────────────────────────────────────

    @Override
    public void method_25394(class_332 g, int mx, int my, float delta) {
        this.method_25420(g, mx, my, delta);

        // Main panel
        g.method_25294(panelX, panelY, panelX + PANEL_W, panelY + PANEL_H, PANEL_BG);
        g.method_25294(panelX, panelY, panelX + PANEL_W, panelY + 1, BORDER);
        g.method_25294(panelX, panelY + PANEL_H - 1, panelX + PANEL_W, panelY + PANEL_H, BORDER);
        g.method_25294(panelX, panelY, panelX + 1, panelY + PANEL_H, BORDER);
        g.method_25294(panelX + PANEL_W - 1, panelY, panelX + PANEL_W, panelY + PANEL_H, BORDER);

        // Header
        g.method_25294(panelX + 1, panelY + 1, panelX + PANEL_W - 1, panelY + 15, HEADER_BG);
        g.method_25294(panelX + 1, panelY + 1, panelX + PANEL_W - 1, panelY + 2, ACCENT);
        // Panel title; the approved and pending counts are right-aligned beside it once loaded.
        g.method_51433(this.field_22793, "§fCommunity Players", panelX + PAD, panelY + 4, 0xFFFFFF, false);
        if (!loading) {
            String sub = "§7" + approvedPlayers.size() + " approved";
            if (!pendingPlayers.isEmpty()) {
                sub += " §8· §6" + pendingPlayers.size() + " pending";
            }
            // Measures width with the two-character § codes stripped, so the count text ends
            // exactly PAD from the right edge.
            int subW = this.field_22793.method_1727(sub.replaceAll("§.", ""));
            g.method_51433(this.field_22793, sub, panelX + PANEL_W - PAD - subW, panelY + 4, 0xFFFFFF, false);
        }

        // Divider under header
        g.method_25294(panelX + 1, panelY + 15, panelX + PANEL_W - 1, panelY + 16, BORDER);

        // Widgets are drawn after the panel fill, so buttons appear on top of it.
        super.method_25394(g, mx, my, delta);

        if (loading) {
            g.method_25300(this.field_22793, "§7Loading...", panelX + PANEL_W / 2, panelY + 60, 0xFFFFFF);
        } else {
            List<RowInfo> rows = computeRows();
            if (rows.isEmpty() && pendingPlayers.isEmpty() && approvedPlayers.isEmpty()) {
                g.method_25300(this.field_22793, "§8No players found", panelX + PANEL_W / 2, panelY + 50, 0xFFFFFF);
            } else {
                boolean pendingHeaderDrawn = false;
                boolean approvedHeaderDrawn = false;
                int approvedIdx = 0;

                // Clips all row drawing to the scroll band, so partly scrolled rows cannot draw
                // over the header or toolbar.
                g.method_44379(panelX + 1, listTop(), panelX + PANEL_W - 1, listBottom());
                for (RowInfo r : rows) {
                    if (r.isPending() && !pendingHeaderDrawn) {
                        // Each section header sits in the SEC_H + 2 gap that computeRows reserved
                        // above the section's first row.
                        int hy = r.rowY() - SEC_H - 2;
                        g.method_25294(panelX + PAD, hy, panelX + PAD + 2, hy + SEC_H, 0xFFEF9F27);
                        g.method_51433(this.field_22793,
                                "§6Pending approval §e(" + pendingPlayers.size() + ")",
                                panelX + PAD + 6, hy + 2, 0xFFFFFF, false);
                        pendingHeaderDrawn = true;
                    }
                    if (!r.isPending() && !approvedHeaderDrawn) {
                        int hy = r.rowY() - SEC_H - 2;
                        g.method_25294(panelX + PAD, hy, panelX + PAD + 2, hy + SEC_H, ACCENT);
                        g.method_51433(this.field_22793,
                                "§aApproved §7(" + approvedPlayers.size() + ")",
                                panelX + PAD + 6, hy + 2, 0xFFFFFF, false);
                        approvedHeaderDrawn = true;
                    }

                    boolean hov = mx >= panelX + PAD && mx <= panelX + PANEL_W - PAD
                            && my >= r.rowY() && my < r.rowY() + LIST_ROW - 1;
                    int rowBg;
                    // Pending rows get an orange tint; approved rows alternate on approvedIdx, and
                    // odd rows are transparent unless hovered.
                    if (r.isPending()) rowBg = hov ? 0x33EF9F27 : 0x1AEF9F27;
                    else rowBg = (approvedIdx % 2 == 0)
                            ? (hov ? 0x28FFFFFF : 0x12FFFFFF)
                            : (hov ? 0x20FFFFFF : 0x00000000);
                    // A zero colour means nothing to draw, so the fill is skipped.
                    if (rowBg != 0) {
                        g.method_25294(panelX + PAD, r.rowY(), panelX + PANEL_W - PAD, r.rowY() + LIST_ROW - 1, rowBg);
                    }
                    if (!r.isPending()) approvedIdx++;

                    int nameColor = r.isPending() ? 0xFFEEAA : 0xEEEEEE;
                    g.method_51433(this.field_22793, r.player().username(), panelX + PAD + 4, r.rowY() + 1, nameColor, false);

                    if (!r.isPending()) {
                        boolean admin = "admin".equals(r.player().role());
                        String label = admin ? "ADMIN" : "player";
                        int badgeBg = admin ? 0xFF5F3A06 : 0xFF123A5A;
                        int badgeFg = admin ? 0xFFEF9F27 : 0xFF85B7EB;
                        int bw = this.field_22793.method_1727(label) + 6;
                        // Badge and status text start at a fixed column 158 px in, so long
                        // usernames can reach under them.
                        int bxp = panelX + PAD + 158;
                        g.method_25294(bxp, r.rowY(), bxp + bw, r.rowY() + LIST_ROW - 1, badgeBg);
                        g.method_51433(this.field_22793, label, bxp + 3, r.rowY() + 1, badgeFg, false);
                    } else {
                        g.method_51433(this.field_22793, "§7awaiting approval", panelX + PAD + 158, r.rowY() + 1, 0xFFFFFF, false);
                    }
                }
                // Ends the clip set above, before the scrollbar and toolbar draw.
                g.method_44380();
                if (maxScroll > 0 && lastContentH > 0) {
                    int barX = panelX + PANEL_W - 4;
                    int top = listTop(), bot = listBottom(), bandH = bot - top;
                    g.method_25294(barX, top, barX + 2, bot, 0x40FFFFFF);
                    // Example: band 222 and content 314 give a thumb of 222 × 222 / 314 = 156 px,
                    // with at least 14 px.
                    int thumbH = Math.max(14, bandH * bandH / lastContentH);
                    // Example: with maxScroll 92, the thumb moves 222 - 156 = 66 px from the top
                    // to the bottom of its track; the product is computed in long.
                    int thumbY = top + (int)((long)(bandH - thumbH) * scrollOffset / maxScroll);
                    g.method_25294(barX, thumbY, barX + 2, thumbY + thumbH, 0xAAFFFFFF);
                }
            }
        }

        // Bottom toolbar labels for the pre-approve field
        int approveRowY = panelY + PANEL_H - 48;
        // Divider line and label above the pre-approve box built in init.
        g.method_25294(panelX + 1, approveRowY - 14, panelX + PANEL_W - 1, approveRowY - 13, 0xFF2A2A2A);
        g.method_51433(this.field_22793, "§7Approve new:", panelX + PAD, approveRowY - 11, 0xFFFFFF, false);

        // Status message at the bottom edge
        if (statusMsg != null) {
            // Drawn every frame, so it stays until the next action or a Refresh.
            g.method_51433(this.field_22793, statusMsg, panelX + PAD, panelY + PANEL_H - 10, 0xFFFFFF, false);
        }
    }

    @Override public boolean method_25401(double mx, double my, double scrollX, double scrollY) {
        if (maxScroll > 0) {
            // Each wheel step moves 14 px, about one row, and the offset is clamped to [0,
            // maxScroll].
            scrollOffset = Math.max(0, Math.min(maxScroll, scrollOffset - (int)(scrollY * 14)));
            // Rebuild so per-row action buttons follow the scrolled rows.
            method_37067(); method_25426();
            return true;
        }
        // With nothing to scroll, the event is passed on to the base screen.
        return super.method_25401(mx, my, scrollX, scrollY);
    }

    @Override public boolean method_25421() { return false; }
}
