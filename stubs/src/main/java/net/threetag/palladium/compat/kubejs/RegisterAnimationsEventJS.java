// Stand-in for Palladium's KubeJS event RegisterAnimationsEventJS: the `event` a script sees, registering animations
// whose callbacks are JavaScript functions.
package net.threetag.palladium.compat.kubejs;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceLocation;
import net.threetag.palladium.client.model.animation.PalladiumAnimation;
import net.threetag.palladium.client.model.animation.PalladiumAnimationRegistry;
import net.threetag.palladium.power.PowerUtil;

public class RegisterAnimationsEventJS {
    private final PalladiumAnimationRegistry registry;

    public RegisterAnimationsEventJS(PalladiumAnimationRegistry registry) {
        this.registry = registry;
    }

    public void register(String id, Animate animate) {
        this.registry.registerAnimation(parse(id), new AnimationImpl(animate, null));
    }

    public void registerForPower(String id, String powerId, Animate animate) {
        this.registry.registerAnimation(parse(id), new AnimationImpl(animate, parse(powerId)));
    }

    private static ResourceLocation parse(String id) {
        ResourceLocation location = ResourceLocation.m_135820_(id);
        if (location == null) {
            throw new IllegalArgumentException("Invalid id: " + id);
        }
        return location;
    }

    @FunctionalInterface
    public interface Animate {
        void animate(AnimationBuilder builder);
    }

    /** What a script's callback gets: the player, the context, and a setter for part data. */
    public static class AnimationBuilder {
        private final PalladiumAnimation.Builder builder;
        private final AbstractClientPlayer player;
        private final PalladiumAnimation.FirstPersonContext firstPersonContext;

        public AnimationBuilder(PalladiumAnimation.Builder builder, AbstractClientPlayer player, PalladiumAnimation.FirstPersonContext firstPersonContext) {
            this.builder = builder;
            this.player = player;
            this.firstPersonContext = firstPersonContext;
        }

        public AbstractClientPlayer getPlayer() {
            return this.player;
        }

        public PalladiumAnimation.FirstPersonContext getFirstPersonContext() {
            return this.firstPersonContext;
        }

        public AnimationBuilder set(String part, float value) {
            this.builder.getAnimationData().put(part, value);
            return this;
        }
    }

    public static class AnimationImpl extends PalladiumAnimation {
        private final Animate animate;
        private final ResourceLocation powerId;

        public AnimationImpl(Animate animate, ResourceLocation powerId) {
            this.animate = animate;
            this.powerId = powerId;
        }

        @Override
        public void animate(Builder builder, AbstractClientPlayer player, HumanoidModel<?> model, FirstPersonContext firstPersonContext, float partialTicks) {
            if (this.powerId != null && !PowerUtil.hasPower(player, this.powerId)) {
                return;
            }
            this.animate.animate(new AnimationBuilder(builder, player, firstPersonContext));
        }
    }
}
