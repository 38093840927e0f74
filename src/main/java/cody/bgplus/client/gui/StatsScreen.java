/*
 * Shows a client-side stats browser for locally tracked loot, XP, fishing and supply drops, plus
 * community leaderboards and loot fetched from a configured endpoint. method_25426 rebuilds the
 * logical layout from the window size and the configured scale, drops old widgets and dropdowns,
 * and calls the active tab's init, which adds its controls and refreshes that tab's cached lists.
 * Each frame, method_25394 draws the header, sidebar, widgets, dropdown chips, the tab body and
 * then any open dropdown list, all inside one scaled pose. Mouse input is divided by the scale
 * before hit-testing, so every layout field is in logical pixels. Tab changes and filter
 * selections re-run the init; the community caches are static, so they outlive the screen and
 * reload when stale.
 */
package cody.bgplus.client.gui;

import cody.bgplus.client.ProfessionTracker;
import cody.bgplus.client.community.CommunityClient;
import cody.bgplus.client.community.PresenceClient;
import cody.bgplus.client.config.ModConfig;
import cody.bgplus.client.features.BulletinFeature;
import cody.bgplus.client.stats.FishingTracker;
import cody.bgplus.client.stats.LootRecord;
import cody.bgplus.client.stats.LootStatsTracker;
import cody.bgplus.client.stats.SupplyDropTracker;
import cody.bgplus.client.stats.TrackedDimension;

import java.net.URI;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;
import java.util.function.IntConsumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_156;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_3532;
import net.minecraft.class_364;
import net.minecraft.class_4068;
import net.minecraft.class_437;
import net.minecraft.class_4587;
import net.minecraft.class_6379;

/**
 * Main stats browser: a header with the title and an "Esc to close" hint, a sidebar nav
 * (Loot / XP / Level Calculator / Fishing / Supply Drops, with a collapsible nested Community
 * group) and a content pane titled after the active view. All layout is computed from the
 * screen size and drawn at a configurable scale.
 */
@Environment(EnvType.CLIENT)
public class StatsScreen extends class_437 {

    // Shell metrics. The margin is centred so the panel sits mid-screen.
    private static final int MAX_W = 760;
    /**
     * Widths and offsets here are logical pixels, multiplied by the scale when drawn. MAX_W caps
     * the sidebar plus pane: once logicalW exceeds MAX_W + 32, marginX grows so the two columns
     * span exactly MAX_W. For logicalW 1000, marginX is 120 and the panels run from x 120 to 880.
     */
    private static final int SIDEBAR_W = 150;
    private static final int GAP = 12;
    private static final int SPAD = 8;           // sidebar inner padding
    private static final int INDENT = 11;        // per-depth indent step
    private static final int ROW_H = 14;         // sidebar row height
    private static final int LIST_ROW_H = 11;    // loot/community list row height
    /**
     * Gap between a dropdown chip's left edge and its text, and between adjacent dropdown columns;
     * also subtracted from column widths before names are truncated.
     */
    private static final int PAD = 4;            // generic cell padding

    // Geometry computed in init()
    private int marginX, top, bottom;
    /**
     * The sidebar starts at marginX and keeps a fixed width, so only the pane absorbs changes in
     * window width.
     */
    private int sideX, sideW;          // nav column
    /**
     * panelX sits SIDEBAR_W + GAP to the right of the sidebar; panelW takes whatever is left
     * before the right margin.
     */
    private int panelX, panelY, panelW, panelH; // content pane right of the sidebar
    /**
     * Inner region of the pane below its title and divider. Every tab lays out its controls and
     * list relative to these four values.
     */
    private int contentX, contentY, contentW, contentH;

    // UI scale: logical coords are virtual pixels at scale 1; physical = logical * scale,
    // applied to every rendered element.
    private float scale = 1f;
    /**
     * Window size divided by the scale and truncated; for an 854-pixel-wide window at 150%,
     * logicalW is 569. Layout uses these, never the raw window size.
     */
    private int logicalW, logicalH;

    /** Widgets added to the screen, rendered inside the scaled pose. */
    private final List<class_4068> scaledWidgets = new ArrayList<>();

    /**
     * Every widget added through this path also goes into scaledWidgets, so method_25394 can paint
     * it inside the scaled pose with logical mouse coordinates. The list is cleared in the same
     * init step that calls method_37067, so widgets from a previous tab don't linger.
     */
    @Override
    protected <T extends class_364 & class_4068 & class_6379> T method_37063(T widget) {
        scaledWidgets.add(widget);
        return super.method_37063(widget);
    }

    // Tabs
    @Environment(EnvType.CLIENT)
    private enum Tab { LOOT, XP, LEVEL_CALC, FISHING, SUPPLY, COMMUNITY }

    /**
     * An instance field, so each new StatsScreen opens on Loot; it survives re-inits within one
     * screen because method_25426 only reads it.
     */
    private Tab activeTab = Tab.LOOT;

    // Loot tab state
    private TrackedDimension selectedDim = TrackedDimension.MYRK;
    /**
     * May be overwritten with ALL_TIME by initLootTab when the chosen dimension doesn't offer this
     * window.
     */
    private LootStatsTracker.TimeWindow selectedWindow = LootStatsTracker.TimeWindow.THIS_WEEK;
    /**
     * Cleared whenever the dimension changes or the refreshed records no longer contain this
     * structure type.
     */
    private String selectedStructure = null; // null = all
    private int lootScrollRow = 0;
    /**
     * These caches are filled only by refreshLootCache, so the loot table doesn't re-query the
     * tracker every frame.
     */
    private List<LootStatsTracker.ItemStats> cachedItems = new ArrayList<>();
    private int cachedChestCount = 0;
    private List<String> cachedStructures = new ArrayList<>();
    /**
     * Cycle start seen by the last refresh; renderLootTab compares it to the current value to
     * notice a rollover while the screen stays open.
     */
    private long cachedMyrkBoundaryMs = 0L;

    // XP tab state
    private int xpScrollRow = 0;

    // Level calculator state
    private String calcProfession = null;
    /**
     * Both boxes are recreated on every init of the calculator tab, so text typed into them does
     * not survive a re-init; the level box is refilled from the chosen profession when it has a
     * level.
     */
    private class_342 levelEdit;
    private class_342 targetEdit;
    /**
     * Row offset into the fixed 100-level table; clamped at draw time, so the wheel handler only
     * bounds it at 0.
     */
    private int calcScrollRow = 0; // scroll within the per-level rate table

    // Fishing tab state
    private FishingTracker.TimeWindow selectedFishingWindow = FishingTracker.TimeWindow.ALL_TIME;
    /**
     * Same pattern as the other scroll rows: reset to 0 on a window change and clamped against the
     * list length when drawn.
     */
    private int fishingScrollRow = 0;
    private List<FishingTracker.FishStats> cachedFishStats = new ArrayList<>();

    // Supply drops tab state
    @Environment(EnvType.CLIENT)
    private enum SupplyMode { LOCATIONS, HISTORY }
    /**
     * Enum order must match the option lists given to the Source and By dropdowns, because their
     * callbacks pick values()[idx] and pass ordinal() as the selected index.
     */
    @Environment(EnvType.CLIENT)
    private enum SupplySourceFilter { ALL, CLIENT, COMMUNITY }
    /**
     * Order matches the "This Myrk", "All Time", "Last 24h" options in initSupplyTab for the same
     * index mapping.
     */
    @Environment(EnvType.CLIENT)
    private enum SupplyTimeWindow { THIS_MYRK, ALL_TIME, LAST_24H }
    /** Who-collected filter for the History mode. */
    @Environment(EnvType.CLIENT)
    private enum SupplyCollectorFilter { ALL, ME, OTHERS }
    /**
     * Mode decides which filter dropdown initSupplyTab adds and which table renderSupplyTab lays
     * out.
     */
    private SupplyMode supplyMode = SupplyMode.LOCATIONS;
    private SupplySourceFilter supplySourceFilter = SupplySourceFilter.ALL;
    private SupplyTimeWindow supplyTimeWindow = SupplyTimeWindow.THIS_MYRK;
    private SupplyCollectorFilter supplyCollectorFilter = SupplyCollectorFilter.ALL;
    private int supplyScrollRow = 0;
    private List<SupplyDropTracker.SupplyDrop> cachedSupplyDrops = new ArrayList<>();

    // Community tab state
    private int communityScrollRow = 0;
    /** Active Community sub-nav entry (sidebar): Leaderboard overview or community loot. */
    private CommunitySubTab communitySubTab = CommunitySubTab.LEADERBOARD;
    /**
     * Static so every StatsScreen shares one cache and it persists between openings; it is only
     * replaced by a non-null fetch result.
     */
    private static CommunityClient.CommunityData cachedCommunityData = null;
    /**
     * Set when a refresh starts and cleared only by the community-data callback, so a second
     * refresh can't start while that request is in flight.
     */
    private static boolean communityDataLoading = false;
    /**
     * Time of the latest completed fetch of either kind; initCommunityTab compares it against the
     * TTL to decide on a reload.
     */
    private static long communityCacheMs = 0L;
    /**
     * Sixty seconds: reopening the Community view within this time reuses the cached data unless a
     * cache is still empty.
     */
    private static final long COMMUNITY_CACHE_TTL_MS = 60_000L;

    /** Community sub-views reachable from the sidebar's Community group. */
    @Environment(EnvType.CLIENT)
    private enum CommunitySubTab { LEADERBOARD, LOOT }

    /** Leaderboard categories. */
    @Environment(EnvType.CLIENT)
    private enum LeaderCategory {
        /**
         * Labels appear in the Board dropdown in declaration order, and the dropdown's index maps
         * straight back through values().
         */
        CLASS("Class"), PROFESSION("Prof"), PROFICIENCY("Profic"),
        REPUTATION("Rep"), COINS("Coins"), FISHING("Fish");
        final String label;
        LeaderCategory(String l) { this.label = l; }
        /**
         * Only these three categories get a Skill dropdown and are ranked from per-skill levels.
         */
        boolean hasSkills() { return this == PROFESSION || this == PROFICIENCY || this == REPUTATION; }
        /**
         * Lowercased enum name compared with SkillLevel.kind(); for example PROFICIENCY gives
         * "proficiency".
         */
        String kind() { return name().toLowerCase(Locale.ROOT); }
    }
    /**
     * Changing the category resets leaderSkillIdx to -1, because skill indexes differ between
     * categories.
     */
    private LeaderCategory leaderCategory = LeaderCategory.CLASS;
    /** Selected skill within a skill-category, or -1 for the category total. */
    private int leaderSkillIdx = -1;
    /** All-players stats - feeds every leaderboard category except Fishing. */
    private static List<CommunityClient.PlayerStats> cachedPlayerStats = null;

    /**
     * The title passed here is not drawn by this class; the header text is painted separately in
     * method_25394.
     */
    public StatsScreen() {
        super(class_2561.method_43470("Blockgame+ Stats"));
    }

    /**
     * Rebuilds everything that depends on size or tab; called on open, on resize and directly
     * after any selection that changes what a tab shows.
     */
    @Override
    protected void method_25426() {
        // Compute the content scale: cfg is a percentage (100 = logical pixel = 1 gui pixel).
        scale = class_3532.method_15363(ModConfig.get().statsScreenScalePercent / 100f, 0.5f, 2.0f);
        // Logical size is the physical size divided by the clamped scale (50%–200%), truncated to
        // whole pixels.
        logicalW = (int)(field_22789 / scale);
        logicalH = (int)(field_22790 / scale);

        // Centres the columns when there is room and never lets the side margin drop below 16.
        marginX = Math.max(16, (logicalW - MAX_W) / 2);
        // Leaves space above the panels for the title and close hint drawn at y 14–16.
        top = 36;
        bottom = logicalH - 16;
        sideX = marginX;
        sideW = SIDEBAR_W;

        // Content pane to the right of the sidebar.
        panelX = sideX + sideW + GAP;
        panelY = top;
        // For logicalW 1000 and marginX 120, panelX is 282 and panelW is 598.
        panelW = (logicalW - marginX) - panelX;
        panelH = bottom - top;

        // Content region is the panel interior below an internal pane header; no per-pane box.
        contentX = panelX + SPAD;
        contentW = panelW - SPAD * 2;
        contentY = top + SPAD + 9 + SPAD; // panel pad + pane title line + divider clearance
        // contentY = top + 25, so contentH = bottom - top - 33.
        contentH = bottom - contentY - SPAD;

        // Keep the Community group expanded while its view is active.
        if (activeTab == Tab.COMMUNITY) communityExpanded = true;

        // Runs before the tab init so only the new tab's widgets remain; scaledWidgets and
        // dropdowns are cleared alongside so the three stay in step.
        method_37067();
        scaledWidgets.clear();
        dropdowns.clear();
        // The old Dropdown objects are discarded, so a reference to one of them would no longer
        // match any chip.
        openDropdown = null;

        // XP has no init because it has no controls; its table is built entirely in renderXpTab
        // each frame.
        switch (activeTab) {
            case LOOT -> initLootTab();
            case LEVEL_CALC -> initLevelCalcTab();
            case FISHING -> initFishingTab();
            case SUPPLY -> initSupplyTab();
            case COMMUNITY -> initCommunityTab();
            default -> {}
        }
    }

    /** Switch the active view and reset its scroll state. */
    private void switchTab(Tab tab) {
        // Reselecting the current tab keeps its scroll position; a real switch resets every scroll
        // row, not only the new tab's.
        if (activeTab == tab) return;
        activeTab = tab;
        communityScrollRow = 0; supplyScrollRow = 0; fishingScrollRow = 0;
        calcScrollRow = 0; xpScrollRow = 0; lootScrollRow = 0;
        method_25426();
    }

