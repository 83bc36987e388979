// Stand-in for Minecraft's MobEffect, written for this project from the way the mod calls it.
package net.minecraft.world.effect;

/** A status effect kind (only identity matters in this host). */
public class MobEffect {
    private final String name;

    public MobEffect(String name) { this.name = name; }

    @Override
    public String toString() { return name; }
}
