package cody.bgplus.client.talents;

import cody.bgplus.BlockgamePlus;
import cody.bgplus.client.ServerGuard;
import cody.bgplus.client.config.ModConfig;
import cody.bgplus.client.gui.TalentScreen;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.class_1707;
import net.minecraft.class_1713;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_2649;
import net.minecraft.class_310;
import net.minecraft.class_3917;
import net.minecraft.class_3944;
import net.minecraft.class_9290;
import net.minecraft.class_9334;

/**
 * Talent build management: drives the Talents menu through slot clicks to apply saved
 * builds, single increments or a full reset. Each click is confirmed either by the
 * server's chat line or by a content update showing the expected result.
 */
@Environment(EnvType.CLIENT)
public final class TalentsFeature {

    private TalentsFeature() {
    }

    // "You have spent a total of 101 attributes."
    private static final Pattern SPENT_TOTAL =
            Pattern.compile("You have spent a total of (\\d+) attributes\\.");

    private static final long STEP_TIMEOUT_MS = 4000L;

    // === Menu state (rebuilt on every content update) ===
    private static int containerId = -1;
    private static final Map<String, TalentAttribute> attributes = new LinkedHashMap<>();
    private static int reallocSlot = -1;
    private static int availablePoints = -1;
    private static int spentPoints = -1;

    // === Allocation state ===
    private static List<TalentProfile.Step> steps = null; // null when idle
    private static int stepIndex = 0;
    private static String applyingName = null;            // set by a full profile apply
    private static boolean quick = false;
    private static boolean awaitConfirm = false;          // waiting for the click to be confirmed
    private static boolean awaitContent = false;          // waiting for a content update
    private static long deadlineMs = 0L;
    private static boolean retried = false;

    // What the in-flight click is supposed to produce, checked against the next content update.
    private static String expectAttr = null;
    private static int expectSpent = -1;
    private static boolean expectReset = false;

    /**
     * Loads the persisted profile set and registers the allocation watchdog.
     */
    public static void register() {
        TalentProfileStore.get().load();
        ClientTickEvents.END_CLIENT_TICK.register(mc -> {
            if (!isAllocating()) {
                return;
            }
            // With no player (for example after a disconnect), the run is dropped without a chat
            // message, since msg would have nowhere to print.
            if (mc.field_1724 == null) {
                cancelAllocation(false);
                return;
            }
            // The deadline is inclusive, so a step times out only after the full STEP_TIMEOUT_MS
            // has passed.
            if (System.currentTimeMillis() <= deadlineMs) {
                return;
            }
            // A step is re-clicked only while its chat confirmation is still missing. If the chat
            // already confirmed it and only the content update is late, re-clicking would level
            // the attribute twice, so that case goes straight to abort.
            if (!retried && awaitConfirm) {
                // One automatic re-click of the same step before giving up (never of a click the chat confirmed).
                retried = true;
                BlockgamePlus.LOGGER.warn(
                        "[Blockgame+] Talent step {} timed out - retrying once.", stepIndex + 1);
                performStep();
            } else {
                // This is reached after the single retry, or when the chat confirmed a step but no
                // content update followed. steps cannot be null here because isAllocating was
                // checked.
                abort("the server didn't confirm step " + (stepIndex + 1) + "/" + steps.size());
            }
        });
    }

    // === Menu state getters (screen) ===

    /**
     * @return the per-attribute data from the last content update, in slot order
     */
    public static Map<String, TalentAttribute> attributes() {
        return attributes;
    }

    /**
     * @return the "Available Points" readout, or {@code -1} if not seen yet
     */
    public static int availablePoints() {
        return availablePoints;
    }

    /**
     * @return the total-spent readout, or {@code -1} if not seen yet
     */
    public static int spentPoints() {
        return spentPoints;
    }

