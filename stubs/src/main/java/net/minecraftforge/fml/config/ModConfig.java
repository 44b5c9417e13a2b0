// Stand-in for Forge's net.minecraftforge.fml.config.ModConfig: a config file a mod registered.
package net.minecraftforge.fml.config;

import java.util.ArrayList;
import java.util.List;

import net.minecraftforge.common.ForgeConfigSpec;

public record ModConfig(Type type, ForgeConfigSpec spec, String fileName, String modId) {
    /** Every config registered, in registration order. */
    public static final List<ModConfig> CONFIGS = new ArrayList<>();

    public enum Type {
        COMMON,
        CLIENT,
        SERVER
    }
}
