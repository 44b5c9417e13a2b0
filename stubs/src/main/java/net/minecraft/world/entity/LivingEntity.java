// Stand-in for Minecraft's net.minecraft.world.entity.LivingEntity: an entity in a level.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public class LivingEntity {
    private final Level level;

    public LivingEntity(Level level) {
        this.level = level;
    }

    public Level m_9236_() {
        return this.level;
    }
}
