// Stand-in for Minecraft's RenderShape, written for this project from the way the mod calls it.
package net.minecraft.world.level.block;

public enum RenderShape {
    /**
     * Vanilla also has ENTITYBLOCK_ANIMATED, which this enum lacks.
     */
    INVISIBLE, MODEL
}