    /**
     * @return {@code availablePoints + spentPoints}, or {@code -1} if either is unknown
     */
    public static int totalPoints() {
        return (availablePoints >= 0 && spentPoints >= 0) ? (availablePoints + spentPoints) : -1;
    }

    /**
     * @return true while a build switch (or quick increment) is in progress
     */
    public static boolean isAllocating() {
        return steps != null;
    }

    /**
     * @return true if the in-progress run is a quick increment rather than a full profile apply
     */
    public static boolean isQuick() {
        return quick;
    }

    /**
     * @return the profile being applied, or {@code null} for a reset-all, a quick increment or when idle
     */
    public static String applyingName() {
        return applyingName;
    }

    /**
     * @return the index of the step being worked on
     */
    public static int stepIndex() {
        return stepIndex;
    }

    /**
     * @return the number of steps in the current run, or 0 if not running
     */
    public static int stepCount() {
        return steps == null ? 0 : steps.size();
    }

    /**
     * @return true if the reallocate-attributes slot was found on the open menu
     */
    public static boolean hasReallocate() {
        return reallocSlot >= 0;
    }

    // === Callbacks from the mixins ===

    /**
     * Recognizes the Talents menu, stores its id, and opens the mod's screen.
     *
     * @param packet the incoming open-screen packet
     * @return true if the packet was the talents menu and should be suppressed
     */
    public static boolean onOpenScreen(class_3944 packet) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) {
            return false;
        }
        if (!ModConfig.get().talentProfilesEnabled) {
            return false;
        }
        if (!ServerGuard.isAllowed()) {
            return false;
        }
        if (packet.method_17593() != class_3917.field_17327) { // GENERIC_9x6
            return false;
        }
        if (!"Talents".equals(packet.method_17594().getString())) {
            return false;
        }
        containerId = packet.method_17592();
        // Stage the screen handler like the vanilla handler would on a real open, so clicks
        // run off its menu.
        mc.field_1724.field_7512 = class_1707.method_19251(containerId, mc.field_1724.method_31548());
        if (!(mc.field_1755 instanceof TalentScreen)) {
            mc.method_1507(new TalentScreen());
        }
        // Re-opened mid-run: give the pending step a fresh timeout.
        if (isAllocating() && awaitContent) {
            deadlineMs = System.currentTimeMillis() + STEP_TIMEOUT_MS;
        }
        return true;
    }

    /**
     * Re-reads the menu data from a content update sent to the talents container.
     *
     * @param packet the incoming content update
     * @return true if the packet was for the talents container and should be suppressed
     */
    public static boolean onContent(class_2649 packet) {
        if (containerId < 0 || packet.method_11440() != containerId) {
            return false;
        }
        parseItems(packet.method_11441());
        class_310 mc = class_310.method_1551();
        if (mc.field_1755 instanceof TalentScreen ts) {
            ts.onDataChanged();
        }
        // Any content update ends the wait for content, but it only confirms the step when
        // its state shows the result the in-flight click was expected to produce.
        if (isAllocating() && (awaitContent || awaitConfirm)) {
            // Clearing awaitContent here lets maybeAdvance go ahead once the chat line has already
            // cleared awaitConfirm. Whichever of the two signals arrives last moves the run on.
            awaitContent = false;
            // A step counts as done only when the menu shows the expected result: spent is zero
            // after a reset, or the target attribute has reached expectSpent. Any other update
            // clears only awaitContent, so the step still waits for the chat line.
            boolean stateConfirms =
                    (expectReset && spentPoints == 0)
                    || (expectAttr != null
                            && attributes.containsKey(expectAttr)
                            && attributes.get(expectAttr).spent >= expectSpent);
            if (stateConfirms) {
                awaitConfirm = false;
            }
            maybeAdvance();
        }
        return true;
    }

    /**
     * Aborts any in-progress allocation when the screen the mod opened is closed.
     */
    public static void onScreenClosed() {
        if (isAllocating()) {
            cancelAllocation(true);
        }
        // With no container id, content updates that arrive after the close are no longer
        // suppressed or parsed.
        containerId = -1;
    }

    /**
     * Watches game messages for the per-click leveling confirmation.
     *
     * @param plain the stripped message text
     * @return true if the message confirms the in-flight click
     */
    public static boolean onChat(String plain) {
        if (!isAllocating()) {
            return false;
        }
        // Running out of points ends the whole run, and the message is reported as handled even
        // though no step is confirmed.
        if (plain.contains("You do not have 1 attribute point")) {
            abort("ran out of attribute points");
            return true;
        }
        TalentProfile.Step step = currentStep();
        if (step == null) {
            return false;
        }
        boolean confirmed = step.isReset()
                ? plain.contains("You successfully reset your attributes")
                : plain.contains("You successfully leveled up your");
        if (!confirmed) {
            return false;
        }
        awaitConfirm = false;
        // Once the chat line confirms the click, the run may still wait on a content update. That
        // wait gets a full new timeout.
        deadlineMs = System.currentTimeMillis() + STEP_TIMEOUT_MS;
        maybeAdvance();
        return true;
    }

    // === Actions (called from the screen) ===

    /**
     * Starts applying a build based on the currently known attributes.
     *
     * @param profile the build to apply
     * @return true if the switch actually started
     */
    public static boolean applyProfile(TalentProfile profile) {
        class_310 mc = class_310.method_1551();
        // Only one run can be in progress. A run also needs an open Talents container, a player,
        // the reallocate slot and parsed attributes.
        if (isAllocating() || containerId < 0 || mc.field_1724 == null) {
            return false;
        }
        if (reallocSlot < 0 || attributes.isEmpty()) {
            return false;
        }
        List<TalentProfile.Step> built = profile.buildSteps(attributes);
        // An empty plan means the current attributes already match the build. The run state stays
        // idle and the method returns false.
        if (built.isEmpty()) {
            msg("\u00a77[Blockgame+] Already on \u00a7f" + profile.name + "\u00a77.");
            return false;
        }
        steps = built;
        stepIndex = 0;
        applyingName = profile.name;
        quick = false;
        retried = false;
        performStep();
        return true;
    }

    /**
     * Starts a single +1 on the given attribute.
     *
     * @param attr the attribute to level up
     * @return true if it was started
     */
    public static boolean quickIncrement(TalentAttribute attr) {
        if (isAllocating() || containerId < 0 || attr == null) {
            return false;
        }
        // A maxed attribute or too few known points stop the click before any run state is set.
        if (attr.spent >= attr.max) {
            return false;
        }
        // Skip the click when the known available points can't cover the cost; with the
        // readout unknown (-1), let the click through and the chat line will catch any
        // shortfall.
        if (availablePoints >= 0 && availablePoints < attr.cost) {
            return false;
        }
        steps = List.of(TalentProfile.Step.increment(attr.name));
        stepIndex = 0;
        applyingName = null;
        quick = true;
        retried = false;
        performStep();
        return true;
    }

    /**
     * Stops any in-progress allocation.
     *
     * @param notify whether to tell the player in chat
     */
    public static void cancelAllocation(boolean notify) {
        // The expect fields are left as they are. performStep always overwrites them before the
        // next click.
        steps = null;
        applyingName = null;
        quick = false;
        awaitContent = false;
        awaitConfirm = false;
        if (notify) {
            msg("\u00a77[Blockgame+] Build switch cancelled.");
        }
        class_310 mc = class_310.method_1551();
        if (mc.field_1755 instanceof TalentScreen ts) {
            ts.onDataChanged();
        }
    }

    /**
     * Clicks the reallocate button to reset every allocated point at once.
     */
    public static void resetAll() {
        if (isAllocating() || containerId < 0 || reallocSlot < 0) {
            return;
        }
        TalentProfile empty = new TalentProfile("(reset)");
        steps = empty.buildSteps(null); // a single reset step
        stepIndex = 0;
        applyingName = null;
        quick = false;
        retried = false;
        performStep();
    }

    // === Internals ===

    /**
     * @return the step the mod is currently waiting on, or {@code null} when idle
     */
    private static TalentProfile.Step currentStep() {
        return (steps != null && stepIndex < steps.size()) ? steps.get(stepIndex) : null;
    }

    /**
     * Clicks the slot of the step the mod is currently waiting on and starts the watchdog.
     */
    private static void performStep() {
        TalentProfile.Step step = currentStep();
        class_310 mc = class_310.method_1551();
        // Without a step, player, interaction manager or container, the run is cancelled silently
        // rather than aborted with a message.
        if (step == null || mc.field_1724 == null || mc.field_1761 == null || containerId < 0) {
            cancelAllocation(false);
            return;
        }
        int slot;
        if (step.isReset()) {
            slot = reallocSlot;
            expectReset = true;
            expectAttr = null;
            expectSpent = -1;
        } else {
            TalentAttribute attr = attributes.get(step.attrName());
            // An attribute missing from the last update aborts the run with a message instead of
            // clicking a wrong slot.
            if (attr == null) {
                abort("attribute \"" + step.attrName() + "\" wasn't found on the Talents screen");
                return;
            }
            slot = attr.slot;
            expectReset = false;
            expectAttr = attr.name;
            // The expected value is capped at the maximum so a final partial level still confirms.
            // For example, spent 3, cost 2 and max 4 expect 4, not 5.
            expectSpent = Math.min(attr.max, attr.spent + attr.cost);
        }
        awaitConfirm = true;
        awaitContent = true;
        deadlineMs = System.currentTimeMillis() + STEP_TIMEOUT_MS;
        BlockgamePlus.LOGGER.info("[Blockgame+] Talent step {}/{}: {} (slot {}, container {})",
                stepIndex + 1, steps.size(),
                step.isReset() ? "reset" : ("+1 " + step.attrName()), slot, containerId);
        mc.field_1761.method_2906(containerId, slot, 0, class_1713.field_7790, mc.field_1724);
        if (mc.field_1755 instanceof TalentScreen ts) {
            ts.onDataChanged(); // refresh the progress display
        }
    }

    /**
     * Moves to the next step, or finishes when the plan is exhausted.
     */
    private static void maybeAdvance() {
        if (!isAllocating() || awaitConfirm || awaitContent) {
            return;
        }
        stepIndex++;
        // Each step gets its own single retry.
        retried = false;
        if (stepIndex >= steps.size()) {
            finish();
        } else {
            performStep();
        }
    }

    /**
     * Wraps up a finished run.
     */
    private static void finish() {
        // The run details are copied before the state is cleared, because the messages and the
        // store update below still need them.
        String name = applyingName;
        int n = steps.size();
        boolean wasQuick = quick;
        steps = null;
        applyingName = null;
        quick = false;
        // A quick increment keeps no profile name, so the active build is worked out again from
        // the new attributes instead of being set.
        if (wasQuick) {
            evaluateActiveProfile(); // a +1 can turn the built-up attributes into one of the saved builds
        } else if (name != null) {
            TalentProfileStore.get().setActiveProfile(name, false);
            msg("\u00a7a[Blockgame+] Build \u00a7f" + name + "\u00a7a applied (" + n
                    + " click" + (n == 1 ? "" : "s") + ").");
        } else {
            // Only a reset-all reaches this branch. It clears the active build by setting an empty
            // name.
            TalentProfileStore.get().setActiveProfile("", false);
            msg("\u00a7a[Blockgame+] Attributes reset.");
        }
        class_310 mc = class_310.method_1551();
        if (mc.field_1755 instanceof TalentScreen ts) {
            ts.onDataChanged();
        }
    }

    /**
     * Aborts the run and tells the player exactly where it stopped, so the next attempt
     * can pick up where it left off.
     *
     * @param reason a short human-readable cause
     */
    private static void abort(String reason) {
        // at and of are read before steps is cleared, so the message can still report where the
        // run stopped.
        int at = stepIndex + 1;
        int of = (steps == null) ? 0 : steps.size();
        steps = null;
        applyingName = null;
        quick = false;
        awaitContent = false;
        awaitConfirm = false;
        msg("\u00a7c[Blockgame+] Build switch stopped (" + reason + ") at step " + at + "/" + of
                + ". \u00a77Re-open Talents and apply again - it picks up where it left off.");
        class_310 mc = class_310.method_1551();
        if (mc.field_1755 instanceof TalentScreen ts) {
            ts.onDataChanged();
        }
    }

    /**
     * Re-reads a container content update into the menu data.
     *
     * @param items the content update's item stacks, indexed by slot
     */
    private static void parseItems(List<class_1799> items) {
        attributes.clear();
        reallocSlot = -1;
        // A 9x6 chest has 54 slots, and the entries after them are the player's inventory. They
        // are never read as attributes.
        int limit = Math.min(items.size(), 54);
        for (int slot = 0; slot < limit; slot++) {
            class_1799 stack = items.get(slot);
            if (stack.method_7960()) {
                continue;
            }
            if ("Reallocate Attributes".equals(stack.method_7964().getString())) {
                reallocSlot = slot;
                parseSpentTotal(stack);
                continue;
            }
            TalentAttribute attr = TalentAttribute.fromItem(stack, slot);
            if (attr != null) {
                // If two items share a name, the first slot wins. Clicks for that name always go
                // to that slot.
                attributes.putIfAbsent(attr.name, attr);
                // The points-remaining readout is part of the attribute items; remember the
                // newest non-negative value seen.
                int avail = TalentAttribute.availablePointsFrom(stack);
                if (avail >= 0) {
                    // availablePoints and spentPoints are never reset by a content update. An
                    // update without the readout keeps the previous value.
                    availablePoints = avail;
                }
            }
        }
        // The total is stored only when both readouts are known and the total is above zero. A
        // fresh 0 + 0 never overwrites a stored total.
        if (totalPoints() > 0) {
            TalentProfileStore.get().setLastKnownTotalPoints(totalPoints());
        }
        // While a run is in progress, the attributes pass through in-between states. Checking them
        // then would mark the tracked build as diverged on every click.
        if (!isAllocating()) {
            evaluateActiveProfile();
        }
    }

    /**
     * Re-detects which saved build the current attributes match; otherwise marks the
     * tracked build as diverged.
     */
    private static void evaluateActiveProfile() {
        // With no attributes parsed yet, the active build is left as it is rather than marked
        // diverged.
        if (attributes.isEmpty()) {
            return; // no data yet
        }
        TalentProfileStore store = TalentProfileStore.get();
        for (TalentProfile p : store.profiles()) {
            if (p.matches(attributes)) {
                store.setActiveProfile(p.name, false);
                return;
            }
        }
        // Only mark the tracked build as diverged when there IS a tracked build.
        if (!store.activeProfile().isBlank()) {
            store.setActiveProfile(store.activeProfile(), true);
        }
    }

    /**
     * Reads the total-spent readout from the reallocate item's lore.
     *
     * @param stack the reallocate-attributes item
     */
    private static void parseSpentTotal(class_1799 stack) {
        class_9290 lore = stack.method_57824(class_9334.field_49632);
        if (lore == null) {
            return;
        }
        for (class_2561 line : lore.comp_2400()) {
            Matcher m = SPENT_TOTAL.matcher(line.getString());
            // Only the first matching lore line sets spentPoints. If no line matches, the previous
            // value stays.
            if (m.matches()) {
                spentPoints = Integer.parseInt(m.group(1));
                return;
            }
        }
    }

    private static void msg(String text) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 != null) {
            mc.field_1724.method_7353(class_2561.method_43470(text), false);
        }
    }
}
