// Stand-in for Minecraft's net.minecraft.world.item.Item: an item type with its properties.
package net.minecraft.world.item;

public class Item {
    private final Properties properties;

    public Item(Properties properties) {
        this.properties = properties;
    }

    public static class Properties {
    }
}
