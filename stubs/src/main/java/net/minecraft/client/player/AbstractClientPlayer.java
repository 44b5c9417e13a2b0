// Stand-in for Minecraft's net.minecraft.client.player.AbstractClientPlayer: a player the client renders.
package net.minecraft.client.player;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.LivingEntity;

public class AbstractClientPlayer extends LivingEntity {
    public AbstractClientPlayer(ClientLevel level) {
        super(level);
    }
}
