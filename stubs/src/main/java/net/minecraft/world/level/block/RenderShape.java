package net.minecraft.world.level.block;

// Stand-in for Minecraft's RenderShape, written for this project from the way the mod calls it.

public enum RenderShape {
    INVISIBLE, ENTITYBLOCK_ANIMATED, MODEL
}
