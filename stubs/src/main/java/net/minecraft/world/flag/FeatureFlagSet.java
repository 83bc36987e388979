// Stand-in for Minecraft's FeatureFlagSet, written for this project from the way the mod calls it.
package net.minecraft.world.flag;

/** The experimental features a world enables; this host enables every feature. */
public final class FeatureFlagSet {
    public static final FeatureFlagSet ALL = new FeatureFlagSet();

    private FeatureFlagSet() {}
}
