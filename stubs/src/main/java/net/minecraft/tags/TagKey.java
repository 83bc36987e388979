// Stand-in for Minecraft's TagKey, written for this project from the way the mod calls it.
package net.minecraft.tags;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** The id of a tag of one registry; its contents are bound on the registry (MappedRegistry.bindTags). */
public record TagKey<T>(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) {
    public static <T> TagKey<T> create(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) {
        return new TagKey<>(registry, location);
    }


    @Override public String toString() { return "TagKey[" + registry.location() + " / " + location + "]"; }
}
