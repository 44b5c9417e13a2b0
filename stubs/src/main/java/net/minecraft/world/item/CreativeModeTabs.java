// Stand-in for Minecraft's net.minecraft.world.item.CreativeModeTabs: the keys of the vanilla tabs.
package net.minecraft.world.item;

import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class CreativeModeTabs {
    public static final ResourceKey<CreativeModeTab> BUILDING_BLOCKS = ResourceKey.create(Registries.f_279569_, new ResourceLocation("minecraft", "building_blocks"));
    /** minecraft:ingredients */
    public static final ResourceKey<CreativeModeTab> f_256968_ = ResourceKey.create(Registries.f_279569_, new ResourceLocation("minecraft", "ingredients"));
    /**
     * Lists only two tabs, where Minecraft has many more vanilla creative tabs.
     */
    public static final List<ResourceKey<CreativeModeTab>> VANILLA_TABS = List.of(BUILDING_BLOCKS, f_256968_);

    private CreativeModeTabs() {
    }
}
