// Stand-in for Palladium's PalladiumAnimationRegistry: a resource reload listener that holds the registered
// animations and runs them for each rendered player.
package net.threetag.palladium.client.model.animation;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiConsumer;

import dev.latvian.mods.kubejs.script.ScriptManager;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.profiling.ProfilerFiller;
import net.threetag.palladium.compat.kubejs.RegisterAnimationsEventJS;

public class PalladiumAnimationRegistry {
    public static final PalladiumAnimationRegistry INSTANCE = new PalladiumAnimationRegistry();
    private static final Map<ResourceLocation, PalladiumAnimation> ANIMATIONS = new LinkedHashMap<>();

    /** Clears the animations, then runs the client scripts, which register them again. */
    public void apply(Map<ResourceLocation, ?> resources, ResourceManager resourceManager, ProfilerFiller profiler) {
        ANIMATIONS.clear();
        try {
            ScriptManager.runClientScripts(new RegisterAnimationsEventJS(this));
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    public void registerAnimation(ResourceLocation id, PalladiumAnimation animation) {
        ANIMATIONS.put(id, animation);
    }

    public static void forEach(AbstractClientPlayer player, HumanoidModel<?> model, PalladiumAnimation.FirstPersonContext firstPersonContext, float partialTicks, BiConsumer<PalladiumAnimation, PalladiumAnimation.Builder> consumer) {
        for (PalladiumAnimation animation : ANIMATIONS.values()) {
            PalladiumAnimation.Builder builder = new PalladiumAnimation.Builder();
            animation.animate(builder, player, model, firstPersonContext, partialTicks);
            consumer.accept(animation, builder);
        }
    }

    public static void forEach(AbstractClientPlayer player, HumanoidModel<?> model, PalladiumAnimation.FirstPersonContext firstPersonContext, float partialTicks, BiConsumer<PalladiumAnimation, PalladiumAnimation.Builder> consumer, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        for (PalladiumAnimation animation : ANIMATIONS.values()) {
            PalladiumAnimation.Builder builder = new PalladiumAnimation.Builder();
            animation.animate(builder, player, model, firstPersonContext, partialTicks);
            consumer.accept(animation, builder);
        }
    }
}
