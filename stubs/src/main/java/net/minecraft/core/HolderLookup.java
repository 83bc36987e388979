// Stand-in for Minecraft's HolderLookup, written for this project from the way the mod calls it.
package net.minecraft.core;

/** Lookup of registered holders; the mod only passes a Provider (the registries) along. */
public interface HolderLookup<T> {
    /** The registries given to save/load code; RegistryAccess is one. */
    interface Provider {
    }
}
