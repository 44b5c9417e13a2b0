// Stand-in for Forge's net.minecraftforge.fml.ModLoadingContext: the mod being constructed, with its mod bus.
package net.minecraftforge.fml;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.config.ModConfig;

public final class ModLoadingContext {
    private static ModLoadingContext current;
    private final String modId;
    private final IEventBus modEventBus;

    private ModLoadingContext(String modId, IEventBus modEventBus) {
        this.modId = modId;
        this.modEventBus = modEventBus;
    }

    /**
     * There is one static context shared by every thread, replaced by each begin, whereas Forge
     * keeps one per thread.
     */
    public static ModLoadingContext get() {
        return current;
    }

    static void begin(String modId, IEventBus modEventBus) {
        current = new ModLoadingContext(modId, modEventBus);
    }

    public IEventBus getModEventBus() {
        return this.modEventBus;
    }

    public void registerConfig(ModConfig.Type type, ForgeConfigSpec spec, String fileName) {
        ModConfig.CONFIGS.add(new ModConfig(type, spec, fileName, this.modId));
    }
}
