/*
 * Replaces two calls inside the KubeJS animation's animate method with calls routed through
 * ProfilerManager, passing this instance as the key for the animation. Because a redirect replaces
 * the original call, the JavaScript callback runs only if invokeJavaScriptCallback invokes it. The
 * power check still calls PowerUtil.hasPower and returns the result unchanged, reporting it to the
 * profiler first.
 */
package dev.cylavia.palladiumprofiler.mixin;

import dev.cylavia.palladiumprofiler.ProfilerManager;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.threetag.palladium.compat.kubejs.RegisterAnimationsEventJS;
import net.threetag.palladium.power.PowerUtil;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/// Times the JavaScript animation callback and observes the power check that gates it.
@Mixin(value = RegisterAnimationsEventJS.AnimationImpl.class, remap = false)
public abstract class AnimationImplMixin
{
    @Redirect(
            method = "animate",
            at = @At(value = "INVOKE", target = "Lnet/threetag/palladium/compat/kubejs/RegisterAnimationsEventJS$Animate;animate(Lnet/threetag/palladium/compat/kubejs/RegisterAnimationsEventJS$AnimationBuilder;)V")
    )
    private void palladiumProfiler$timeJavaScriptCallback(
            RegisterAnimationsEventJS.Animate callback,
            RegisterAnimationsEventJS.AnimationBuilder builder
    )
    {
        ProfilerManager.invokeJavaScriptCallback(this, callback, builder);
    }

    @Redirect(
            method = "animate",
            at = @At(value = "INVOKE", target = "Lnet/threetag/palladium/power/PowerUtil;hasPower(Lnet/minecraft/world/entity/LivingEntity;Lnet/minecraft/resources/ResourceLocation;)Z")
    )
    private boolean palladiumProfiler$observePowerGate(
            LivingEntity entity,
            ResourceLocation powerId
    )
    {
        // The value is computed once and reused, so the profiler records exactly what animate then
        // branches on.
        var active = PowerUtil.hasPower(entity, powerId);
        ProfilerManager.recordPowerCheck(this, active);
        return active;
    }
}
