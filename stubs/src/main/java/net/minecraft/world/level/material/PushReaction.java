// Stand-in for Minecraft's PushReaction, written for this project from the way the mod calls it.
package net.minecraft.world.level.material;

/**
 * Minecraft's enum also has IGNORE and PUSH_ONLY.
 */
public enum PushReaction {
    NORMAL, DESTROY, BLOCK
}
