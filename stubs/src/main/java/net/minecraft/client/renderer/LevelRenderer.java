package net.minecraft.client.renderer;

// Stand-in for Minecraft's LevelRenderer, written for this project from the way the mod calls it.

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;

public class LevelRenderer {
    /** The stand-in keeps no light levels, so everywhere is fully lit. */
    public static int getLightColor(BlockGetter level, BlockPos pos) { return LightTexture.FULL_BRIGHT; }
}
