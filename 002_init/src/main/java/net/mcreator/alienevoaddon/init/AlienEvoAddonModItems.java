/*
 * Registers one item, omnitrix_upgrade, in a deferred item register for the alien_evo_addon
 * namespace; OmnitrixUpgradeItem is only constructed when the register runs.
 */
package net.mcreator.alienevoaddon.init;

import net.mcreator.alienevoaddon.item.OmnitrixUpgradeItem;
import net.minecraft.world.item.Item;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public class AlienEvoAddonModItems {
	public static final DeferredRegister<Item> REGISTRY = DeferredRegister.create(ForgeRegistries.ITEMS, "alien_evo_addon");
	/**
	 * The supplier defers construction, so get() on this RegistryObject fails if it is called
	 * before item registration has completed.
	 */
	public static final RegistryObject<Item> OMNITRIX_UPGRADE = REGISTRY.register("omnitrix_upgrade", () -> new OmnitrixUpgradeItem());
}
