// Stand-in for FML's FMLPaths, written for this project from the way the mod calls it.
package net.neoforged.fml.loading;

import java.nio.file.Path;

/** Folders of the running game. The launcher sets the game folder before loading the mod. */
public enum FMLPaths {
    /**
     * Only this folder; FML also defines GAMEDIR and MODSDIR.
     */
    CONFIGDIR("config");

    private static Path gameDir = Path.of("run");
    private final String relative;

    FMLPaths(String relative) {
        this.relative = relative;
    }

    public Path get() {
        return relative.isEmpty() ? gameDir : gameDir.resolve(relative);
    }

    static void setGameDir(Path dir) {
        gameDir = dir.toAbsolutePath().normalize();
    }
}
