// Stand-in for Minecraft's com.mojang.blaze3d.platform.InputConstants: the kinds of input a key mapping reads.
package com.mojang.blaze3d.platform;

public final class InputConstants {
    public enum Type {
        KEYSYM,
        SCANCODE,
        MOUSE
    }

    private InputConstants() {
    }
}
