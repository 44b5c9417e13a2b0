/*
 * Mod entry point: its constructor attaches the item and creative-tab deferred registers to the
 * mod event bus, so their entries are created during mod loading.
 */
package net.mcreator.alienevoaddon;

import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.eventbus.api.IEventBus;

import net.mcreator.alienevoaddon.init.AlienEvoAddonModTabs;
import net.mcreator.alienevoaddon.init.AlienEvoAddonModItems;

@Mod("alien_evo_addon")
public class AlienEvoAddonMod {
	public AlienEvoAddonMod() {
		IEventBus bus = FMLJavaModLoadingContext.get().getModEventBus();
		AlienEvoAddonModItems.REGISTRY.register(bus);
		AlienEvoAddonModTabs.REGISTRY.register(bus);
	}
}
