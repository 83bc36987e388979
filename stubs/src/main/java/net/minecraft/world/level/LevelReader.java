// Stand-in for Minecraft's LevelReader, written for this project from the way the mod calls it.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

/** Read access to a world: blocks plus which chunks are loaded. */
public interface LevelReader extends BlockGetter {
    boolean hasChunkAt(BlockPos pos);

    boolean isClientSide();
}
