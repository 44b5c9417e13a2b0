// Stand-in for Minecraft's net.minecraft.world.item.CreativeModeTab: a type only; tab contents are built by event.
package net.minecraft.world.item;

public class CreativeModeTab {
}