    // ── Sidebar nav ───────────────────────────────────────────────────────────────────────

    /**
     * Sidebar nav rows: top-level groups and one-level children. Community is the sole parent;
     * its children are Leaderboards and Community Loot. {@code tab}/{@code sub} are carried
     * regardless of kind so a click needs no extra decoding.
     */
    @Environment(EnvType.CLIENT)
    private record SideRow(String label, Tab tab, CommunitySubTab sub, int depth, boolean hasKids) {}

    @Environment(EnvType.CLIENT)
    private record SideHit(int y0, int y1, SideRow row) {}

    private final List<SideHit> sideHits = new ArrayList<>();

    /** UI state - whether the Community group is expanded in the sidebar. Defaults collapsed. */
    private boolean communityExpanded = false;

    /**
     * Rebuilt on every frame and click, so toggling communityExpanded immediately adds or removes
     * the two child rows. List order is the top-to-bottom order in the sidebar.
     */
    private List<SideRow> buildSideRows() {
        List<SideRow> rows = new ArrayList<>();
        rows.add(new SideRow("Loot Stats", Tab.LOOT, null, 0, false));
        rows.add(new SideRow("XP Stats", Tab.XP, null, 0, false));
        rows.add(new SideRow("Level Calculator", Tab.LEVEL_CALC, null, 0, false));
        rows.add(new SideRow("Fishing", Tab.FISHING, null, 0, false));
        rows.add(new SideRow("Supply Drops", Tab.SUPPLY, null, 0, false));
        rows.add(new SideRow("Community", Tab.COMMUNITY, null, 0, true));
        if (communityExpanded) {
            rows.add(new SideRow("Leaderboards", Tab.COMMUNITY, CommunitySubTab.LEADERBOARD, 1, false));
            rows.add(new SideRow("Community Loot", Tab.COMMUNITY, CommunitySubTab.LOOT, 1, false));
        }
        return rows;
    }

    /**
     * With Community active and expanded, the parent row is unselected and the child whose sub
     * matches is highlighted; when collapsed, the parent row carries the highlight instead.
     */
    private boolean rowSelected(SideRow r) {
        if (r.sub() != null) return activeTab == Tab.COMMUNITY && communitySubTab == r.sub();
        // An expanded Community group selects one of its kids; collapsed parent selects itself.
        if (r.tab() == Tab.COMMUNITY) return activeTab == Tab.COMMUNITY && !communityExpanded;
        return activeTab == r.tab();
    }

    /**
     * Mouse coordinates here are logical. sideHits is rebuilt each frame, so a click is tested
     * against the rows of the last drawn frame.
     */
    private void renderSidebar(class_332 g, int mx, int my) {
        sideHits.clear();
        // Rows flow continuously (no gaps) so the active rail reads as one block, not separate chips.
        int rowH = ROW_H;
        int y = top + SPAD;
        for (SideRow r : buildSideRows()) {
            boolean sel = rowSelected(r);
            boolean hov = my >= y && my < y + rowH && mx >= sideX && mx < sideX + sideW;
            if (sel) {
                g.method_25294(sideX + 2, y, sideX + sideW - 2, y + rowH, 0x66409FFF); // active fill
            } else if (hov) {
                g.method_25294(sideX + 2, y, sideX + sideW - 2, y + rowH, 0x33FFFFFF); // hover
            }
            // Children sit one INDENT step (11 px) to the right of top-level rows.
            int indentX = sideX + SPAD + r.depth() * INDENT;
            if (r.hasKids()) {
                g.method_51433(field_22793, communityExpanded ? "§7\u25BE" : "§7\u25B8", indentX, y + 3, 0xFFFFFFFF, false);
            }
            // Rows with children shift the label 9 px to make room for the expand arrow.
            int labelX = indentX + (r.hasKids() ? 9 : 0);
            // Active label near-white; the Community group is blue so it's clearly a nav group.
            String col = sel ? "§f" : (r.hasKids() ? "§9" : "§7");
            g.method_51433(field_22793, col + r.label(), labelX, y + 3, 0xFFFFFFFF, false);
            // Hit bands are the full row height and are contiguous, so every y inside the row list
            // maps to exactly one row.
            sideHits.add(new SideHit(y, y + rowH, r));
            y += rowH;
        }
    }

    /**
     * Dispatches a sidebar click. Child rows change the sub-view; the Community row toggles the
     * group; any other row switches tab.
     */
    private void clickSideRow(SideRow r) {
        if (r.sub() != null) {
            if (activeTab == Tab.COMMUNITY && communitySubTab == r.sub()) return;
            communitySubTab = r.sub();
            // switchTab would return early when Community is already active, so that case resets
            // the scroll and re-inits directly to rebuild the sub-view's controls.
            if (activeTab != Tab.COMMUNITY) switchTab(Tab.COMMUNITY);
            else { communityScrollRow = 0; method_25426(); }
        } else if (r.tab() == Tab.COMMUNITY) {
            // When Community is already active this only collapses or expands the group;
            // rowSelected then moves the highlight between parent and child.
            communityExpanded = !communityExpanded; // toggle the expandable group
            // Coming from another tab, the group is forced open after the toggle, so the first
            // click always expands and enters Community.
            if (activeTab != Tab.COMMUNITY) { communityExpanded = true; switchTab(Tab.COMMUNITY); }
        } else {
            if (activeTab != r.tab()) switchTab(r.tab());
        }
    }

    /** Title for the neutral pane header (no per-pane box). */
    private String paneTitle() {
        // Community's title follows the sub-tab, so it changes even though activeTab stays the
        // same.
        return switch (activeTab) {
            case LOOT -> "Loot Stats";
            case XP -> "XP Stats";
            case LEVEL_CALC -> "Level Calculator";
            case FISHING -> "Fishing";
            case SUPPLY -> "Supply Drops";
            case COMMUNITY -> communitySubTab == CommunitySubTab.LEADERBOARD
                    ? "Community - Leaderboards" : "Community - Loot";
        };
    }

    // ── Primitives ────────────────────────────────────────────────────────────────────────

    /** One translucent surface with a hairline 1px border. */
    private void panel(class_332 g, int x0, int y0, int x1, int y1) {
        // Fill first, then four 1-px edges inside the rectangle, so the border doesn't widen the
        // box.
        g.method_25294(x0, y0, x1, y1, 0xEE101010);   // translucent fill
        g.method_25294(x0, y0, x1, y0 + 1, 0xFF404040); // hairline border
        g.method_25294(x0, y1 - 1, x1, y1, 0xFF404040);
        g.method_25294(x0, y0, x0 + 1, y1, 0xFF404040);
        g.method_25294(x1 - 1, y0, x1, y1, 0xFF404040);
    }

    /**
     * Inline dropdown: a themed select that opens into a list below it. The open list is
     * rendered in an overlay phase so it draws over every panel.
     */
    @Environment(EnvType.CLIENT)
    private final class Dropdown {
        /**
         * All fields except scroll are fixed at construction; because every selection re-runs init
         * and builds new dropdowns, selected always reflects the current state.
         */
        final int x, y, w;
        final String prefix;
        final List<String> options;
        final int selected;
        final IntConsumer onSelect;
        int scroll = 0;

        Dropdown(int x, int y, int w, String prefix, List<String> options, int selected, IntConsumer onSelect) {
            this.x = x; this.y = y; this.w = w; this.prefix = prefix;
            this.options = options; this.selected = selected; this.onSelect = onSelect;
        }

        /**
         * Option row height, one pixel less than the 14-px chip.
         */
        int itemH() { return 13; }
        /** List top - sits immediately below the button. */
        int listY() { return y + 14 + 1; }
        /**
         * Rows that fit between the list top and the bottom padding, capped by the option count
         * and never below 1. With bottom 400 and chip y 52, listY is 67 and (400 - 8 - 67 - 2) /
         * 13 gives 24 rows.
         */
        int visible() { return Math.max(1, Math.min(options.size(),
                (bottom - SPAD - listY() - 2) / itemH())); }
        /**
         * The extra 2 px covers the 1-px border at the top and bottom.
         */
        int listH() { return visible() * itemH() + 2; }
    }

    /**
     * Holds only the current tab's dropdowns; cleared in method_25426 before the tab init adds new
     * ones.
     */
    private final List<Dropdown> dropdowns = new ArrayList<>();
    /**
     * At most one list is open at a time; the click handler and the wheel handler both check it
     * first.
     */
    private Dropdown openDropdown = null;

    /**
     * Chips are plain records, not widgets, so they are neither in scaledWidgets nor seen by the
     * superclass input handling; clicks reach them only through method_25402.
     */
    private void addDropdown(int x, int y, int w, String prefix, List<String> options,
            int selected, IntConsumer onSelect) {
        dropdowns.add(new Dropdown(x, y, w, prefix, options, selected, onSelect));
    }

    /** Collapsed chips only - drawn in-flow. */
    private void renderDropdowns(class_332 g, int mx, int my) {
        // Draws every chip collapsed, including the open one; its list is drawn later by
        // renderDropdownOverlay.
        for (Dropdown d : dropdowns) {
            boolean open = d == openDropdown;
            boolean hov = mx >= d.x && mx < d.x + d.w && my >= d.y && my < d.y + 14;
            g.method_25294(d.x, d.y, d.x + d.w, d.y + 14, open || hov ? 0xFF2A2A32 : 0xFF1E1E24);
            hairline(g, d.x, d.y, d.x + d.w, d.y + 14);
            // An out-of-range selection, such as -1 for an unset calculator profession, shows "-".
            String val = (d.selected >= 0 && d.selected < d.options.size()) ? d.options.get(d.selected) : "-";
            // Truncate the value to whatever width the chip has left after the prefix + caret.
            int valMax = d.w - SPAD - field_22793.method_1727(d.prefix) - 8;
            g.method_51433(field_22793, "§7" + d.prefix + "§f" + truncatePx(val, Math.max(8, valMax)), d.x + PAD, d.y + 3, 0xFFFFFFFF, false);
            g.method_51433(field_22793, open ? "§7\u25B4" : "§7\u25BE", d.x + d.w - 9, d.y + 3, 0xFFFFFFFF, false);
        }
    }

    /** Open list - drawn LAST so it floats over both the title and the tab controls. */
    private void renderDropdownOverlay(class_332 g, int mx, int my) {
        // Drawn after the tab body so the list covers rows and headers beneath it.
        Dropdown d = openDropdown;
        if (d == null) return;
        int itemH = d.itemH();
        int listY = d.listY();
        int visible = d.visible();
        // The wheel handler moves scroll without bounds, so it is clamped here to 0..size -
        // visible. With 30 options and 24 visible rows, scroll stays between 0 and 6.
        d.scroll = Math.max(0, Math.min(d.scroll, d.options.size() - visible));
        g.method_25294(d.x, listY, d.x + d.w, listY + d.listH(), 0xFA15151A); // solid float
        hairline(g, d.x, listY, d.x + d.w, listY + d.listH());
        // Only visible rows are drawn; row i of the list shows option scroll + i.
        for (int row = 0; row < visible; row++) {
            int i = d.scroll + row;
            int ry = listY + 1 + row * itemH;
            boolean hov = mx >= d.x && mx < d.x + d.w && my >= ry && my < ry + itemH;
            if (i == d.selected) g.method_25294(d.x + 1, ry, d.x + d.w - 1, ry + itemH, 0x66409FFF);
            else if (hov) g.method_25294(d.x + 1, ry, d.x + d.w - 1, ry + itemH, 0x33FFFFFF);
            String col = (i == d.selected) ? "§f" : "§7";
            g.method_51433(field_22793, col + truncatePx(d.options.get(i), d.w - 10), d.x + 5, ry + 2, 0xFFFFFFFF, false);
        }
        // Thumb height is proportional to the visible share with an 8-px floor. With 30 options
        // and 24 visible, track is 312, the thumb is 249, and each scroll step moves it (312 -
        // 249) / 6 px.
        if (d.options.size() > visible) { // slim scroll thumb on the list's right edge
            int track = d.listH() - 2;
            int thumb = Math.max(8, track * visible / d.options.size());
            int off = (track - thumb) * d.scroll / Math.max(1, d.options.size() - visible);
            g.method_25294(d.x + d.w - 3, listY + 1 + off, d.x + d.w - 1, listY + 1 + off + thumb, 0xFF707070);
        }
    }

    /**
     * Same four 1-px edges as panel, without the fill.
     */
    private void hairline(class_332 g, int x0, int y0, int x1, int y1) {
        g.method_25294(x0, y0, x1, y0 + 1, 0xFF404040);
        g.method_25294(x0, y1 - 1, x1, y1, 0xFF404040);
        g.method_25294(x0, y0, x0 + 1, y1, 0xFF404040);
        g.method_25294(x1 - 1, y0, x1, y1, 0xFF404040);
    }

    // ── Loot tab ──────────────────────────────────────────────────────────────────────────

