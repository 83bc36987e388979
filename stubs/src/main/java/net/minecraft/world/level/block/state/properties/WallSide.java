// Stand-in for Minecraft's WallSide, written for this project from the way the mod calls it.
package net.minecraft.world.level.block.state.properties;

/**
 * Unlike Minecraft's, this enum does not implement StringRepresentable.
 */
public enum WallSide {
    NONE, LOW, TALL;

    public String getSerializedName() { return name().toLowerCase(java.util.Locale.ROOT); }
    @Override public String toString() { return getSerializedName(); }
}
