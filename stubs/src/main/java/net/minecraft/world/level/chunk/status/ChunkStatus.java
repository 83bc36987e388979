// Stand-in for Minecraft's ChunkStatus, written for this project from the way the mod calls it.
package net.minecraft.world.level.chunk.status;

/** How far a chunk is generated; every chunk of this host is FULL. */
public final class ChunkStatus {
    public static final ChunkStatus FULL = new ChunkStatus("full");

    private final String name;

    private ChunkStatus(String name) { this.name = name; }

    @Override
    public String toString() { return name; }
}
