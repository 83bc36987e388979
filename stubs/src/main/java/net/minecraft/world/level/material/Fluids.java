// Stand-in for Minecraft's Fluids, written for this project from the way the mod calls it.
package net.minecraft.world.level.material;

public final class Fluids {
    public static final Fluid EMPTY = new Fluid();
}
