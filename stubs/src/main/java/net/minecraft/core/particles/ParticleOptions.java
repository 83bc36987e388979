// Stand-in for Minecraft's ParticleOptions, written for this project from the way the mod calls it.
package net.minecraft.core.particles;

/** What a particle effect is, passed to addParticle/sendParticles. */
public interface ParticleOptions {
}
