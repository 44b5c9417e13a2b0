// Stand-in for Minecraft's net.minecraft.server.packs.resources.ResourceManager: a type only.
package net.minecraft.server.packs.resources;

public interface ResourceManager {
}
