// Stand-in for Forge's net.minecraftforge.registries.IForgeRegistry: a registry of game objects by id.
package net.minecraftforge.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public interface IForgeRegistry<V> {
    ResourceKey<Registry<V>> getRegistryKey();

    void register(ResourceLocation id, V value);

    /** The id a value was registered under, or null. */
    ResourceLocation getKey(V value);
}
