// Stand-in for Minecraft's net.minecraft.world.level.Level: a world with its game time.
package net.minecraft.world.level;

public class Level {
    private long gameTime;

    public long m_46467_() {
        return this.gameTime;
    }

    /** One game tick. */
    public void tick() {
        this.gameTime++;
    }
}
