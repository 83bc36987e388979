// Stand-in for FML's ModList, written for this project from the way the mod calls it.
package net.neoforged.fml;

import java.util.Set;

/** The mods the host holds: the game, NeoForge, the mod, and the JEI and Ponder stand-ins. */
public final class ModList {
    private static final ModList INSTANCE = new ModList();
    /**
     * Fixed here; FML answers from the mods it loaded.
     */
    private static final Set<String> LOADED = Set.of("minecraft", "neoforge", "industrial_facilities", "jei", "ponder");

    private ModList() {
    }

    public static ModList get() {
        return INSTANCE;
    }

    public boolean isLoaded(String modId) {
        return LOADED.contains(modId);
    }
}
