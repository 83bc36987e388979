// Stand-in for Minecraft's RepositorySource, written for this project from the way the mod calls it.
package net.minecraft.server.packs.repository;

import java.util.function.Consumer;

/** Offers packs to the pack list. */
@FunctionalInterface
public interface RepositorySource {
    void loadPacks(Consumer<Pack> onLoad);
}
