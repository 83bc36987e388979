// Stand-in for Minecraft's Registry, written for this project from the way the mod calls it.
package net.minecraft.core;

import com.mojang.serialization.Codec;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;
import javax.annotation.Nullable;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

/** A registry of values by id; MappedRegistry is the implementation. */
public interface Registry<T> extends Iterable<T> {
    ResourceKey<? extends Registry<T>> key();

    Holder.Reference<T> register(ResourceKey<T> key, T value);

    /** The value, or the registry's default (if it has one) or null when absent. */
    @Nullable T get(@Nullable ResourceLocation location);
    @Nullable T get(@Nullable ResourceKey<T> key);
    /** The id of a value; a defaulted registry answers its default id for unknown values. */
    @Nullable ResourceLocation getKey(T value);
    Optional<ResourceKey<T>> getResourceKey(T value);
    boolean containsKey(ResourceLocation location);
    boolean containsKey(ResourceKey<T> key);
    Set<ResourceLocation> keySet();
    Set<ResourceKey<T>> registryKeySet();
    Set<Map.Entry<ResourceKey<T>, T>> entrySet();
    Optional<Holder.Reference<T>> getHolder(ResourceKey<T> key);
    Optional<Holder.Reference<T>> getHolder(ResourceLocation location);
    Holder<T> wrapAsHolder(T value);
    Stream<Holder.Reference<T>> holders();
    Iterable<Holder<T>> getTagOrEmpty(TagKey<T> tag);
    int getId(@Nullable T value);
    @Nullable T byId(int id);
    int size();
    /** Reads and writes values as their id string. */
    Codec<T> byNameCodec();

    default Optional<T> getOptional(@Nullable ResourceLocation location) { return getHolder(location).map(Holder::value); }
    default Optional<T> getOptional(@Nullable ResourceKey<T> key) { return getHolder(key).map(Holder::value); }
    default T getOrThrow(ResourceKey<T> key) { return getOptional(key).orElseThrow(() -> new IllegalStateException("Missing key in " + key() + ": " + key)); }
    default Holder.Reference<T> getHolderOrThrow(ResourceKey<T> key) { return getHolder(key).orElseThrow(() -> new IllegalStateException("Missing key in " + key() + ": " + key)); }
    default Stream<T> stream() { return holders().map(Holder::value); }

    default HolderLookup.RegistryLookup<T> asLookup() {
        Registry<T> self = this;
        return new HolderLookup.RegistryLookup<>() {
            @Override public ResourceKey<? extends Registry<? extends T>> key() { return self.key(); }
            @Override public Optional<Holder.Reference<T>> get(ResourceKey<T> key) { return self.getHolder(key); }
            @Override public Stream<Holder.Reference<T>> listElements() { return self.holders(); }
        };
    }

    static <T> T register(Registry<? super T> registry, String name, T value) {
        return register(registry, ResourceLocation.parse(name), value);
    }

    static <T> T register(Registry<? super T> registry, ResourceLocation name, T value) {
        add(registry, name, value);
        return value;
    }

    static <V, T extends V> T register(Registry<V> registry, ResourceKey<V> key, T value) {
        registry.register(key, value);
        return value;
    }

    static <T> Holder.Reference<T> registerForHolder(Registry<T> registry, ResourceLocation name, T value) {
        return registry.register(ResourceKey.create(registry.key(), name), value);
    }

    @SuppressWarnings("unchecked")
    private static <V> void add(Registry<V> registry, ResourceLocation name, Object value) {
        registry.register(ResourceKey.create(registry.key(), name), (V) value);
    }
}
