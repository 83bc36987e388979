// Stand-in for NeoForge's RegisterEvent, written for this project from the way the mod calls it.
package net.neoforged.neoforge.registries;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Fired on the mod bus once per registry, in {@link #registries()} order (blocks first). */
public class RegisterEvent extends Event implements IModBusEvent {
    private final ResourceKey<? extends Registry<?>> registryKey;
    private final Registry<?> registry;

    public RegisterEvent(ResourceKey<? extends Registry<?>> registryKey, Registry<?> registry) {
        this.registryKey = registryKey;
        this.registry = registry;
    }

    /** The registries the loader fills, in firing order: blocks, items, then the others. */
    @SuppressWarnings("unchecked")
    public static Map<ResourceKey<? extends Registry<?>>, Registry<?>> registries() {
        Map<ResourceKey<? extends Registry<?>>, Registry<?>> ordered = new LinkedHashMap<>();
        ordered.put(Registries.BLOCK, BuiltInRegistries.BLOCK);
        ordered.put(Registries.ITEM, BuiltInRegistries.ITEM);
        for (Registry<?> registry : BuiltInRegistries.REGISTRY)
            ordered.putIfAbsent((ResourceKey<? extends Registry<?>>) registry.key(), registry);
        return ordered;
    }

    @SuppressWarnings("unchecked")
    static <T> Registry<T> registry(ResourceKey<? extends Registry<T>> key) {
        return (Registry<T>) BuiltInRegistries.REGISTRY.get(key.location());
    }

    public ResourceKey<? extends Registry<?>> getRegistryKey() {
        return registryKey;
    }

    /** Registers one value when this event is for {@code key}. */
    @SuppressWarnings("unchecked")
    public <T> void register(ResourceKey<? extends Registry<T>> key, ResourceLocation name, Supplier<T> valueSupplier) {
        if (key.equals(registryKey)) Registry.register((Registry<T>) registry, name, valueSupplier.get());
    }

    /** Runs {@code consumer} with a helper that registers into this registry when it is {@code key}. */
    @SuppressWarnings("unchecked")
    public <T> void register(ResourceKey<? extends Registry<T>> key, Consumer<RegisterHelper<T>> consumer) {
        if (key.equals(registryKey)) consumer.accept((name, value) -> Registry.register((Registry<T>) registry, name, value));
    }

    @FunctionalInterface
    public interface RegisterHelper<T> {
        void register(ResourceLocation name, T value);
    }
}
