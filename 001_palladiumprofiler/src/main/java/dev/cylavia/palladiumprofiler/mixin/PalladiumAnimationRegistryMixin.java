/*
 * Hooks PalladiumAnimationRegistry at four points and forwards each to static ProfilerManager
 * methods. The manager is notified at the start of each resource reload, and each
 * registerAnimation call is reported with its id and animation once it finishes. Both forEach
 * overloads are bracketed by beginDispatcher on entry and endDispatcher on return. Inside them,
 * each animation's animate call is replaced by ProfilerManager.invokeAnimation, so per-animation
 * timing always happens inside an open dispatcher scope.
 */
package dev.cylavia.palladiumprofiler.mixin;

import dev.cylavia.palladiumprofiler.ProfilerManager;

import java.util.Map;
import java.util.function.BiConsumer;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.profiling.ProfilerFiller;
import net.threetag.palladium.client.model.animation.PalladiumAnimation;
import net.threetag.palladium.client.model.animation.PalladiumAnimationRegistry;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/// Captures registered animations, times their invocation and scopes each dispatcher run in Palladium's animation
/// registry.
@Mixin(value = PalladiumAnimationRegistry.class, remap = false)
public abstract class PalladiumAnimationRegistryMixin
{
    /**
     * These are JVM descriptors for the two forEach overloads; they must match the target
     * signatures exactly for the injections and the redirect to find them.
     */
    private static final String FOREACH_SIMPLE = "forEach(Lnet/minecraft/client/player/AbstractClientPlayer;Lnet/minecraft/client/model/HumanoidModel;Lnet/threetag/palladium/client/model/animation/PalladiumAnimation$FirstPersonContext;FLjava/util/function/BiConsumer;)V";
    private static final String FOREACH_WITH_LIMBS = "forEach(Lnet/minecraft/client/player/AbstractClientPlayer;Lnet/minecraft/client/model/HumanoidModel;Lnet/threetag/palladium/client/model/animation/PalladiumAnimation$FirstPersonContext;FLjava/util/function/BiConsumer;FFFFF)V";

    /**
     * Runs at HEAD, before the registry's own reload logic, so the manager hears about the reload
     * before that logic runs.
     */
    @Inject(
            method = "apply(Ljava/util/Map;Lnet/minecraft/server/packs/resources/ResourceManager;Lnet/minecraft/util/profiling/ProfilerFiller;)V",
            at = @At("HEAD")
    )
    private void palladiumProfiler$registryReload(
            Map<ResourceLocation, ?> resources,
            ResourceManager resourceManager,
            ProfilerFiller profiler,
            CallbackInfo callbackInfo
    )
    {
        ProfilerManager.onRegistryReload();
    }

    /**
     * Runs at TAIL, after the registration body completes, so the manager sees an animation only
     * once the registry has processed it.
     */
    @Inject(
            method = "registerAnimation",
            at = @At("TAIL")
    )
    private void palladiumProfiler$captureRegistration(
            ResourceLocation id,
            PalladiumAnimation animation,
            CallbackInfo callbackInfo
    )
    {
        ProfilerManager.onAnimationRegistered(id, animation);
    }

    /**
     * A single redirect serves both overloads; the animation runs only if invokeAnimation calls
     * animate with the arguments it receives.
     */
    @Redirect(
            method = {FOREACH_SIMPLE, FOREACH_WITH_LIMBS},
            at = @At(value = "INVOKE", target = "Lnet/threetag/palladium/client/model/animation/PalladiumAnimation;animate(Lnet/threetag/palladium/client/model/animation/PalladiumAnimation$Builder;Lnet/minecraft/client/player/AbstractClientPlayer;Lnet/minecraft/client/model/HumanoidModel;Lnet/threetag/palladium/client/model/animation/PalladiumAnimation$FirstPersonContext;F)V")
    )
    private static void palladiumProfiler$timeRegisteredAnimation(
            PalladiumAnimation animation,
            PalladiumAnimation.Builder builder,
            AbstractClientPlayer player,
            HumanoidModel<?> model,
            PalladiumAnimation.FirstPersonContext context,
            float partialTicks
    )
    {
        ProfilerManager.invokeAnimation(animation, builder, player, model, context, partialTicks);
    }

    /**
     * This HEAD hook pairs with the RETURN hook below; RETURN points cover normal returns, not
     * exits by a thrown exception.
     */
    @Inject(method = FOREACH_SIMPLE, at = @At("HEAD"))
    private static void palladiumProfiler$beginSimpleDispatcher(
            AbstractClientPlayer player,
            HumanoidModel<?> model,
            PalladiumAnimation.FirstPersonContext context,
            float partialTicks,
            BiConsumer<?, ?> output,
            CallbackInfo callbackInfo
    )
    {
        ProfilerManager.beginDispatcher(context);
    }

    @Inject(method = FOREACH_SIMPLE, at = @At("RETURN"))
    private static void palladiumProfiler$endSimpleDispatcher(
            AbstractClientPlayer player,
            HumanoidModel<?> model,
            PalladiumAnimation.FirstPersonContext context,
            float partialTicks,
            BiConsumer<?, ?> output,
            CallbackInfo callbackInfo
    )
    {
        ProfilerManager.endDispatcher();
    }

    /**
     * This hook mirrors the simple pairing; the extra limb and head arguments are declared only to
     * match the target overload's signature and are not used.
     */
    @Inject(method = FOREACH_WITH_LIMBS, at = @At("HEAD"))
    private static void palladiumProfiler$beginLimbDispatcher(
            AbstractClientPlayer player,
            HumanoidModel<?> model,
            PalladiumAnimation.FirstPersonContext context,
            float partialTicks,
            BiConsumer<?, ?> output,
            float limbSwing,
            float limbSwingAmount,
            float ageInTicks,
            float netHeadYaw,
            float headPitch,
            CallbackInfo callbackInfo
    )
    {
        ProfilerManager.beginDispatcher(context);
    }

    /**
     * Closes the scope that the limb overload's HEAD hook opened.
     */
    @Inject(method = FOREACH_WITH_LIMBS, at = @At("RETURN"))
    private static void palladiumProfiler$endLimbDispatcher(
            AbstractClientPlayer player,
            HumanoidModel<?> model,
            PalladiumAnimation.FirstPersonContext context,
            float partialTicks,
            BiConsumer<?, ?> output,
            float limbSwing,
            float limbSwingAmount,
            float ageInTicks,
            float netHeadYaw,
            float headPitch,
            CallbackInfo callbackInfo
    )
    {
        ProfilerManager.endDispatcher();
    }
}
