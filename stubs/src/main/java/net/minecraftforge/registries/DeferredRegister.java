// Stand-in for Forge's net.minecraftforge.registries.DeferredRegister: entries created under modId:name when the
// mod bus it is attached to runs the registration step.
package net.minecraftforge.registries;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.IEventBus;

public class DeferredRegister<T> {
    private final ResourceKey<? extends Registry<T>> registryKey;
    private final String modId;
    private final Map<RegistryObject<? extends T>, Supplier<? extends T>> entries = new LinkedHashMap<>();

    private DeferredRegister(ResourceKey<? extends Registry<T>> registryKey, String modId) {
        this.registryKey = registryKey;
        this.modId = modId;
    }

    public static <B> DeferredRegister<B> create(IForgeRegistry<B> registry, String modId) {
        return new DeferredRegister<>(registry.getRegistryKey(), modId);
    }

    public static <B> DeferredRegister<B> create(ResourceKey<? extends Registry<B>> key, String modId) {
        return new DeferredRegister<>(key, modId);
    }

    public <I extends T> RegistryObject<I> register(String name, Supplier<? extends I> supplier) {
        // A repeated name is not refused here but fails later in ForgeRegistry.register, whereas
        // Forge's DeferredRegister throws at once.
        RegistryObject<I> entry = new RegistryObject<>(new ResourceLocation(this.modId, name));
        this.entries.put(entry, supplier);
        return entry;
    }

    public void register(IEventBus bus) {
        // Attaching to a second bus is allowed here, whereas Forge throws.
        bus.addListener(this::addEntries);
    }

    @SuppressWarnings("unchecked")
    private void addEntries(RegisterEvent event) {
        IForgeRegistry<T> registry = ForgeRegistry.of(this.registryKey);
        this.entries.forEach((entry, supplier) -> {
            T value = supplier.get();
            registry.register(entry.getId(), value);
            ((RegistryObject<T>) entry).bind(value);
        });
    }
}
