// Stand-in for Minecraft's ChunkSource, written for this project from the way the mod calls it.
package net.minecraft.world.level.chunk;

import javax.annotation.Nullable;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.status.ChunkStatus;

/** Access to a level's chunks; in this host the whole world is loaded. */
public class ChunkSource {
    private final Level level;

    public ChunkSource(Level level) { this.level = level; }

    @Nullable
    public LevelChunk getChunkNow(int x, int z) { return level.getChunk(x, z); }

    @Nullable
    public LevelChunk getChunk(int x, int z, ChunkStatus status, boolean load) { return level.getChunk(x, z); }

    public boolean hasChunk(int x, int z) { return true; }

    public Level getLevel() { return level; }
}
