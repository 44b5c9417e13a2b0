// Stand-in for Forge's net.minecraftforge.event.BuildCreativeModeTabContentsEvent: collects the items of one tab.
package net.minecraftforge.event;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraftforge.eventbus.api.Event;

public class BuildCreativeModeTabContentsEvent extends Event {
    private final ResourceKey<CreativeModeTab> tabKey;
    private final List<Item> entries = new ArrayList<>();

    public BuildCreativeModeTabContentsEvent(ResourceKey<CreativeModeTab> tabKey) {
        this.tabKey = tabKey;
    }

    public ResourceKey<CreativeModeTab> getTabKey() {
        return this.tabKey;
    }

    /** Adds the item to the tab. */
    public void m_246326_(Item item) {
        this.entries.add(item);
    }

    /**
     * The items are kept in a plain list here, whereas Forge keeps stacks together with their tab
     * visibility.
     */
    public List<Item> getEntries() {
        return this.entries;
    }
}
