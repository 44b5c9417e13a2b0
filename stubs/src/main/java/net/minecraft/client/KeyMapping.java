// Stand-in for Minecraft's net.minecraft.client.KeyMapping: counts the presses of one key until they are consumed.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

public class KeyMapping {
    private final String name;
    private final InputConstants.Type type;
    private final int keyCode;
    private final String category;
    private int clickCount;

    public KeyMapping(String name, InputConstants.Type type, int keyCode, String category) {
        this.name = name;
        this.type = type;
        this.keyCode = keyCode;
        this.category = category;
    }

    /** One press of the key this mapping is bound to. */
    public void press(int code) {
        if (code == this.keyCode) {
            this.clickCount++;
        }
    }

    /** True once for each press not yet consumed. */
    public boolean m_90859_() {
        if (this.clickCount == 0) {
            return false;
        }
        this.clickCount--;
        return true;
    }

    @Override
    public String toString() {
        return this.name + " (" + this.type + " " + this.keyCode + ", " + this.category + ")";
    }
}
