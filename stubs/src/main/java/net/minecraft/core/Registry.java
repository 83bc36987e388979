// Stand-in for Minecraft's Registry, written for this project from the way the mod calls it.
package net.minecraft.core;

import com.mojang.serialization.Codec;
import java.util.Optional;
import java.util.Set;
import javax.annotation.Nullable;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

/** A registry of values by id, iterated in registration order; MappedRegistry is the implementation. */
public interface Registry<T> extends Iterable<T> {
    ResourceKey<? extends Registry<T>> key();

    /** Throws IllegalStateException for an id or value already registered. */
    Holder.Reference<T> register(ResourceKey<T> key, T value);

    /** The value, else the registry's default value (if it has one), else null. */
    @Nullable T get(@Nullable ResourceLocation location);
    /** The id of a value; a defaulted registry answers its default id for unknown values. */
    @Nullable ResourceLocation getKey(T value);
    boolean containsKey(ResourceLocation location);
    Set<ResourceLocation> keySet();
    Optional<Holder.Reference<T>> getHolder(ResourceLocation location);
    /** The members of a tag, as bound by the data loading (empty when unbound). */
    Iterable<Holder<T>> getTagOrEmpty(TagKey<T> tag);
    /** Reads and writes values as their id string; unknown ids and values are errors. */
    Codec<T> byNameCodec();

    default Holder.Reference<T> getHolderOrThrow(ResourceKey<T> key) {
        return getHolder(key.location()).orElseThrow(() -> new IllegalStateException("Missing key in " + key() + ": " + key));
    }

    static <T> T register(Registry<? super T> registry, String name, T value) {
        return register(registry, ResourceLocation.parse(name), value);
    }

    static <T> T register(Registry<? super T> registry, ResourceLocation name, T value) {
        add(registry, name, value);
        return value;
    }

    @SuppressWarnings("unchecked")
    private static <V> void add(Registry<V> registry, ResourceLocation name, Object value) {
        registry.register(ResourceKey.create(registry.key(), name), (V) value);
    }
}
