// Stand-in for Minecraft's net.minecraft.client.multiplayer.ClientLevel: the world the client shows.
package net.minecraft.client.multiplayer;

import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
}