    private void initLootTab() {
        // Three dropdowns in a single row at the top of the content area.
        int y = contentY;
        // Three equal columns separated by PAD; the third takes the remainder, so rounding never
        // leaves a gap at the right edge.
        int w3 = (contentW - PAD * 2) / 3;

        // Myrk offers every time window; other dimensions only TODAY and ALL_TIME.
        LootStatsTracker.TimeWindow[] windows = selectedDim.isMyrk()
                ? LootStatsTracker.TimeWindow.values()
                : new LootStatsTracker.TimeWindow[]{LootStatsTracker.TimeWindow.TODAY,
                        LootStatsTracker.TimeWindow.ALL_TIME};
        boolean windowValid = false;
        for (LootStatsTracker.TimeWindow w : windows) if (w == selectedWindow) { windowValid = true; break; }
        // A window left over from Myrk that the new dimension doesn't offer falls back to ALL_TIME
        // before the cache is queried.
        if (!windowValid) selectedWindow = LootStatsTracker.TimeWindow.ALL_TIME;

        // Must run before the structure dropdown is built, since its options come from
        // cachedStructures.
        refreshLootCache();

        // Dimension
        List<String> dimNames = new ArrayList<>();
        // Names are added in ordinal order, so the dropdown index maps back through values() and
        // ordinal() is the selected index.
        for (TrackedDimension d : TrackedDimension.values()) dimNames.add(d.displayName);
        addDropdown(contentX, y, w3, "Dim: ", dimNames, selectedDim.ordinal(), idx -> {
            selectedDim = TrackedDimension.values()[idx];
            // Structure types are per-dimension, so the filter returns to All.
            selectedStructure = null;
            lootScrollRow = 0;
            method_25426();
        });

        // Time window
        List<String> winNames = new ArrayList<>();
        // Stays 0 if no option matches, but the earlier fallback guarantees selectedWindow is in
        // windows.
        int winSel = 0;
        for (int i = 0; i < windows.length; i++) {
            winNames.add(windows[i].label);
            if (windows[i] == selectedWindow) winSel = i;
        }
        addDropdown(contentX + w3 + PAD, y, w3, "Window: ", winNames, winSel, idx -> {
            // windows is the array built above for this dimension, so idx indexes the same list
            // shown.
            selectedWindow = windows[idx];
            lootScrollRow = 0;
            method_25426();
        });

        // Structure
        List<String> structOpts = new ArrayList<>();
        structOpts.add("All");
        structOpts.addAll(cachedStructures);
        // Index 0 is "All", so a known structure's list index is shifted by one; an unknown one
        // would give -1 + 1 = 0, which is All.
        int structSel = selectedStructure == null ? 0
                : Math.max(0, cachedStructures.indexOf(selectedStructure) + 1);
        addDropdown(contentX + (w3 + PAD) * 2, y, contentW - (w3 + PAD) * 2, "Struct: ", structOpts, structSel, idx -> {
            // Maps the shifted index back into cachedStructures.
            selectedStructure = (idx == 0) ? null : cachedStructures.get(idx - 1);
            lootScrollRow = 0;
            method_25426();
        });
    }

    /**
     * Order matters: structure types come from all records in the window, a stale structure filter
     * is cleared, then item stats and chest count use the filter.
     */
    private void refreshLootCache() {
        long since = LootStatsTracker.sinceMs(selectedWindow);
        List<LootRecord> records = LootStatsTracker.get().query(selectedDim.id, since);
        cachedStructures = LootStatsTracker.structureTypes(records);
        if (selectedStructure != null && !cachedStructures.contains(selectedStructure))
            selectedStructure = null;
        cachedItems = LootStatsTracker.computeItemStats(records, selectedStructure);
        cachedChestCount = LootStatsTracker.chestCount(records, selectedStructure);
        // Recorded so renderLootTab can notice a new cycle and refresh a This-Week view.
        cachedMyrkBoundaryMs = LootStatsTracker.currentMyrkCycleStartMs();
    }

    // ── Fishing tab ───────────────────────────────────────────────────────────────────────

    private void initFishingTab() {
        // Options follow ordinal order, so the current window's ordinal is the selected index and
        // idx maps back through windows.
        FishingTracker.TimeWindow[] windows = FishingTracker.TimeWindow.values();
        List<String> winNames = new ArrayList<>();
        for (FishingTracker.TimeWindow w : windows) winNames.add(w.label);
        addDropdown(contentX, contentY, Math.min(170, contentW / 2), "Window: ", winNames, selectedFishingWindow.ordinal(), idx -> {
            selectedFishingWindow = windows[idx];
            fishingScrollRow = 0;
            method_25426();
        });
        // Populate the table cache for the render loop (recomputed whenever the window changes).
        long since = FishingTracker.sinceMs(selectedFishingWindow);
        cachedFishStats = FishingTracker.get().computeStats(since);
    }

    // ── Level Calculator tab ──────────────────────────────────────────────────────────────

    private void initLevelCalcTab() {
        // Layout rows: profession dropdown, then current-level box 18 px lower, then target box 17
        // px below that.
        int y = contentY;

        // Profession selector
        List<ProfessionTracker.Entry> leveled = professionsWithLevel();
        // With no professions at a known level the dropdown is omitted, but the input rows keep
        // their positions.
        if (!leveled.isEmpty()) {
            List<String> names = new ArrayList<>();
            int sel = 0;
            for (int i = 0; i < leveled.size(); i++) {
                names.add(leveled.get(i).name);
                // Case-insensitive match keeps the selection when the tracker's casing differs
                // from the stored name.
                if (leveled.get(i).name.equalsIgnoreCase(calcProfession)) sel = i;
            }
            // Shows "-" until a profession has been chosen, because -1 is passed while
            // calcProfession is null.
            addDropdown(contentX, y, Math.min(190, contentW / 2), "Profession: ", names, calcProfession == null ? -1 : sel, idx -> {
                ProfessionTracker.Entry e = leveled.get(idx);
                calcProfession = e.name;
                // The re-init that follows replaces levelEdit and refills it from the same
                // profession.
                if (levelEdit != null && e.level > 0) levelEdit.method_1852(String.valueOf(e.level));
                method_25426();
            });
        }
        // Advances even without a dropdown, so the boxes stay aligned with the labels drawn in
        // renderLevelCalcTab at contentY + 18 and + 35.
        y += 18;

        // Current level input
        levelEdit = new class_342(field_22793, contentX + 95, y, 38, 14,
                class_2561.method_43470("Current level"));
        // Three digits at most; safeParseLevel further clamps the value to 1–100.
        levelEdit.method_1880(3);
        // Accepts only digits or empty text, so parsing normally succeeds.
        levelEdit.method_1890(s -> s.isEmpty() || s.matches("[0-9]+"));
        levelEdit.method_47404(class_2561.method_43470("lvl"));
        ProfessionTracker.Entry sel = findProfession(calcProfession);
        // Prefills the current level only when a profession is selected and its level is known.
        if (sel != null && sel.level > 0) levelEdit.method_1852(String.valueOf(sel.level));
        method_37063(levelEdit);
        y += 17;

        // Target level input
        targetEdit = new class_342(field_22793, contentX + 95, y, 38, 14,
                class_2561.method_43470("Target level"));
        targetEdit.method_1880(3);
        targetEdit.method_1890(s -> s.isEmpty() || s.matches("[0-9]+"));
        targetEdit.method_47404(class_2561.method_43470("target"));
        method_37063(targetEdit);
    }

    // ── Render (phases) ───────────────────────────────────────────────────────────────────

    @Override
    public void method_25394(class_332 g, int mouseX, int mouseY, float delta) {
        // Drawn at physical size before scaling begins.
        method_25420(g, mouseX, mouseY, delta); // dark dim over the parent

        // The ONE scale point: everything below is sized/positioned in logical
        // px and painted at physical px = logical * scale.
        int lmx = (int)(mouseX / scale), lmy = (int)(mouseY / scale);
        class_4587 pose = g.method_51448();
        // Everything between this scaling and the final pose call uses logical coordinates;
        // nothing in between returns early, so the two calls always pair up.
        pose.method_22903();
        pose.method_22905(scale, scale, 1f);

        // 1) Header: title and close hint.
        g.method_51433(field_22793, "§bBlockgame+ Stats", marginX, 14, 0xFFFFFFFF, true);
        int closeW = field_22793.method_1727("Esc to close");
        g.method_51433(field_22793, "§8Esc to close", logicalW - marginX - closeW, 16, 0xFF808080, false);

        // 2) Two-column: the sidebar nav and the pane are separate panels.
        panel(g, sideX, top, sideX + sideW, bottom);
        panel(g, panelX, top, panelX + panelW, bottom);
        renderSidebar(g, lmx, lmy);
        // Title at top + SPAD with the divider 11 px lower; contentY is computed from the same
        // offsets so content starts just below the divider.
        g.method_51433(field_22793, "§f§l" + paneTitle(), contentX, top + SPAD, 0xFFFFFFFF, true);
        g.method_25294(contentX, top + SPAD + 11, contentX + contentW, top + SPAD + 12, 0xFF404040); // divider

        // 3) Pane interior: in-flow widgets (level-calc EditBoxes, buttons), then the active list body.
        for (class_4068 widget : scaledWidgets) widget.method_25394(g, lmx, lmy, delta);
        renderDropdowns(g, lmx, lmy); // collapsed chips
        // Tab bodies are drawn after the chips but before the overlay, so an open list covers the
        // table.
        switch (activeTab) {
            case LOOT -> renderLootTab(g, lmx, lmy);
            case XP -> renderXpTab(g);
            case LEVEL_CALC -> renderLevelCalcTab(g);
            case FISHING -> renderFishingTab(g, lmx, lmy);
            case SUPPLY -> renderSupplyTab(g, lmx, lmy);
            case COMMUNITY -> renderCommunityTab(g, lmx, lmy);
        }

        // Last drawing step, so the open list sits above every panel and row.
        renderDropdownOverlay(g, lmx, lmy); // open list floats over everything tab-drawn
        pose.method_22909();                // end the logical-scaled region
    }

    // ── Input ─────────────────────────────────────────────────────────────────────────────

    @Override
    public boolean method_25402(double mx, double my, int button) {
        // Screen coords come in physical; un-scale to the layout's logical space.
        double lx = mx / scale, ly = my / scale;
        // Open dropdown owns the click: it can sit over list rows, so select/dismiss it
        // before anything underneath sees it.
        if (button == 0 && openDropdown != null) {
            Dropdown d = openDropdown;
            int listY = d.listY();
            if (lx >= d.x && lx < d.x + d.w && ly >= listY && ly < listY + d.listH()) {
                // Row from the offset below the list's 1-px top border plus scroll. With listY 67
                // and a click at ly 95, (95 - 67 - 1) / 13 gives row 2.
                int idx = d.scroll + (int)((ly - listY - 1) / d.itemH());
                if (idx >= 0 && idx < d.options.size()) {
                    openDropdown = null;
                    // The list is closed before the callback runs; every callback here then
                    // re-inits, rebuilding the dropdowns.
                    d.onSelect.accept(idx);
                }
                // Clicks on the list's border, outside any option, are still consumed.
                return true;
            }
            // A click on another chip opens that one; anywhere else just dismisses.
            openDropdown = null;
            for (Dropdown other : dropdowns) {
                if (lx >= other.x && lx < other.x + other.w && ly >= other.y && ly < other.y + 14) {
                    // Clicking the chip of the open list just closes it; clicking another chip
                    // switches straight to that list.
                    if (other != d) openDropdown = other;
                    return true;
                }
            }
            // Any other click only closes the list and never reaches the sidebar or widgets.
            return true;
        }
        if (button == 0) {
            // Opening a chip does not re-init, so openDropdown refers to one of the current
            // dropdowns.
            for (Dropdown d : dropdowns) {
                if (lx >= d.x && lx < d.x + d.w && ly >= d.y && ly < d.y + 14) {
                    openDropdown = d;
                    return true;
                }
            }
        }
        // Only reached when no dropdown handled the click; rows come from the last rendered frame.
        if (button == 0 && lx >= sideX && lx < sideX + sideW) {
            for (SideHit h : sideHits) {
                if (ly >= h.y0() && ly < h.y1()) { clickSideRow(h.row()); return true; }
            }
        }
        // Remaining clicks go to the added widgets with logical coordinates, matching how they
        // were positioned.
        return super.method_25402(lx, ly, button); // widgets take scaled coords
    }

    @Override
    public boolean method_25406(double mx, double my, int button) {
        // Release events are scaled the same way, so widgets see logical positions for the whole
        // click.
        return super.method_25406(mx / scale, my / scale, button);
    }

    @Override
    public boolean method_25403(double mx, double my, int button, double dx, double dy) {
        // Drag deltas are divided too, so dragging moves widgets by logical distances.
        return super.method_25403(mx / scale, my / scale, button, dx / scale, dy / scale);
    }

    // ── Tab renderers ─────────────────────────────────────────────────────────────────────

