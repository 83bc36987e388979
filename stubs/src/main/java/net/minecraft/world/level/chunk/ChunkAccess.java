// Stand-in for Minecraft's ChunkAccess, written for this project from the way the mod calls it.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.ChunkPos;

/** A 16-wide column of blocks. */
public abstract class ChunkAccess {
    protected final ChunkPos chunkPos;

    protected ChunkAccess(ChunkPos pos) { this.chunkPos = pos; }

    public ChunkPos getPos() { return chunkPos; }
}
