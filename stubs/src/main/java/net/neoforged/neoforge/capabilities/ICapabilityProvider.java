// Stand-in for NeoForge's ICapabilityProvider, written for this project from the way the mod calls it.
package net.neoforged.neoforge.capabilities;

import javax.annotation.Nullable;

/** Gives the capability of an object (a block entity) for a context, or null. */
@FunctionalInterface
public interface ICapabilityProvider<O, C, T> {
    @Nullable
    T getCapability(O object, C context);
}