    private void renderLootTab(class_332 g, int mx, int my) {
        // Only This Week depends on the cycle start; when the start changes while the screen is
        // open, the cache is refreshed in the middle of the frame.
        if (selectedWindow == LootStatsTracker.TimeWindow.THIS_WEEK) {
            long boundary = LootStatsTracker.currentMyrkCycleStartMs();
            if (boundary != cachedMyrkBoundaryMs) refreshLootCache();
        }

        // Leaves room for the 14-px dropdown row plus 2 px. With contentY 61, headerY is 79 and
        // the first list row starts at 91.
        int ctrlH = 16;
        int headerY = contentY + ctrlH + 2;
        int listStartY = headerY + LIST_ROW_H + 1;
        int footerH = 11;
        // List height is what remains above the footer strip.
        int listH = (contentY + contentH) - listStartY - footerH;
        // Whole rows only; a partial row at the bottom is not drawn.
        int visRows = listH / LIST_ROW_H;

        // Column offsets are fixed logical pixels from contentX and don't scale with the pane
        // width.
        int cName   = contentX;
        int cTotal  = contentX + 166;
        int cAvg    = contentX + 212;
        int cMax    = contentX + 270;
        int cChests = contentX + 308;

        g.method_25294(contentX, headerY - 1, contentX + contentW, headerY + LIST_ROW_H - 2, 0x44222244);
        g.method_51433(field_22793, "Item",      cName,   headerY, 0xAAAAAA, false);
        g.method_51433(field_22793, "Total",     cTotal,  headerY, 0xAAAAAA, false);
        g.method_51433(field_22793, "Avg/Chest", cAvg,    headerY, 0xAAAAAA, false);
        g.method_51433(field_22793, "Max",       cMax,    headerY, 0xAAAAAA, false);
        g.method_51433(field_22793, "Chests",    cChests, headerY, 0xAAAAAA, false);

        // The wheel only bounds the row at 0, so it is clamped here against the current list
        // length.
        int maxScroll = Math.max(0, cachedItems.size() - visRows);
        lootScrollRow = class_3532.method_15340(lootScrollRow, 0, maxScroll);

        g.method_44379(contentX, listStartY, contentX + contentW, listStartY + listH);

        // Tells "no chests in this window" apart from "chests recorded but no items".
        if (cachedItems.isEmpty()) {
            g.method_25300(field_22793, cachedChestCount == 0 ? "No chests recorded in this window"
                            : "No items found",
                    contentX + contentW / 2, listStartY + listH / 2 - 4, 0x888888);
        } else {
            // Stops at visRows or the end of the list, whichever comes first.
            for (int i = 0; i < visRows && i + lootScrollRow < cachedItems.size(); i++) {
                LootStatsTracker.ItemStats s = cachedItems.get(i + lootScrollRow);
                int rowY = listStartY + i * LIST_ROW_H;

                // Stripes count visible rows, so the pattern stays fixed on screen while the data
                // scrolls.
                if (i % 2 == 0)
                    g.method_25294(contentX, rowY, contentX + contentW, rowY + LIST_ROW_H - 1, 0x15FFFFFF);

                if (mx >= contentX && mx < contentX + contentW && my >= rowY && my < rowY + LIST_ROW_H - 1)
                    g.method_25294(contentX, rowY, contentX + contentW, rowY + LIST_ROW_H - 1, 0x22FFFFFF);

                // Falls back to the item id when there is no display name, truncated to the Item
                // column width.
                String name = truncatePx(s.displayName != null ? s.displayName : s.itemId, cTotal - cName - PAD);
                g.method_51433(field_22793, name,                                 cName,   rowY, 0xEEEEEE, false);
                g.method_51433(field_22793, String.valueOf(s.total),              cTotal,  rowY, 0xFFFFAA, false);
                g.method_51433(field_22793, String.format("%.2f", s.avgPerChest), cAvg,    rowY, 0xAAFFAA, false);
                g.method_51433(field_22793, String.valueOf(s.maxInOneChest),      cMax,    rowY, 0xFFAAAA, false);
                g.method_51433(field_22793, String.valueOf(s.chestsContaining),   cChests, rowY, 0xAAAAAA, false);
            }
        }

        g.method_44380();

        // Only shown when items overflow, which also makes maxScroll at least 1 for the division
        // below. With 40 items, 20 rows, listH 220 and scroll 10, the thumb is 110 px tall and
        // offset 55.
        if (cachedItems.size() > visRows && visRows > 0) {
            int sbX = contentX + contentW - 2;
            float ratio = (float) visRows / cachedItems.size();
            int sbH = Math.max(8, (int)(listH * ratio));
            int sbOff = (int)((listH - sbH) * ((float) lootScrollRow / maxScroll));
            g.method_25294(sbX, listStartY,       sbX + 2, listStartY + listH, 0xFF1A1A1A);
            g.method_25294(sbX, listStartY + sbOff, sbX + 2, listStartY + sbOff + sbH, 0xFF888888);
        }

        // Footer sits 9 px above the content bottom, inside the space listH leaves for it.
        int footerY = (contentY + contentH) - 9;
        g.method_25294(contentX, footerY - 2, contentX + contentW, footerY - 1, 0xFF282828);
        // Chest count follows the current filters; the total count is every record the tracker
        // holds.
        String footer = cachedChestCount + " chest" + (cachedChestCount != 1 ? "s" : "") + " in view  \u00b7  "
                + LootStatsTracker.get().getTotalRecords() + " total recorded";
        g.method_51433(field_22793, footer, contentX, footerY, 0x666666, false);
    }

    /**
     * Same list geometry as the loot tab: a control row, header, rows and footer.
     */
    private void renderFishingTab(class_332 g, int mx, int my) {
        int ctrlH = 16;
        int headerY = contentY + ctrlH + 2;
        int listStartY = headerY + LIST_ROW_H + 1;
        int footerH = 11;
        int listH = (contentY + contentH) - listStartY - footerH;
        int visRows = listH / LIST_ROW_H;

        // Column layout: Item, Count, Smallest, Biggest, Big PBs, Sm PBs
        int cName   = contentX;
        // Fixed offsets; the Sm PBs column starts 398 px from contentX.
        int cCount  = contentX + 150;
        int cSmall  = contentX + 220;
        int cBig    = contentX + 284;
        int cBigPb  = contentX + 348;
        int cSmPb   = contentX + 398;

        g.method_25294(contentX, headerY - 1, contentX + contentW, headerY + LIST_ROW_H - 2, 0x44222244);
        g.method_51433(field_22793, "Item",     cName,  headerY, 0xAAAAAA, false);
        g.method_51433(field_22793, "Count",    cCount, headerY, 0xAAAAAA, false);
        g.method_51433(field_22793, "Smallest", cSmall, headerY, 0xAAAAAA, false);
        g.method_51433(field_22793, "Biggest",  cBig,   headerY, 0xAAAAAA, false);
        g.method_51433(field_22793, "Big PBs",  cBigPb, headerY, 0xAAAAAA, false);
        g.method_51433(field_22793, "Sm PBs",   cSmPb,  headerY, 0xAAAAAA, false);

        // Clamped here because the wheel handler only bounds the row at 0.
        int maxScroll = Math.max(0, cachedFishStats.size() - visRows);
        fishingScrollRow = class_3532.method_15340(fishingScrollRow, 0, maxScroll);

        g.method_44379(contentX, listStartY, contentX + contentW, listStartY + listH);

        if (cachedFishStats.isEmpty()) {
            g.method_25300(field_22793, "No catches recorded in this window",
                    contentX + contentW / 2, listStartY + listH / 2 - 4, 0x888888);
        } else {
            for (int i = 0; i < visRows && i + fishingScrollRow < cachedFishStats.size(); i++) {
                FishingTracker.FishStats s = cachedFishStats.get(i + fishingScrollRow);
                int rowY = listStartY + i * LIST_ROW_H;

                // Highlight a newly discovered species; hovering over it marks it seen.
                boolean isNew = FishingTracker.get().isSpeciesNew(s.itemName);
                boolean isHovered = mx >= contentX && mx < contentX + contentW
                        && my >= rowY && my < rowY + LIST_ROW_H - 1;
                if (isNew) {
                    g.method_25294(contentX, rowY, contentX + contentW, rowY + LIST_ROW_H - 1,
                            0x33004499);
                    if (isHovered) {
                        g.method_25294(contentX, rowY, contentX + contentW, rowY + LIST_ROW_H - 1,
                                0x550066CC);
                        // Hovering a new species row is what marks it as seen; this side effect
                        // runs inside the render pass on every frame the row is hovered.
                        FishingTracker.get().markSpeciesSeen(s.itemName);
                    }
                } else {
                    if (i % 2 == 0)
                        g.method_25294(contentX, rowY, contentX + contentW, rowY + LIST_ROW_H - 1, 0x15FFFFFF);
                    if (isHovered)
                        g.method_25294(contentX, rowY, contentX + contentW, rowY + LIST_ROW_H - 1, 0x22FFFFFF);
                }

                String name = truncatePx(s.itemName, cCount - cName - PAD);

                g.method_51433(field_22793, name,                    cName,  rowY, 0xEEEEEE, false);
                // Adds a count of huge catches in parentheses only when there is at least one.
                String countStr = s.hugeCount > 0
                        ? String.valueOf(s.count) + " §6(" + s.hugeCount + "H)§r"
                        : String.valueOf(s.count);
                g.method_51433(field_22793, countStr,                cCount, rowY, 0xFFFFAA, false);

                // Sizes are shown only when a positive biggest size is recorded; otherwise both
                // size columns show "-".
                if (s.biggestCm > 0) {
                    g.method_51433(field_22793, String.format("%.2f cm", s.smallestCm), cSmall, rowY, 0xAAFFAA, false);
                    g.method_51433(field_22793, String.format("%.2f cm", s.biggestCm),  cBig,   rowY, 0xAAFFFF, false);
                } else {
                    g.method_51433(field_22793, "-", cSmall, rowY, 0x555555, false);
                    g.method_51433(field_22793, "-", cBig,   rowY, 0x555555, false);
                }

                // Zero personal bests show "-" rather than 0.
                if (s.bigPbCount > 0)
                    g.method_51433(field_22793, String.valueOf(s.bigPbCount), cBigPb, rowY, 0xFFBB44, false);
                else
                    g.method_51433(field_22793, "-", cBigPb, rowY, 0x444444, false);

                if (s.smallPbCount > 0)
                    g.method_51433(field_22793, String.valueOf(s.smallPbCount), cSmPb, rowY, 0x88CCFF, false);
                else
                    g.method_51433(field_22793, "-", cSmPb, rowY, 0x444444, false);
            }
        }

        g.method_44380();

        if (cachedFishStats.size() > visRows && visRows > 0) {
            int sbX = contentX + contentW - 2;
            float ratio = (float) visRows / cachedFishStats.size();
            int sbH = Math.max(8, (int)(listH * ratio));
            // Guarded division, although the enclosing condition already makes maxScroll positive.
            int sbOff = maxScroll > 0 ? (int)((listH - sbH) * ((float) fishingScrollRow / maxScroll)) : 0;
            g.method_25294(sbX, listStartY,          sbX + 2, listStartY + listH, 0xFF1A1A1A);
            g.method_25294(sbX, listStartY + sbOff,  sbX + 2, listStartY + sbOff + sbH, 0xFF888888);
        }

        // Catch count is queried on every frame, unlike the table, which is cached at init.
        long inWindow = FishingTracker.get().catchesSince(FishingTracker.sinceMs(selectedFishingWindow));
        int species = FishingTracker.get().uniqueSpeciesAllTime();
        int footerY = (contentY + contentH) - 9;
        g.method_25294(contentX, footerY - 2, contentX + contentW, footerY - 1, 0xFF282828);
        // Window count on the left, all-time species count on the right.
        String footer = inWindow + " catch" + (inWindow != 1 ? "es" : "") + " in view  \u00b7  " +
                species + " species all-time";
        g.method_51433(field_22793, footer, contentX, footerY, 0x666666, false);
    }

    // ── Community tab ─────────────────────────────────────────────────────────────────────

    private void initCommunityTab() {
        // With no endpoint or token nothing is added; renderCommunityTab shows setup text in its
        // place.
        ModConfig config = ModConfig.get();
        if (config.communityEndpointUrl.isBlank() || config.communityToken.isBlank()) return;

        // Control ribbon: team map + refresh on the right, category/skill selectors on the left.
        int gap = PAD;
        int refreshW = 22;
        boolean showMap = !config.mapServerUrl.isBlank();
        int mapW = showMap ? 110 : 0;
        // Right-aligned group: the refresh button at the far right and the map button to its left
        // when a map server is configured.
        int rightX = contentX + contentW - refreshW - (showMap ? mapW + gap : 0);
        if (showMap) method_37063(new FlatButton(rightX, contentY, mapW, 14,
                class_2561.method_43470("Open Team Map \u2197"), b -> openTeamMap()));
        // Refresh is always present once configured; it starts a fetch unless one is already
        // running.
        method_37063(new FlatButton(contentX + contentW - refreshW, contentY, refreshW, 14,
                class_2561.method_43470("\u21BA"), b -> refreshCommunityData()));

        // Board and Skill dropdowns belong to the leaderboard only; the loot sub-view shows just
        // the buttons.
        if (communitySubTab == CommunitySubTab.LEADERBOARD) {
            LeaderCategory[] cats = LeaderCategory.values();
            List<String> catNames = new ArrayList<>();
            for (LeaderCategory c : cats) catNames.add(c.label);
            int catW = 104;
            // A category change resets the skill to Total and the scroll row.
            addDropdown(contentX, contentY, catW, "Board: ", catNames, leaderCategory.ordinal(), idx -> {
                leaderCategory = cats[idx];
                leaderSkillIdx = -1;
                communityScrollRow = 0;
                method_25426();
            });
            // Skill options come from the cached player stats, so before the first fetch the list
            // holds only "Total".
            if (leaderCategory.hasSkills()) {
                List<String> skills = skillsForCategory(leaderCategory);
                // Drops a skill index that no longer fits the refreshed skill list.
                if (leaderSkillIdx >= skills.size()) leaderSkillIdx = -1;
                List<String> skillOpts = new ArrayList<>();
                skillOpts.add("Total");
                skillOpts.addAll(skills);
                // Capped at 150 px and fitted between the Board chip and the right-hand buttons;
                // skipped when 40 px or less remain.
                int skillW = Math.min(150, rightX - (contentX + catW + gap) - gap);
                // Option 0 is Total, so the selected index is leaderSkillIdx + 1 and the callback
                // subtracts one again.
                if (skillW > 40) addDropdown(contentX + catW + gap, contentY, skillW, "Skill: ", skillOpts, leaderSkillIdx + 1, idx -> {
                    leaderSkillIdx = idx - 1;
                    if (leaderSkillIdx >= skills.size()) leaderSkillIdx = -1;
                    communityScrollRow = 0;
                    method_25426();
                });
            }
        }

        // Bulletin Board / Who's Online / Manage Players - second in-flow row beneath the ribbon.
        int row2Y = contentY + 14 + 2;
        method_37063(new FlatButton(contentX, row2Y, 104, 14,
                class_2561.method_43470("Bulletin Board"), b -> {
            // The client instance is fetched before this screen closes and then handed to the
            // board.
            class_310 mc = class_310.method_1551();
            method_25419();
            BulletinFeature.showBoard(mc);
        }));
        method_37063(new FlatButton(contentX + 104 + gap, row2Y, 96, 14,
                class_2561.method_43470("Who's Online"), b -> {
            class_310 mc = class_310.method_1551();
            method_25419();
            PresenceClient.showOnline(mc);
        }));
        // Manage Players is offered only when the configured role is exactly "admin".
        if ("admin".equals(config.communityRole))
            method_37063(new FlatButton(contentX + contentW - 114, row2Y, 114, 14,
                    class_2561.method_43470("Manage Players"),
                    b -> class_310.method_1551().method_1507(new AdminPlayersScreen(this))));

        // Reloads when no fetch is running and either cache is empty or the last fetch is older
        // than the TTL.
        if (!communityDataLoading && (cachedCommunityData == null || cachedPlayerStats == null
                || System.currentTimeMillis() - communityCacheMs > COMMUNITY_CACHE_TTL_MS)) {
            refreshCommunityData();
        }
    }

