// Stand-in for Palladium's PowerUtil: which powers an entity holds.
package net.threetag.palladium.power;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

public final class PowerUtil {
    private static final Map<LivingEntity, Set<ResourceLocation>> POWERS = new WeakHashMap<>();

    public static boolean hasPower(LivingEntity entity, ResourceLocation powerId) {
        return POWERS.getOrDefault(entity, Set.of()).contains(powerId);
    }

    /** Gives the entity the power, or takes it away; true when the entity holds it afterwards. */
    public static boolean togglePower(LivingEntity entity, ResourceLocation powerId) {
        Set<ResourceLocation> powers = POWERS.computeIfAbsent(entity, ignored -> new HashSet<>());
        return powers.remove(powerId) ? false : powers.add(powerId);
    }

    private PowerUtil() {
    }
}
