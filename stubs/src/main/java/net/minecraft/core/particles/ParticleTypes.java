// Stand-in for Minecraft's ParticleTypes, written for this project from the way the mod calls it.
package net.minecraft.core.particles;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;

/** Vanilla particle types the mod spawns. */
public final class ParticleTypes {
    public static final SimpleParticleType SNOWFLAKE = Registry.register(BuiltInRegistries.PARTICLE_TYPE, "snowflake", new SimpleParticleType());
}
