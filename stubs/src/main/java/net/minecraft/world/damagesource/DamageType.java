// Stand-in for Minecraft's DamageType, written for this project from the way the mod calls it.
package net.minecraft.world.damagesource;

/** A kind of damage: its message id and the exhaustion it causes. */
public record DamageType(String msgId, float exhaustion) {
}
