// Stand-in for Minecraft's LevelResource, written for this project from the way the mod calls it.
package net.minecraft.world.level.storage;

/** A well-known path inside a world's save folder. */
public record LevelResource(String id) {
    public static final LevelResource PLAYER_DATA_DIR = new LevelResource("playerdata");
    public static final LevelResource ROOT = new LevelResource(".");

    public String getId() { return id; }
}
