// Stand-in for Minecraft's PackSource, written for this project from the way the mod calls it.
package net.minecraft.server.packs.repository;

/** Where a pack comes from. */
public interface PackSource {
    /**
     * Empty here; Minecraft's BUILT_IN decorates pack names and adds packs automatically.
     */
    PackSource BUILT_IN = new PackSource() {
    };
}
