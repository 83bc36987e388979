// Stand-in for Minecraft's RegistryAccess, written for this project from the way the mod calls it.
package net.minecraft.core;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** The registries of a level or server: the built-in ones plus data-driven ones (damage types...). */
public interface RegistryAccess extends HolderLookup.Provider {
    <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> key);

    default <E> Registry<E> registryOrThrow(ResourceKey<? extends Registry<? extends E>> key) {
        return this.<E>registry(key).orElseThrow(() -> new IllegalStateException("Missing registry: " + key));
    }

    /** Only the built-in registries. */
    RegistryAccess BUILTIN = new ImmutableRegistryAccess(List.of());

    /** Holds the given registries and falls back to BuiltInRegistries for the others. */
    final class ImmutableRegistryAccess implements RegistryAccess {
        private final Map<ResourceLocation, Registry<?>> registries = new LinkedHashMap<>();

        public ImmutableRegistryAccess(List<? extends Registry<?>> registries) {
            for (Registry<?> registry : registries) this.registries.put(registry.key().location(), registry);
        }

        @Override
        @SuppressWarnings("unchecked")
        public <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> key) {
            Registry<?> found = registries.get(key.location());
            // Minecraft's ImmutableRegistryAccess has no such fallback and answers empty for a
            // registry it was not given.
            if (found == null) found = BuiltInRegistries.REGISTRY.get(key.location());
            return Optional.ofNullable((Registry<E>) found);
        }
    }
}
