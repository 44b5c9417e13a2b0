// Stand-in for Minecraft's net.minecraft.client.player.LocalPlayer: the player at this client; chat goes to stdout.
package net.minecraft.client.player;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;

public class LocalPlayer extends AbstractClientPlayer {
    public LocalPlayer(ClientLevel level) {
        super(level);
    }

    /** Shows a chat line (or, with actionBar, the line above the hotbar). */
    public void m_5661_(Component message, boolean actionBar) {
        System.out.println((actionBar ? "[ACTIONBAR] " : "[CHAT] ") + message.getString());
    }
}