    /** Skill names for kinds that have them, pooled across everyone + sorted. */
    private List<String> skillsForCategory(LeaderCategory cat) {
        // Empty for categories without skills and before the first player-stats fetch.
        if (!cat.hasSkills() || cachedPlayerStats == null) return List.of();
        // The case-insensitive set merges names differing only by case and keeps them sorted, so
        // each index refers to the same name until the cached stats change.
        TreeSet<String> set = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        for (CommunityClient.PlayerStats ps : cachedPlayerStats)
            for (CommunityClient.SkillLevel s : ps.skills())
                if (s.level() > 0 && cat.kind().equals(s.kind())) set.add(s.name());
        return new ArrayList<>(set);
    }

    // Opens the team map page under the configured map server URL.
    private void openTeamMap() {
        // Does nothing when no map server is configured.
        String base = ModConfig.get().mapServerUrl;
        if (base == null || base.isBlank()) return;
        // Trailing slashes are stripped before "/map" is added, so "base/" and "base" both give
        // "base/map". Failures while building or opening the URI are swallowed.
        try { class_156.method_668().method_673(URI.create(
                base.replaceAll("/+$", "") + "/map")); }
        catch (Exception e) { /* ignored */ }
    }

    /**
     * Starts the supply-drop fetch and both community fetches at once; the results come back
     * through callbacks.
     */
    private void refreshCommunityData() {
        // Skipped while a previous refresh has not cleared the flag, so repeated clicks don't
        // start parallel fetches.
        if (communityDataLoading) return;
        communityDataLoading = true;
        ModConfig cfg = ModConfig.get();
        // Community supply drops are requested from the current cycle start; their results go to
        // the tracker, not to this screen.
        SupplyDropTracker.get().fetchCommunityDrops(
                LootStatsTracker.currentMyrkCycleStartMs(), cfg);
        CommunityClient.fetchCommunityData(cfg.communityEndpointUrl, cfg.communityToken, data -> {
            // Results are applied on the client thread via execute, so the static caches are only
            // written there.
            if (field_22787 == null) return;
            field_22787.execute(() -> {
                // A null result keeps the previous cache. This callback alone clears the loading
                // flag.
                if (data != null) cachedCommunityData = data;
                communityDataLoading = false;
                communityCacheMs = System.currentTimeMillis();
            });
        });
        CommunityClient.fetchPlayerStats(cfg.communityEndpointUrl, cfg.communityToken, stats -> {
            if (field_22787 == null) return;
            field_22787.execute(() -> {
                // The player-stats callback updates the cache and the timestamp but leaves the
                // loading flag alone.
                if (stats != null) cachedPlayerStats = stats;
                communityCacheMs = System.currentTimeMillis();
            });
        });
    }

    /**
     * Builds the supply controls and the filtered, sorted drop list that renderSupplyTab draws.
     */
    private void initSupplyTab() {
        int w3 = (contentW - PAD * 2) / 3;
        // Mode: Locations / History (collection log)
        addDropdown(contentX, contentY, w3, "Mode: ", List.of("Locations", "History"), supplyMode.ordinal(), idx -> {
            supplyMode = SupplyMode.values()[idx];
            supplyScrollRow = 0;
            method_25426();
        });
        // Source filter in Locations mode, collector filter in History mode.
        if (supplyMode == SupplyMode.LOCATIONS) {
            addDropdown(contentX + w3 + PAD, contentY, w3, "Source: ", List.of("All", "Client", "Community"), supplySourceFilter.ordinal(), idx -> {
                supplySourceFilter = SupplySourceFilter.values()[idx];
                supplyScrollRow = 0;
                method_25426();
            });
        } else {
            addDropdown(contentX + w3 + PAD, contentY, w3, "By: ", List.of("All", "Me", "Others"), supplyCollectorFilter.ordinal(), idx -> {
                supplyCollectorFilter = SupplyCollectorFilter.values()[idx];
                supplyScrollRow = 0;
                method_25426();
            });
        }
        // Time window: same for both modes.
        addDropdown(contentX + (w3 + PAD) * 2, contentY, contentW - (w3 + PAD) * 2, "Window: ", List.of("This Myrk", "All Time", "Last 24h"), supplyTimeWindow.ordinal(), idx -> {
            supplyTimeWindow = SupplyTimeWindow.values()[idx];
            supplyScrollRow = 0;
            method_25426();
        });

        // Build cached list. Locations = uncollected drops. History = collected drops plus
        // drops from before this Myrk. The time window is applied to landedMs in both modes.
        long myrkStart = LootStatsTracker.currentMyrkCycleStartMs();
        // Lower bound on landedMs for both modes.
        long since = switch (supplyTimeWindow) {
            case THIS_MYRK -> myrkStart;
            case ALL_TIME -> 0L;
            // 24 × 3,600 × 1,000 = 86,400,000 ms before now.
            case LAST_24H -> System.currentTimeMillis() - 24L * 3_600L * 1_000L;
        };
        // Player name used by the Me and Others collector filters.
        String myName = field_22787 != null
                ? field_22787.method_1548().method_1676() : "";
        if (supplyMode == SupplyMode.LOCATIONS) {
            // Locations: uncollected drops that landed within the window. Client matches every
            // source other than COMMUNITY. Newest landing first.
            cachedSupplyDrops = SupplyDropTracker.get().allDrops().stream()
                    .filter(d -> !d.collected && d.landedMs >= since)
                    .filter(d -> switch (supplySourceFilter) {
                        case ALL -> true;
                        case CLIENT -> d.source != SupplyDropTracker.Source.COMMUNITY;
                        case COMMUNITY -> d.source == SupplyDropTracker.Source.COMMUNITY;
                    })
                    .sorted((a, b) -> Long.compare(b.landedMs, a.landedMs))
                    .toList();
        } else {
            // Collection log, newest collection (or landing) first.
            cachedSupplyDrops = SupplyDropTracker.get().allDrops().stream()
                    .filter(d -> d.collected || d.landedMs < myrkStart)
                    .filter(d -> d.landedMs >= since)
                    .filter(d -> switch (supplyCollectorFilter) {
                        case ALL -> true;
                        // Me and Others both require a collection; an uncollected older drop shows
                        // only under All.
                        case ME -> d.collected && myName.equalsIgnoreCase(d.collectedBy);
                        // A collected drop with no collector name fails equalsIgnoreCase, so it
                        // counts as Others.
                        case OTHERS -> d.collected && !myName.equalsIgnoreCase(d.collectedBy);
                    })
                    .sorted((a, b) -> Long.compare(
                            b.collected ? b.collectedMs : b.landedMs,
                            a.collected ? a.collectedMs : a.landedMs))
                    .toList();
        }
    }

    /**
     * Timestamps are formatted in UTC, which matches the "When (UTC)" header.
     */
    private static final DateTimeFormatter SUPPLY_DATE_FMT =
            DateTimeFormatter.ofPattern("MM/dd HH:mm")
                    .withZone(ZoneOffset.UTC);
    private static final DateTimeFormatter SUPPLY_DATE_ONLY =
            DateTimeFormatter.ofPattern("MM/dd")
                    .withZone(ZoneOffset.UTC);

    /**
     * Both modes share the same list geometry; only the columns and row contents differ.
     */
    private void renderSupplyTab(class_332 g, int mx, int my) {
        int ctrlH = 16;
        int headerY = contentY + ctrlH + 2;
        int listStartY = headerY + LIST_ROW_H + 1;
        int footerH = 11;
        int listH = (contentY + contentH) - listStartY - footerH;
        int visRows = listH / LIST_ROW_H;

        if (supplyMode == SupplyMode.LOCATIONS) {
            int cX = contentX;
            int cY = contentX + 50;
            int cZ = contentX + 100;
            int cStatus = contentX + 160;
            int cSource = contentX + 290;
            int cAge    = contentX + 360;

            g.method_25294(contentX, headerY - 1, contentX + contentW, headerY + LIST_ROW_H - 2, 0x44222244);
            g.method_51433(field_22793, "X",      cX,      headerY, 0xAAAAAA, false);
            g.method_51433(field_22793, "Y",      cY,      headerY, 0xAAAAAA, false);
            g.method_51433(field_22793, "Z",      cZ,      headerY, 0xAAAAAA, false);
            g.method_51433(field_22793, "Status", cStatus, headerY, 0xAAAAAA, false);
            g.method_51433(field_22793, "Source", cSource, headerY, 0xAAAAAA, false);
            // The config flag switches the last column between an absolute UTC time and a relative
            // age.
            boolean absTs = ModConfig.get().supplyDropAbsoluteTimestamp;
            g.method_51433(field_22793, absTs ? "When (UTC)" : "Age", cAge, headerY, 0xAAAAAA, false);

            int maxScroll = Math.max(0, cachedSupplyDrops.size() - visRows);
            supplyScrollRow = class_3532.method_15340(supplyScrollRow, 0, maxScroll);

            g.method_44379(contentX, listStartY, contentX + contentW, listStartY + listH);

            if (cachedSupplyDrops.isEmpty()) {
                g.method_25300(field_22793, "No supply drops recorded yet",
                        contentX + contentW / 2, listStartY + listH / 2 - 4, 0x888888);
            } else {
                for (int i = 0; i < visRows && i + supplyScrollRow < cachedSupplyDrops.size(); i++) {
                    SupplyDropTracker.SupplyDrop d = cachedSupplyDrops.get(i + supplyScrollRow);
                    int rowY = listStartY + i * LIST_ROW_H;
                    if (i % 2 == 0)
                        g.method_25294(contentX, rowY, contentX + contentW, rowY + LIST_ROW_H - 1, 0x15FFFFFF);
                    if (mx >= contentX && mx < contentX + contentW && my >= rowY && my < rowY + LIST_ROW_H - 1)
                        g.method_25294(contentX, rowY, contentX + contentW, rowY + LIST_ROW_H - 1, 0x22FFFFFF);

                    g.method_51433(field_22793, String.valueOf(d.landX), cX,      rowY, 0xEEEEEE, false);
                    g.method_51433(field_22793, String.valueOf(d.landY), cY,      rowY, 0xEEEEEE, false);
                    g.method_51433(field_22793, String.valueOf(d.landZ), cZ,      rowY, 0xEEEEEE, false);
                    // Uncollected drops read "Active"; collected ones show their collector when
                    // known.
                    if (!d.collected)
                        g.method_51433(field_22793, "\u00a7aActive\u00a7r", cStatus, rowY, 0xFFFFFF, false);
                    else {
                        // Locations mode rarely shows collected drops (filtered out), but render
                        // a sensible label in case one slipped through.
                        String takenBy = d.collectedBy != null ? "Taken by " + d.collectedBy : "Taken";
                        g.method_51433(field_22793, truncatePx(takenBy, cSource - cStatus - PAD), cStatus, rowY, 0x888888, false);
                    }
                    boolean isCommunity = d.source == SupplyDropTracker.Source.COMMUNITY;
                    g.method_51433(field_22793,
                            isCommunity ? "\u00a7bCommunity\u00a7r" : "\u00a7fClient\u00a7r",
                            cSource, rowY, 0xFFFFFF, false);
                    // The absolute format gives month, day, hour and minute; otherwise fmtAge
                    // gives a relative age.
                    String ageStr = absTs
                            ? SUPPLY_DATE_FMT.format(Instant.ofEpochMilli(d.landedMs))
                            : fmtAge(d.landedMs);
                    g.method_51433(field_22793, ageStr, cAge, rowY, 0x666666, false);
                }
            }
            g.method_44380();

            if (cachedSupplyDrops.size() > visRows && visRows > 0) {
                // Recomputed here because maxScroll belongs to the block above.
                int maxSc = Math.max(0, cachedSupplyDrops.size() - visRows);
                int sbX = contentX + contentW - 2;
                float r = (float) visRows / cachedSupplyDrops.size();
                int sbH = Math.max(8, (int)(listH * r));
                int sbOff = maxSc > 0 ? (int)((listH - sbH) * ((float) supplyScrollRow / maxSc)) : 0;
                g.method_25294(sbX, listStartY, sbX + 2, listStartY + listH, 0xFF1A1A1A);
                g.method_25294(sbX, listStartY + sbOff, sbX + 2, listStartY + sbOff + sbH, 0xFF888888);
            }
        } else {
            // Collection-log layout: Player | Drop XYZ | Collected
            int cPlayer = contentX;
            int cDropXYZ = contentX + 110;
            int cWhen = contentX + 280;

            g.method_25294(contentX, headerY - 1, contentX + contentW, headerY + LIST_ROW_H - 2, 0x44222244);
            g.method_51433(field_22793, "Player",    cPlayer,  headerY, 0xAAAAAA, false);
            g.method_51433(field_22793, "Drop XYZ", cDropXYZ, headerY, 0xAAAAAA, false);
            g.method_51433(field_22793, "Collected", cWhen,   headerY, 0xAAAAAA, false);

            int maxScroll = Math.max(0, cachedSupplyDrops.size() - visRows);
            supplyScrollRow = class_3532.method_15340(supplyScrollRow, 0, maxScroll);

            g.method_44379(contentX, listStartY, contentX + contentW, listStartY + listH);

            if (cachedSupplyDrops.isEmpty()) {
                g.method_25300(field_22793, "No collections recorded yet",
                        contentX + contentW / 2, listStartY + listH / 2 - 4, 0x888888);
            } else {
                for (int i = 0; i < visRows && i + supplyScrollRow < cachedSupplyDrops.size(); i++) {
                    SupplyDropTracker.SupplyDrop d = cachedSupplyDrops.get(i + supplyScrollRow);
                    int rowY = listStartY + i * LIST_ROW_H;
                    if (i % 2 == 0)
                        g.method_25294(contentX, rowY, contentX + contentW, rowY + LIST_ROW_H - 1, 0x15FFFFFF);
                    if (mx >= contentX && mx < contentX + contentW && my >= rowY && my < rowY + LIST_ROW_H - 1)
                        g.method_25294(contentX, rowY, contentX + contentW, rowY + LIST_ROW_H - 1, 0x22FFFFFF);

                    // "?" stands in when no collector is recorded, as with older uncollected drops
                    // under All.
                    String player = d.collectedBy != null ? d.collectedBy : "?";
                    g.method_51433(field_22793, truncatePx(player, cDropXYZ - cPlayer - PAD), cPlayer, rowY, 0xEEEEEE, false);
                    String xyz = d.landX + " " + d.landY + " " + d.landZ;
                    g.method_51433(field_22793, truncatePx(xyz, cWhen - cDropXYZ - PAD), cDropXYZ, rowY, 0xAAFFAA, false);
                    // Date only; "?" when no collection time is set.
                    String when = d.collectedMs > 0 ? SUPPLY_DATE_ONLY.format(Instant.ofEpochMilli(d.collectedMs)) : "?";
                    g.method_51433(field_22793, when, cWhen, rowY, 0xAAAAAA, false);
                }
            }
            g.method_44380();

            if (cachedSupplyDrops.size() > visRows && visRows > 0) {
                int maxSc = Math.max(0, cachedSupplyDrops.size() - visRows);
                int sbX = contentX + contentW - 2;
                float r = (float) visRows / cachedSupplyDrops.size();
                int sbH = Math.max(8, (int)(listH * r));
                int sbOff = maxSc > 0 ? (int)((listH - sbH) * ((float) supplyScrollRow / maxSc)) : 0;
                g.method_25294(sbX, listStartY, sbX + 2, listStartY + listH, 0xFF1A1A1A);
                g.method_25294(sbX, listStartY + sbOff, sbX + 2, listStartY + sbOff + sbH, 0xFF888888);
            }
        }

        // Footer counts come from the whole tracker, not from the filtered list.
        int footerY = (contentY + contentH) - 9;
        g.method_25294(contentX, footerY - 2, contentX + contentW, footerY - 1, 0xFF282828);
        int active = SupplyDropTracker.get().activeCount();
        int total = SupplyDropTracker.get().allDrops().size();
        g.method_51433(field_22793,
                active + " active this Myrk  \u00b7  " + total + " total recorded",
                contentX, footerY, 0x666666, false);
    }

