// Stand-in for Palladium's PalladiumAnimation: an animation that places part data into a builder for one player.
package net.threetag.palladium.client.model.animation;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.player.AbstractClientPlayer;

public abstract class PalladiumAnimation {
    public abstract void animate(Builder builder, AbstractClientPlayer player, HumanoidModel<?> model, FirstPersonContext firstPersonContext, float partialTicks);

    /** The part data one animation places, by part name. */
    public static class Builder {
        private final Map<String, Float> animationData = new LinkedHashMap<>();

        public Map<String, Float> getAnimationData() {
            return this.animationData;
        }
    }

    /** NONE for the player model; the hand contexts for the first-person arms. */
    public enum FirstPersonContext {
        NONE,
        MAIN_HAND,
        OFF_HAND;

        public boolean firstPerson() {
            return this != NONE;
        }
    }
}
