/*
 * Client-side startup. It always registers the client config, and only when both Palladium and
 * KubeJS are loaded does it go on to set up the optimizer, the toggle key mapping and two Forge
 * event handler classes. Registering the config first means the settings file exists even when
 * everything else stays inert.
 */
package dev.cylavia.palladiumprofiler;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

final class ClientBootstrap {
    /**
     * Created once and handed to Forge through registerKeyMappings.
     */
    static final KeyMapping OPTIMIZER_TOGGLE_KEY = new KeyMapping(
            "key.palladium_animation_optimizer.toggle",
            InputConstants.Type.KEYSYM,
            298,
            "key.categories.misc"
    );

    static void initialize() {
        ModLoadingContext.get().registerConfig(ModConfig.Type.CLIENT, ClientConfig.SPEC, "palladium-animation-optimizer-client.toml");
        // If either mod is missing, the method returns early, so no commands, tick handlers, key
        // mapping or optimizer setup happen at all.
        if (!ModList.get().isLoaded("palladium") || !ModList.get().isLoaded("kubejs")) {
            PalladiumAnimationProfiler.LOGGER.info("{} Palladium/KubeJS integration is incomplete; optional optimizer remains inert", PalladiumAnimationProfiler.PREFIX);
            return;
        }

        OptimizerManager.initialize();

        // The key mapping goes on the mod bus, while the command, tick and render handlers go on
        // the global Forge bus through their static @SubscribeEvent methods.
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
        modBus.addListener(ClientBootstrap::registerKeyMappings);
        MinecraftForge.EVENT_BUS.register(ClientEvents.class);
        MinecraftForge.EVENT_BUS.register(OptimizerClientEvents.class);
        PalladiumAnimationProfiler.LOGGER.info("{} Production optimizer initialized; profiling is manual-command only",
                PalladiumAnimationProfiler.PREFIX);
    }

    private static void registerKeyMappings(RegisterKeyMappingsEvent event) {
        event.register(OPTIMIZER_TOGGLE_KEY);
    }

    private ClientBootstrap() {
    }
}
