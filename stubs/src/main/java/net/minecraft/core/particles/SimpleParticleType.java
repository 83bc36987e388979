// Stand-in for Minecraft's SimpleParticleType, written for this project from the way the mod calls it.
package net.minecraft.core.particles;

/** A particle type without parameters; it is its own options. */
public class SimpleParticleType extends ParticleType<SimpleParticleType> implements ParticleOptions {
}
