/*
 * Listens on the mod event bus while creative tab contents are built, and adds the
 * omnitrix_upgrade item to one existing tab; the tab register declared here gets no entries here.
 */
package net.mcreator.alienevoaddon.init;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.DeferredRegister;

@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.MOD)
public class AlienEvoAddonModTabs {
	public static final DeferredRegister<CreativeModeTab> REGISTRY = DeferredRegister.create(Registries.f_279569_, "alien_evo_addon");

	@SubscribeEvent
	public static void buildTabContentsVanilla(BuildCreativeModeTabContentsEvent tabData) {
		// The event fires for each tab, so this key check keeps the item out of every tab except
		// the one keyed CreativeModeTabs.f_256968_.
		if (tabData.getTabKey() == CreativeModeTabs.f_256968_) {
			// Resolving the RegistryObject inside the event keeps get() after item registration.
			tabData.m_246326_(AlienEvoAddonModItems.OMNITRIX_UPGRADE.get());
		}
	}
}