    /** Compact human-readable age for a past epoch-ms timestamp (e.g. "3m ago", "2h ago"). */
    private static String fmtAge(long epochMs) {
        // Negative ages, meaning timestamps in the future, read "just now". The unit switches at
        // 120 s, 120 m and 48 h: 150 s gives "2m ago", 7,200 s gives "2h ago", and 50 h gives "2d
        // ago".
        long ms = System.currentTimeMillis() - epochMs;
        if (ms < 0) return "just now";
        long s = ms / 1000;
        if (s < 120) return s + "s ago";
        long m = s / 60;
        if (m < 120) return m + "m ago";
        long h = m / 60;
        if (h < 48) return h + "h ago";
        return (h / 24) + "d ago";
    }

    /** Sorted leaderboard rows for the active category + skill. */
    @Environment(EnvType.CLIENT)
    private record LeaderRow(String username, long value, String valueStr) {}

    /**
     * Builds rows from the cached player stats; empty before the first fetch. Players whose value
     * is 0 are left out.
     */
    private List<LeaderRow> computeLeaderboard() {
        List<LeaderRow> out = new ArrayList<>();
        if (cachedPlayerStats == null) return out;
        // Class and Coins read single fields; every other category is derived from skill levels of
        // the matching kind.
        if (leaderCategory == LeaderCategory.CLASS) {
            for (CommunityClient.PlayerStats p : cachedPlayerStats) {
                if (p.classLevel() > 0) out.add(new LeaderRow(p.username(), p.classLevel(), "Lv " + p.classLevel()));
            }
        } else if (leaderCategory == LeaderCategory.COINS) {
            for (CommunityClient.PlayerStats p : cachedPlayerStats) {
                // Coins are formatted with grouping separators; the raw value is kept for sorting.
                if (p.coins() > 0) out.add(new LeaderRow(p.username(), p.coins(), String.format("%,d", p.coins())));
            }
        } else {
            String kind = leaderCategory.kind();
            List<String> skills = skillsForCategory(leaderCategory);
            // pick is null for Total, in which case every skill of the kind is summed.
            String pick = (leaderSkillIdx >= 0 && leaderSkillIdx < skills.size()) ? skills.get(leaderSkillIdx) : null;
            for (CommunityClient.PlayerStats p : cachedPlayerStats) {
                long total = 0;
                for (CommunityClient.SkillLevel s : p.skills()) {
                    if (!kind.equals(s.kind())) continue;
                    // A player with skills A at 10 and B at 5 scores 15 under Total, and 5 when B
                    // is picked. If several skills match the pick case-insensitively, the last one
                    // wins.
                    if (pick == null) { total += s.level(); }
                    else if (s.name().equalsIgnoreCase(pick)) { total = s.level(); }
                }
                if (total > 0) out.add(new LeaderRow(p.username(), total, "Lv " + total));
            }
        }
        // Descending by value; List.sort is stable, so tied players keep the order of the cached
        // list.
        out.sort((a, b) -> Long.compare(b.value(), a.value()));
        return out;
    }

    /** Renders the active Community sub-view. Never paints over controls - empty states show in
     * the list area below the control rows. */
    private void renderCommunityTab(class_332 g, int mx, int my) {
        // Centre point of the whole content area, used by the setup messages.
        ModConfig config = ModConfig.get();
        int cx = contentX + contentW / 2;
        int cy = contentY + contentH / 2;

        // Setup states own the whole pane (nothing else is available until configured).
        if (config.communityEndpointUrl.isBlank()) {
            g.method_25300(field_22793, "§7Community sheet not configured", cx, cy - 14, 0xFFFFFF);
            g.method_25300(field_22793, "§8Set endpoint URL in §7Settings \u2192 Community Sheet",
                    cx, cy - 2, 0xFFFFFF);
            return;
        }
        if (config.communityToken.isBlank()) {
            g.method_25300(field_22793, "§eEndpoint configured", cx, cy - 22, 0xFFFFFF);
            g.method_25300(field_22793, "§7Click §fConnect §7in §7Settings \u2192 Community Sheet", cx, cy - 10, 0xFFFFFF);
            g.method_25300(field_22793, "§8to register and start sharing data.", cx, cy + 2, 0xFFFFFF);
            return;
        }

        // Connected status under the control ribbon (below its button row).
        int row3Y = contentY + 14 + 2 + 14 + 2;
        String statusText = "§7Connected as §a" + config.communityUsername
                + " §8(" + config.communityRole + ")";
        g.method_51433(field_22793, truncatePx(statusText, contentW),
                contentX, row3Y, 0xFFFFFF, false);

        // Lists start 44 px below contentY, clearing both rows and the status line.
        int dataY = contentY + 44; // both ribbon rows + the status line + breathing room
        // The loading text appears only while both caches are empty; during a later refresh the
        // previous data stays visible.
        if (communityDataLoading && cachedCommunityData == null && cachedPlayerStats == null) {
            g.method_25300(field_22793, "§7Loading community data...", cx, dataY + (contentY + contentH - dataY) / 2 - 4, 0xFFFFFF);
            return;
        }
        // Community Loot and the Fishing board read cachedCommunityData; the other boards read
        // cachedPlayerStats. Each checks its own cache.
        if (communitySubTab == CommunitySubTab.LOOT) {
            if (cachedCommunityData == null) { promptLoad(g, cx, dataY); return; }
            renderCommunityLoot(g, mx, my, dataY);
        } else if (leaderCategory == LeaderCategory.FISHING) {
            if (cachedCommunityData == null) { promptLoad(g, cx, dataY); return; }
            renderFishLeaderboard(g, mx, my, dataY);
        } else {
            if (cachedPlayerStats == null) { promptLoad(g, cx, dataY); return; }
            renderLeaderboards(g, mx, my, dataY);
        }
    }

    /**
     * Centres a hint vertically in the list area below dataY.
     */
    private void promptLoad(class_332 g, int cx, int dataY) {
        int cy = dataY + (contentY + contentH - dataY) / 2;
        g.method_25300(field_22793, "§8Click §7\u21BA §8to load community data", cx, cy - 4, 0xFFFFFF);
    }

    /**
     * Player-stats leaderboard: the active category (Class/Profession/...) plus the selected
     * skill (or the category Total) drives the ranking.
     */
    private void renderLeaderboards(class_332 g, int mx, int my, int startY) {
        // Title and value columns are built from the current category and skill selection on every
        // frame.
        ModConfig config = ModConfig.get();
        int cx = contentX + contentW / 2;

        // Recomputed on every frame from the cached stats.
        List<LeaderRow> rows = computeLeaderboard();
        String title = switch (leaderCategory) {
            case CLASS -> "Class Level";
            case PROFESSION -> "Profession";
            case PROFICIENCY -> "Proficiency";
            case REPUTATION -> "Reputation";
            case COINS -> "Coins";
            case FISHING -> "Fishing";
        };
        // Skill categories append the chosen skill or "Total", using the same bounds check as
        // computeLeaderboard.
        if (leaderCategory.hasSkills()) {
            List<String> skills = skillsForCategory(leaderCategory);
            title += " - " + ((leaderSkillIdx >= 0 && leaderSkillIdx < skills.size())
                    ? skills.get(leaderSkillIdx) : "Total");
        }

        // No control-row offset here because startY already lies below the controls.
        int headerY = startY;
        int listStartY = headerY + LIST_ROW_H + 1;
        int footerH = 11;
        int listH = (contentY + contentH) - listStartY - footerH;
        int visRows = listH / LIST_ROW_H;

        // The value column is anchored 90 px from the right edge, so it follows the pane width.
        int cVal = contentX + contentW - 90;
        g.method_25294(contentX, headerY - 1, contentX + contentW, headerY + LIST_ROW_H - 2, 0x44222244);
        g.method_51433(field_22793, title, contentX, headerY, 0xAAAAAA, false);
        g.method_51433(field_22793, "Level/Amount", cVal, headerY, 0xAAAAAA, false);

        int maxScroll = Math.max(0, rows.size() - visRows);
        // Clamped against this board's row count; the same scroll row is reused for every
        // community view.
        communityScrollRow = class_3532.method_15340(communityScrollRow, 0, maxScroll);
        g.method_44379(contentX, listStartY, contentX + contentW, listStartY + listH);

        if (rows.isEmpty()) {
            g.method_25300(field_22793, "§8No data yet for this category", cx, listStartY + listH / 2 - 4, 0xFFFFFF);
        } else {
            for (int i = 0; i < visRows && i + communityScrollRow < rows.size(); i++) {
                LeaderRow e = rows.get(i + communityScrollRow);
                int rowY = listStartY + i * LIST_ROW_H;
                // Exact, case-sensitive match against the configured username highlights the
                // player's own row.
                boolean isMe = e.username().equals(config.communityUsername);
                if (isMe) g.method_25294(contentX, rowY, contentX + contentW, rowY + LIST_ROW_H - 1, 0x22FFFF00);
                else if (i % 2 == 0) g.method_25294(contentX, rowY, contentX + contentW, rowY + LIST_ROW_H - 1, 0x15FFFFFF);

                // Rank comes from the absolute list position, so tied values still get consecutive
                // ranks.
                int rank = i + communityScrollRow + 1;
                // The first three ranks get their own colours; the rest share one.
                int rankColor = rank == 1 ? 0xFFDD22 : rank == 2 ? 0xCCCCCC : rank == 3 ? 0xCC7733 : 0x666666;
                g.method_51433(field_22793, rank + ".", contentX, rowY, rankColor, false);

                g.method_51433(field_22793, truncatePx(e.username(), cVal - contentX - 22), contentX + 18, rowY,
                        isMe ? 0xFFDD44 : 0xEEEEEE, false);
                g.method_51433(field_22793, e.valueStr(), cVal, rowY, 0xFFFFAA, false);
            }
        }
        g.method_44380();

        if (rows.size() > visRows && visRows > 0) {
            int sbX = contentX + contentW - 2;
            float ratio = (float) visRows / rows.size();
            int sbH = Math.max(8, (int)(listH * ratio));
            int sbOff = maxScroll > 0 ? (int)((listH - sbH) * ((float) communityScrollRow / maxScroll)) : 0;
            g.method_25294(sbX, listStartY,          sbX + 2, listStartY + listH, 0xFF1A1A1A);
            g.method_25294(sbX, listStartY + sbOff,  sbX + 2, listStartY + sbOff + sbH, 0xFF888888);
        }

        int footerY = (contentY + contentH) - 9;
        g.method_25294(contentX, footerY - 2, contentX + contentW, footerY - 1, 0xFF282828);
        g.method_51433(field_22793, rows.size() + " player" + (rows.size() != 1 ? "s" : "") + " ranked",
                contentX, footerY, 0x666666, false);
    }

