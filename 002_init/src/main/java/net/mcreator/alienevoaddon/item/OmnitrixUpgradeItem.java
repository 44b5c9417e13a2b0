/*
 * An item with default properties and no overridden behaviour of its own.
 */
package net.mcreator.alienevoaddon.item;

import net.minecraft.world.item.Item;

public class OmnitrixUpgradeItem extends Item {
	public OmnitrixUpgradeItem() {
		super(new Item.Properties());
	}
}
