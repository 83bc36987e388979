// Stand-in for Minecraft's InteractionHand, written for this project from the way the mod calls it.
package net.minecraft.world;

public enum InteractionHand {
    MAIN_HAND,
    OFF_HAND
}
