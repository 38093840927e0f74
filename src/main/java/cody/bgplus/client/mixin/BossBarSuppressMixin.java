/*
 * Hides selected boss bars by redirecting the Map.values() call in the boss-bar overlay's render
 * method. The redirect returns the bars whose UUID is not in
 * ProfessionFeature.suppressedBossBarUuids.
 */
package cody.bgplus.client.mixin;

import cody.bgplus.client.features.ProfessionFeature;

import java.util.Collection;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_337;
import net.minecraft.class_345;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Leaves the XP boss bars in {@link ProfessionFeature#suppressedBossBarUuids} out of the
 * boss-bar overlay (xpTrackerSuppressBossBars).
 */
@Environment(EnvType.CLIENT)
@Mixin(class_337.class)
public class BossBarSuppressMixin {

    /**
     * Filtering entrySet keeps the UUID keys available for the check; a new list is built on each
     * call, so the overlay's own map is left unchanged.
     */
    @Redirect(method = "method_1796", at = @At(value = "INVOKE", target = "Ljava/util/Map;values()Ljava/util/Collection;"))
    private Collection<class_345> bgplus$skipSuppressed(Map<UUID, class_345> bars) {
        return bars.entrySet().stream().filter(e -> !ProfessionFeature.suppressedBossBarUuids.contains(e.getKey()))
                .map(Map.Entry::getValue).toList();
    }
}
