// Stand-in for Minecraft's ChunkSource, written for this project from the way the mod calls it.
package net.minecraft.world.level.chunk;

import javax.annotation.Nullable;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.status.ChunkStatus;

/** Access to a level's chunks; in this host the whole world is loaded, unless a test unloads a chunk. */
public class ChunkSource {
    private final Level level;

    public ChunkSource(Level level) { this.level = level; }

    /** Chunks a test has unloaded (no player near): they are not available "now"; reading them still works, as loading would. */
    private final java.util.Set<Long> unloaded = new java.util.HashSet<>();

    @Nullable
    public LevelChunk getChunkNow(int x, int z) { return unloaded.contains(net.minecraft.world.level.ChunkPos.asLong(x, z)) ? null : level.getChunk(x, z); }

    /** Unloads (false) or loads again (true) a chunk, as players leaving or coming back do. */
    public void setLoaded(int x, int z, boolean loaded) {
        if (loaded) unloaded.remove(net.minecraft.world.level.ChunkPos.asLong(x, z));
        else unloaded.add(net.minecraft.world.level.ChunkPos.asLong(x, z));
    }

    /**
     * status and load are ignored, and chunks marked unloaded are still returned; Minecraft's
     * gives null for a chunk that is not loaded when load is false.
     */
    @Nullable
    public LevelChunk getChunk(int x, int z, ChunkStatus status, boolean load) { return level.getChunk(x, z); }
}
