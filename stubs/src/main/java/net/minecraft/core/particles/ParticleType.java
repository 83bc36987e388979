// Stand-in for Minecraft's ParticleType, written for this project from the way the mod calls it.
package net.minecraft.core.particles;

/** A registered kind of particle. */
public abstract class ParticleType<T extends ParticleOptions> {
}
