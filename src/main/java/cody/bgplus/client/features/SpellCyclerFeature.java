package cody.bgplus.client.features;

import cody.bgplus.client.CooldownTracker;
import cody.bgplus.client.ServerGuard;
import cody.bgplus.client.config.ModConfig;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.class_1661;
import net.minecraft.class_1799;
import net.minecraft.class_310;

/**
 * Spell cycler (toggled with key.bgplus.toggle_spell_cycler / spellCyclerEnabled): after each
 * cast with the use key the selected hotbar slot moves on to the next filled slot, so the next
 * press casts the next spell. spellCycleTrigger INDIVIDUAL cycles once per press; HOLD keeps
 * casting and cycling while the key is held. spellCycleDirection picks right, left or
 * back-and-forth; spellCycleRespectCooldown skips items whose cooldown is still running
 * (off = "machine gun").
 * <p>
 * Every cast is remembered briefly so the "[CD] …s Cooldown Remaining" line that follows is
 * credited to the item that was cast, not the one the cycler has already switched to.
 */
@Environment(EnvType.CLIENT)
public class SpellCyclerFeature {

    private static final long RECENT_CAST_MS = 3000;
    private static final int HOLD_INTERVAL_TICKS = 4;

    private static class_1799 lastCast = null;
    private static long lastCastMs = 0;

    private boolean wasUseDown = false;
    private int holdTicks = 0;
    private int bounce = 1;

    public void register() {
        ClientTickEvents.END_CLIENT_TICK.register(this::onTick);
    }

    /** The item cast within the last few seconds, or null. */
    public static class_1799 recentCastItem() {
        return lastCast != null && System.currentTimeMillis() - lastCastMs < RECENT_CAST_MS ? lastCast : null;
    }

    private void onTick(class_310 mc) {
        if (mc.field_1724 == null || mc.field_1755 != null || !ServerGuard.isAllowed()) {
            wasUseDown = false;
            return;
        }
        boolean down = mc.field_1690.field_1904.method_1434();
        boolean pressed = down && !wasUseDown;
        wasUseDown = down;
        ModConfig cfg = ModConfig.get();
        boolean cast;
        if (pressed) {
            holdTicks = 0;
            cast = true;
        } else {
            cast = down && cfg.spellCyclerEnabled && cfg.spellCycleTrigger == ModConfig.SpellCycleTrigger.HOLD
                    && ++holdTicks % HOLD_INTERVAL_TICKS == 0;
        }
        if (!cast) return;
        class_1799 held = mc.field_1724.method_6047();
        if (held.method_7960()) return;
        lastCast = held.method_7972();
        lastCastMs = System.currentTimeMillis();
        if (cfg.spellCyclerEnabled) cycle(mc.field_1724.method_31548(), cfg);
    }

    /** Moves the selected hotbar slot to the next filled (and, if asked, ready) slot. */
    private void cycle(class_1661 inv, ModConfig cfg) {
        List<Integer> slots = new ArrayList<>();
        for (int i = 0; i < 9; i++) {
            class_1799 s = inv.method_5438(i);
            if (s.method_7960()) continue;
            if (cfg.spellCycleRespectCooldown && i != inv.field_7545 && CooldownTracker.remaining(s) > 0f) continue;
            slots.add(i);
        }
        if (slots.size() < 2) return;
        int pos = Math.max(0, slots.indexOf(inv.field_7545));
        int step = switch (cfg.spellCycleDirection) {
            case RIGHT -> 1;
            case LEFT -> -1;
            case BACK_AND_FORTH -> {
                if (pos + bounce < 0 || pos + bounce >= slots.size()) bounce = -bounce;
                yield bounce;
            }
        };
        inv.field_7545 = slots.get(Math.floorMod(pos + step, slots.size()));
    }
}
