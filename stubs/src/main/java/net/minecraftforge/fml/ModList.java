// Stand-in for Forge's net.minecraftforge.fml.ModList: the ids of the loaded mods.
package net.minecraftforge.fml;

import java.util.Set;

/**
 * Empty until set is called, so isLoaded gives false for any id, unlike Forge, which lists the
 * loaded mods.
 */
public final class ModList {
    private static ModList instance = new ModList(Set.of());
    private final Set<String> modIds;

    private ModList(Set<String> modIds) {
        this.modIds = Set.copyOf(modIds);
    }

    public static ModList get() {
        return instance;
    }

    static void set(Set<String> modIds) {
        instance = new ModList(modIds);
    }

    public boolean isLoaded(String modId) {
        return this.modIds.contains(modId);
    }
}
