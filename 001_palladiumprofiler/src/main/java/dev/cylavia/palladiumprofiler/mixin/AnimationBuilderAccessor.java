/*
 * Mixin accessor interface that the wrapper class implements at runtime, so casting a wrapper
 * instance to this type and calling the getter returns its wrapped builder field.
 */
package dev.cylavia.palladiumprofiler.mixin;

import net.threetag.palladium.client.model.animation.PalladiumAnimation;
import net.threetag.palladium.compat.kubejs.RegisterAnimationsEventJS;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/// Accesses the wrapped animation builder inside Palladium's KubeJS wrapper.
@Mixin(value = RegisterAnimationsEventJS.AnimationBuilder.class, remap = false)
public interface AnimationBuilderAccessor
{
    @Accessor("builder")
    PalladiumAnimation.Builder palladiumProfiler$getBuilder();
}
