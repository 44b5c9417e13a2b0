// Stand-in for Minecraft's net.minecraft.client.model.HumanoidModel: the pose of a player's model parts.
package net.minecraft.client.model;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.entity.LivingEntity;

public class HumanoidModel<T extends LivingEntity> {
    public final Map<String, Float> pose = new HashMap<>();
}
