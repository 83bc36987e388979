// Stand-in for Minecraft's Position, written for this project from the way the mod calls it.
package net.minecraft.core;

/** A point in the world (Vec3 is one). */
public interface Position {
    double x();

    double y();

    double z();
}