    private void renderFishLeaderboard(class_332 g, int mx, int my, int startY) {
        // Entries are shown in the order the fetched data holds them; nothing here sorts them.
        List<CommunityClient.FishLeaderboardEntry> entries = cachedCommunityData.fishingLeaderboard();
        ModConfig config = ModConfig.get();
        int cx = contentX + contentW / 2;

        int headerY = startY;
        int listStartY = headerY + LIST_ROW_H + 1;
        int footerH = 11;
        int listH = (contentY + contentH) - listStartY - footerH;
        int visRows = listH / LIST_ROW_H;

        // Columns: Player (left) | Catches | Biggest | Discoveries
        int cPlayer   = contentX;
        int cCatches  = contentX + 164;
        int cBiggest  = contentX + 220;
        int cDisc     = contentX + 338;

        g.method_25294(contentX, headerY - 1, contentX + contentW, headerY + LIST_ROW_H - 2, 0x44222244);
        g.method_51433(field_22793, "Player",       cPlayer,  headerY, 0xAAAAAA, false);
        g.method_51433(field_22793, "Catches",      cCatches, headerY, 0xAAAAAA, false);
        g.method_51433(field_22793, "Biggest",      cBiggest, headerY, 0xAAAAAA, false);
        g.method_51433(field_22793, "Discoveries",  cDisc,    headerY, 0xAAAAAA, false);

        int maxScroll = Math.max(0, entries.size() - visRows);
        communityScrollRow = class_3532.method_15340(communityScrollRow, 0, maxScroll);
        g.method_44379(contentX, listStartY, contentX + contentW, listStartY + listH);

        if (entries.isEmpty()) {
            g.method_25300(field_22793, "§8No community fishing data yet", cx, listStartY + listH / 2 - 4, 0xFFFFFF);
        } else {
            for (int i = 0; i < visRows && i + communityScrollRow < entries.size(); i++) {
                CommunityClient.FishLeaderboardEntry e = entries.get(i + communityScrollRow);
                int rowY = listStartY + i * LIST_ROW_H;
                // Same case-sensitive own-row match as the other leaderboard.
                boolean isMe = e.username().equals(config.communityUsername);

                if (isMe) {
                    g.method_25294(contentX, rowY, contentX + contentW, rowY + LIST_ROW_H - 1, 0x22FFFF00);
                } else if (i % 2 == 0) {
                    g.method_25294(contentX, rowY, contentX + contentW, rowY + LIST_ROW_H - 1, 0x15FFFFFF);
                }
                if (mx >= contentX && mx < contentX + contentW && my >= rowY && my < rowY + LIST_ROW_H - 1)
                    g.method_25294(contentX, rowY, contentX + contentW, rowY + LIST_ROW_H - 1, 0x22FFFFFF);

                int rank = i + communityScrollRow + 1;
                int rankColor = rank == 1 ? 0xFFDD22 : rank == 2 ? 0xCCCCCC : rank == 3 ? 0xCC7733 : 0x666666;
                g.method_51433(field_22793, rank + ".", contentX, rowY, rankColor, false);
                // Names start 18 px in, after the rank, and are truncated 20 px short of the
                // Catches column.
                g.method_51433(field_22793, truncatePx(e.username(), cCatches - cPlayer - 20),
                        cPlayer + 18, rowY, isMe ? 0xFFDD44 : 0xEEEEEE, false);
                g.method_51433(field_22793, String.valueOf(e.totalCatches()), cCatches, rowY, 0xFFFFAA, false);
                // Sizes and discovery counts of zero show "-".
                g.method_51433(field_22793,
                        e.biggestCm() > 0 ? String.format("%.1f cm", e.biggestCm()) : "-",
                        cBiggest, rowY, 0xAAFFFF, false);
                g.method_51433(field_22793,
                        e.discoveries() > 0 ? String.valueOf(e.discoveries()) : "-",
                        cDisc, rowY, 0xAAFFAA, false);
            }
        }
        g.method_44380();

        if (entries.size() > visRows && visRows > 0) {
            int sbX = contentX + contentW - 2;
            float ratio = (float) visRows / entries.size();
            int sbH = Math.max(8, (int)(listH * ratio));
            int sbOff = maxScroll > 0 ? (int)((listH - sbH) * ((float) communityScrollRow / maxScroll)) : 0;
            g.method_25294(sbX, listStartY,          sbX + 2, listStartY + listH, 0xFF1A1A1A);
            g.method_25294(sbX, listStartY + sbOff,  sbX + 2, listStartY + sbOff + sbH, 0xFF888888);
        }

        int footerY = (contentY + contentH) - 9;
        g.method_25294(contentX, footerY - 2, contentX + contentW, footerY - 1, 0xFF282828);
        g.method_51433(field_22793,
                entries.size() + " player" + (entries.size() != 1 ? "s" : "") + " in community",
                contentX, footerY, 0x666666, false);
    }

    private void renderCommunityLoot(class_332 g, int mx, int my, int startY) {
        // Items and the shared chest count both come from the summary in the cached community
        // data.
        CommunityClient.CommunityLootSummary summary = cachedCommunityData.lootSummary();
        List<CommunityClient.CommunityLootItem> items = summary.items();
        int cx = contentX + contentW / 2;

        int headerY = startY;
        int listStartY = headerY + LIST_ROW_H + 1;
        int footerH = 11;
        int listH = (contentY + contentH) - listStartY - footerH;
        int visRows = listH / LIST_ROW_H;

        int cName  = contentX;
        int cTotal = contentX + 176;  // left edge of Total column
        int cAvg   = contentX + 220;  // left edge of Avg/Chest column
        int cChests = contentX + 310; // left edge of Chests column

        g.method_25294(contentX, headerY - 1, contentX + contentW, headerY + LIST_ROW_H - 2, 0x44222244);
        g.method_51433(field_22793, "Item",       cName,   headerY, 0xAAAAAA, false);
        g.method_51433(field_22793, "Total",      cTotal,  headerY, 0xAAAAAA, false);
        g.method_51433(field_22793, "Avg/Chest",  cAvg,    headerY, 0xAAAAAA, false);
        g.method_51433(field_22793, "Chests",     cChests, headerY, 0xAAAAAA, false);

        int maxScroll = Math.max(0, items.size() - visRows);
        communityScrollRow = class_3532.method_15340(communityScrollRow, 0, maxScroll);

        g.method_44379(contentX, listStartY, contentX + contentW, listStartY + listH);

        if (items.isEmpty()) {
            g.method_25300(field_22793, "§8No community loot data yet", cx, listStartY + listH / 2 - 4, 0xFFFFFF);
        } else {
            for (int i = 0; i < visRows && i + communityScrollRow < items.size(); i++) {
                CommunityClient.CommunityLootItem it = items.get(i + communityScrollRow);
                int rowY = listStartY + i * LIST_ROW_H;

                if (i % 2 == 0)
                    g.method_25294(contentX, rowY, contentX + contentW, rowY + LIST_ROW_H - 1, 0x15FFFFFF);
                if (mx >= contentX && mx < contentX + contentW && my >= rowY && my < rowY + LIST_ROW_H - 1)
                    g.method_25294(contentX, rowY, contentX + contentW, rowY + LIST_ROW_H - 1, 0x22FFFFFF);

                // Falls back to the id when the display name is null or empty.
                String name = it.displayName() != null && !it.displayName().isEmpty()
                        ? it.displayName() : it.id();
                g.method_51433(field_22793, truncatePx(name, cTotal - cName - PAD), cName,  rowY, 0xEEEEEE, false);
                g.method_51433(field_22793, String.valueOf(it.total()),             cTotal, rowY, 0xFFFFAA, false);
                // Average over all community chests, not just those holding the item: a total of
                // 30 across 12 chests gives 2.50. Zero chests gives 0.
                double avg = summary.chestCount() > 0 ? (double) it.total() / summary.chestCount() : 0;
                g.method_51433(field_22793, String.format("%.2f", avg),             cAvg,   rowY, 0xAAFFAA, false);
                g.method_51433(field_22793, String.valueOf(it.chests()),             cChests,rowY, 0xAAAAAA, false);
            }
        }
        g.method_44380();

        if (items.size() > visRows && visRows > 0) {
            int sbX = contentX + contentW - 2;
            float ratio = (float) visRows / items.size();
            int sbH = Math.max(8, (int)(listH * ratio));
            int sbOff = maxScroll > 0 ? (int)((listH - sbH) * ((float) communityScrollRow / maxScroll)) : 0;
            g.method_25294(sbX, listStartY,         sbX + 2, listStartY + listH, 0xFF1A1A1A);
            g.method_25294(sbX, listStartY + sbOff, sbX + 2, listStartY + sbOff + sbH, 0xFF888888);
        }

        int footerY = (contentY + contentH) - 9;
        g.method_25294(contentX, footerY - 2, contentX + contentW, footerY - 1, 0xFF282828);
        g.method_51433(field_22793,
                summary.chestCount() + " community chest" + (summary.chestCount() != 1 ? "s" : "") +
                " \u00b7 " + items.size() + " item type" + (items.size() != 1 ? "s" : ""),
                contentX, footerY, 0x666666, false);
    }

    // ── XP Stats tab ──────────────────────────────────────────────────────────────────────

    private void renderXpTab(class_332 g) {
        // Professions with any recorded progress, read fresh on every frame; this tab keeps no
        // cache.
        List<ProfessionTracker.Entry> entries = allProfessions();

        // Column header row: aligned to match data columns below.
        int headerY = contentY + 1;
        int cName  = contentX;
        int cLevel = contentX + 110;
        int cBar   = contentX + 130;
        int barW   = 65;
        // The percentage label starts 3 px after the 65-px bar.
        int cPct   = cBar + barW + 3;    // % label after the bar  (e.g. "43.2%")
        // Rates in a single row: one color-coded column per field.
        int cCurr  = contentX + 236;     // current session rate   (cyan)
        int cAvg   = contentX + 286;     // all-time average rate  (blue)
        int cPeak  = contentX + 334;     // peak rate              (orange)

        g.method_25294(contentX, headerY - 1, contentX + contentW, headerY + 9, 0x44222244);
        g.method_51433(field_22793, "Profession / Skill", cName,  headerY, 0xAAAAAA, false);
        g.method_51433(field_22793, "Lv",                 cLevel, headerY, 0xAAAAAA, false);
        g.method_51433(field_22793, "Progress",            cBar,   headerY, 0xAAAAAA, false);
        g.method_51433(field_22793, "XP/hr",              cCurr,  headerY, 0xAAAAAA, false);
        g.method_51433(field_22793, "Avg",                cAvg,   headerY, 0xAAAAAA, false);
        g.method_51433(field_22793, "Peak",               cPeak,  headerY, 0xAAAAAA, false);

        // Rows are 11 px, the same as LIST_ROW_H, written as a literal here.
        int listStartY = contentY + 12;
        int listH = contentH - 12;
        int visRows = listH / 11;
        int maxScroll = Math.max(0, entries.size() - visRows);
        xpScrollRow = class_3532.method_15340(xpScrollRow, 0, maxScroll);

        // Returns before the list region is set up when there is nothing to list.
        if (entries.isEmpty()) {
            g.method_25300(field_22793, "No XP data - enable XP Tracker and gain some XP", contentX + contentW / 2, listStartY + 30, 0x777777);
            return;
        }

        g.method_44379(contentX, listStartY, contentX + contentW, listStartY + listH);

        for (int i = 0; i < visRows && i + xpScrollRow < entries.size(); i++) {
            ProfessionTracker.Entry e = entries.get(i + xpScrollRow);
            int rowY = listStartY + i * 11;

            if (i % 2 == 0)
                g.method_25294(contentX, rowY, contentX + contentW, rowY + 11 - 1, 0x15FFFFFF);

            g.method_51433(field_22793, truncatePx(e.name, cLevel - cName - 2), cName, rowY, 0xEEEEEE, false);

            if (e.level > 0) {
                // Prestige is appended after the level only when it is positive.
                String lv = e.prestige > 0 ? e.level + "§7(P" + e.prestige + ")§r" : String.valueOf(e.level);
                g.method_51433(field_22793, lv, cLevel, rowY, 0xFFFF88, false);
            }

            // Mini progress bar
            int barY = rowY + 2;
            g.method_25294(cBar, barY, cBar + barW, barY + 5, 0xFF1C1C1C);
            if (e.percent > 0f) {
                // Progress is clamped to 0..1 before scaling; 0.432 fills 28 of 65 px.
                int filled = (int)(barW * class_3532.method_15363(e.percent, 0f, 1f));
                g.method_25294(cBar, barY, cBar + filled, barY + 5, 0xFF2E9B55);
            }
            g.method_51433(field_22793, String.format("%.1f%%", e.percent * 100f), cPct, rowY, 0xAAFFAA, false);

            // Current session rate
            if (e.cachedXpRatePerMs > 0) {
                // Rates are XP per millisecond; × 3,600,000 gives XP per hour, so 0.5 becomes
                // 1,800,000, shown as "1.80M".
                long ph = (long)(e.cachedXpRatePerMs * 3_600_000f);
                g.method_51433(field_22793, fmtNum(ph), cCurr, rowY, 0xAAEEFF, false);
            } else {
                g.method_51433(field_22793, "--", cCurr, rowY, 0x444455, false);
            }

            // All-time average rate
            float avgRate = e.allTimeAvgXpRatePerMs();
            if (avgRate > 0f) {
                long ph = (long)(avgRate * 3_600_000f);
                g.method_51433(field_22793, fmtNum(ph), cAvg, rowY, 0x88CCFF, false);
            } else {
                g.method_51433(field_22793, "--", cAvg, rowY, 0x444455, false);
            }

            // Peak single-session rate
            if (e.peakXpRatePerMs > 0f) {
                long ph = (long)(e.peakXpRatePerMs * 3_600_000f);
                g.method_51433(field_22793, fmtNum(ph), cPeak, rowY, 0xFFBB55, false);
            } else {
                g.method_51433(field_22793, "--", cPeak, rowY, 0x444455, false);
            }

        }

        g.method_44380();

        if (entries.size() > visRows && visRows > 0) {
            int sbX = contentX + contentW - 2;
            float r = (float) visRows / entries.size();
            int sbH = Math.max(8, (int)(listH * r));
            int sbOff = maxScroll > 0 ? (int)((listH - sbH) * ((float) xpScrollRow / maxScroll)) : 0;
            g.method_25294(sbX, listStartY,          sbX + 2, listStartY + listH, 0xFF1A1A1A);
            g.method_25294(sbX, listStartY + sbOff,  sbX + 2, listStartY + sbOff + sbH, 0xFF888888);
        }
    }

