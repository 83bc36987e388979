// Stand-in for Minecraft's Fluid, written for this project from the way the mod calls it.
package net.minecraft.world.level.material;

/** A fluid kind; only the empty one exists in this host. */
public class Fluid {
    private final FluidState defaultState = new FluidState(this);

    public FluidState defaultFluidState() { return defaultState; }
}
