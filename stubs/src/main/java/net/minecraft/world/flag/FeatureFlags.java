// Stand-in for Minecraft's FeatureFlags, written for this project from the way the mod calls it.
package net.minecraft.world.flag;

public final class FeatureFlags {
    /** The features on by default: all of them in this host. */
    public static final FeatureFlagSet DEFAULT_FLAGS = FeatureFlagSet.ALL;
}