    // ── Level Calculator tab ──────────────────────────────────────────────────────────────

    private void renderLevelCalcTab(class_332 g) {
        // Label rows at contentY + 18 and + 35 line up with the edit boxes placed by
        // initLevelCalcTab.
        int y = contentY + 14 + 4;
        g.method_51433(field_22793, "Current Level:", contentX, y + 3, 0xCCCCCC, false);
        y += 17;
        g.method_51433(field_22793, "Target Level:", contentX, y + 3, 0xCCCCCC, false);

        ProfessionTracker.Entry sel = findProfession(calcProfession);
        int infoX = contentX + 140;
        // Info column to the right of the inputs: tracker progress, then the session rate or,
        // without one, the all-time average.
        int iy = contentY + 14 + 7;
        if (sel != null) {
            g.method_51433(field_22793, "§7tracker: §a" + String.format("%.1f%%", sel.percent * 100f), infoX, iy, 0xFFFFFF, false);
            if (sel.cachedXpRatePerMs > 0) {
                long sessRate = (long)(sel.cachedXpRatePerMs * 3_600_000f);
                g.method_51433(field_22793, "§7rate: §b" + fmtNum(sessRate) + " §7XP/hr", infoX, iy + 14 + 3, 0xFFFFFF, false);
            } else {
                float avgRate = sel.allTimeAvgXpRatePerMs();
                if (avgRate > 0f) {
                    long avgRateHr = (long)(avgRate * 3_600_000f);
                    g.method_51433(field_22793, "§7avg: §3" + fmtNum(avgRateHr) + " §7XP/hr", infoX, iy + 14 + 3, 0xFFFFFF, false);
                }
            }
        }
        // Result display below the inputs
        int resY = contentY + 14 + 4 + 34 + 6;
        int curLevel = safeParseLevel(levelEdit);
        int tarLevel = safeParseLevel(targetEdit);

        // Pick the best available XP rate for time-to-level estimates.
        // Session rate is preferred (most recent), falling back to all-time average.
        float effectiveRate = -1f;
        String rateSource = "";
        if (sel != null) {
            if (sel.cachedXpRatePerMs > 0) {
                effectiveRate = sel.cachedXpRatePerMs;
                rateSource = "session";
            } else {
                float avg = sel.allTimeAvgXpRatePerMs();
                if (avg > 0) { effectiveRate = avg; rateSource = "avg"; }
            }
        }

        // Worked example: level 5 needs xpRequired(5) = 15,568; tracker progress 0.25 gives 3,892
        // done and 11,676 left; at 0.5 XP/ms the next level takes 23,352 ms, shown as "23s". The
        // tracker percent is used even if the typed level differs from the profession's real
        // level.
        if (curLevel > 0) {
            long xpThisLevel = xpRequired(curLevel);
            double pct = sel != null ? class_3532.method_15363(sel.percent, 0, 1) : 0;
            long xpDone = (long)(pct * xpThisLevel);
            long xpLeft = xpThisLevel - xpDone;
            g.method_51433(field_22793, "Lv " + curLevel + " \u2192 " + (curLevel + 1) + ":  " + fmtNum(xpThisLevel)
                    + " XP  (§e" + fmtNum(xpLeft) + " §7remaining§r)", contentX, resY, 0xDDDDDD, false);
            resY += 11;

            if (effectiveRate > 0) {
                long msNext = (long)(xpLeft / effectiveRate);
                g.method_51433(field_22793, "Time to next level: §a" + fmtTime(msNext)
                        + " §8(" + rateSource + " rate§8)", contentX, resY, 0xFFFFFF, false);
                resY += 11;
                // Only targets beyond the next level get a second line; the next level is already
                // covered above.
                if (tarLevel > curLevel + 1) {
                    long totalLeft = xpLeft;
                    // Adds the full requirement of every level from curLevel + 1 up to, but not
                    // including, the target.
                    for (int lv = curLevel + 1; lv < tarLevel; lv++) totalLeft += xpRequired(lv);
                    long msTarget = (long)(totalLeft / effectiveRate);
                    g.method_51433(field_22793, "Time to Lv " + tarLevel + ": §b" + fmtTime(msTarget)
                            + " §8(" + rateSource + " rate§8)", contentX, resY, 0xFFFFFF, false);
                    resY += 11;
                }
            } else {
                g.method_51433(field_22793, "§7Gain XP to generate a rate estimate", contentX, resY, 0x555555, false);
                resY += 11;
            }
        }

        // Divider
        resY += 3;
        g.method_25294(contentX, resY, contentX + contentW, resY + 1, 0xFF2A2A2A);
        resY += 3;

        // Column headers
        g.method_51433(field_22793, "Lv",          contentX,      resY, 0x888888, false);
        g.method_51433(field_22793, "XP to next", contentX + 26, resY, 0x888888, false);
        g.method_51433(field_22793, "Total XP",   contentX + 110, resY, 0x888888, false);
        resY += 11;

        // Per-level table (scrollable)
        int tableH = (contentY + contentH) - resY;
        int visRows = tableH / 11;
        // The table always lists levels 1–100, so the scroll limit depends only on how many rows
        // fit.
        int maxSc = Math.max(0, 100 - visRows);
        calcScrollRow = class_3532.method_15340(calcScrollRow, 0, maxSc);

        g.method_44379(contentX, resY, contentX + contentW, resY + tableH);

        for (int i = 0; i < visRows; i++) {
            int lv = 1 + calcScrollRow + i;
            if (lv > 100) break;
            int rowY = resY + i * 11;

            if (i % 2 == 0)
                g.method_25294(contentX, rowY, contentX + contentW / 2, rowY + 11 - 1, 0x15FFFFFF);

            // The row for the typed current level is highlighted across the full width.
            boolean isCurLv = (lv == curLevel);
            int color = isCurLv ? 0xFFFF66 : 0xCCCCCC;
            if (isCurLv)
                g.method_25294(contentX, rowY, contentX + contentW, rowY + 11 - 1, 0x22FFFF00);

            g.method_51433(field_22793, String.valueOf(lv),         contentX,      rowY, color, false);
            g.method_51433(field_22793, fmtNum(xpRequired(lv)),     contentX + 26, rowY, color, false);
            // Cumulative XP to reach a level, so level 1 shows 0.
            g.method_51433(field_22793, fmtNum(totalXpRequired(lv)),contentX + 110,rowY, color, false);
        }

        g.method_44380();
    }

    // ── Scroll ────────────────────────────────────────────────────────────────────────────

    @Override
    public boolean method_25401(double mx, double my, double sx, double sy) {
        // An open list takes the wheel, one row per notch; its bounds are applied when it is
        // drawn.
        if (openDropdown != null) { openDropdown.scroll += (sy > 0) ? -1 : 1; return true; }
        // Widgets get first refusal with logical coordinates; only then does the active list
        // scroll.
        if (super.method_25401(mx / scale, my / scale, sx, sy)) return true;
        // Three rows per notch, upward for positive sy. Each renderer clamps the row against its
        // own length.
        int delta = sy > 0 ? -3 : 3;
        switch (activeTab) {
            case LOOT     -> lootScrollRow = Math.max(0, lootScrollRow + delta);
            case XP       -> xpScrollRow = Math.max(0, xpScrollRow + delta);
            case LEVEL_CALC -> calcScrollRow = Math.max(0, calcScrollRow + delta);
            case FISHING  -> fishingScrollRow = Math.max(0, fishingScrollRow + delta);
            case SUPPLY   -> supplyScrollRow = Math.max(0, supplyScrollRow + delta);
            case COMMUNITY -> communityScrollRow = Math.max(0, communityScrollRow + delta);
        }
        return true;
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    // ── XP data helpers ───────────────────────────────────────────────────────────────────

    private static final double XP_BASE   = 2500.0;
    /**
     * Growth factor per level in xpRequired; the 36,250 multiplier there is a separate literal.
     */
    private static final double XP_GROWTH = 1.08;

    /** XP to advance from one level to the next: {@code 2500 + 36250 * (1.08^(lvl-1) - 1)}. */
    public static long xpRequired(int level) {
        if (level <= 0) return 0L;
        return Math.round(XP_BASE + 36250.0 * (Math.pow(XP_GROWTH, level - 1) - 1.0));
    }

    /**
     * Sums the requirements of levels below the given one: totalXpRequired(3) = 2,500 + 5,400 =
     * 7,900, and levels 1 or below give 0.
     */
    public static long totalXpRequired(int level) {
        long total = 0L;
        for (int lv = 1; lv < level; lv++) total += xpRequired(lv);
        return total;
    }

    /** Truncates on PIXEL width so text doesn't overflow its box. */
    private String truncatePx(String s, int maxPx) {
        if (field_22793.method_1727(s) <= maxPx) return s;
        while (s.length() > 1 && field_22793.method_1727(s + "\u2026") > maxPx) s = s.substring(0, s.length() - 1);
        return s + "\u2026";
    }

    /** Professions with any recorded progress (known level, live rate or a past XP gain). */
    private List<ProfessionTracker.Entry> allProfessions() {
        List<ProfessionTracker.Entry> out = new ArrayList<>();
        for (ProfessionTracker.Entry e : ProfessionTracker.professions) {
            if (e.level > 0 || e.cachedXpRatePerMs > 0 || e.lastXpGainMs > 0) out.add(e);
        }
        return out;
    }

    /** Professions with a known level. Used by the level calculator. */
    private List<ProfessionTracker.Entry> professionsWithLevel() {
        List<ProfessionTracker.Entry> out = new ArrayList<>();
        for (ProfessionTracker.Entry e : ProfessionTracker.professions)
            if (e.level > 0) out.add(e);
        return out;
    }

    /**
     * Case-insensitive; returns the first match in tracker order, or null for a null or unknown
     * name.
     */
    private ProfessionTracker.Entry findProfession(String name) {
        if (name == null) return null;
        for (ProfessionTracker.Entry e : ProfessionTracker.professions)
            if (e.name.equalsIgnoreCase(name)) return e;
        return null;
    }

    /**
     * Empty or missing boxes give 0, which hides the result lines. Other input is clamped to
     * 1–100, so "0" becomes 1 and "250" becomes 100.
     */
    private static int safeParseLevel(class_342 box) {
        if (box == null || box.method_1882().isEmpty()) return 0;
        try {
            return class_3532.method_15340(Integer.parseInt(box.method_1882()), 1, 100);
        }
        catch (NumberFormatException ignored) { return 0; }
    }

    /**
     * Below 10,000 numbers print in full; 12,345 gives "12.3K" and 2,500,000 gives "2.50M".
     */
    private static String fmtNum(long n) {
        if (n >= 1_000_000) return String.format("%.2fM", n / 1_000_000.0);
        if (n >= 10_000)    return String.format("%.1fK", n / 1_000.0);
        return String.valueOf(n);
    }

    /**
     * Negative durations print "?". Under a minute gives seconds only, under an hour minutes and
     * seconds, otherwise hours and minutes: 3,725,000 ms is "1h 2m".
     */
    private static String fmtTime(long ms) {
        if (ms < 0) return "?";
        long s = ms / 1000;
        if (s < 60) return s + "s";
        long m = s / 60;
        if (m < 60) return m + "m " + (s % 60) + "s";
        long h = m / 60;
        return h + "h " + (m % 60) + "m";
    }
}
