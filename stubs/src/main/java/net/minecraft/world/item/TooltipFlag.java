// Stand-in for Minecraft's TooltipFlag, written for this project from the way the mod calls it.
package net.minecraft.world.item;

public interface TooltipFlag {
    /**
     * Minecraft also defines ADVANCED; this stub has only NORMAL.
     */
    TooltipFlag NORMAL = () -> false;

    boolean isAdvanced();
}
