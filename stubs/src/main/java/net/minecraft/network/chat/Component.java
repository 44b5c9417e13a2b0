// Stand-in for Minecraft's net.minecraft.network.chat.Component: chat text.
package net.minecraft.network.chat;

public interface Component {
    String getString();

    static Component m_237113_(String text) {
        return () -> text;
    }
}
