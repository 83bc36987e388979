// Stand-in for Minecraft's FluidState, written for this project from the way the mod calls it.
package net.minecraft.world.level.material;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class FluidState {
    FluidState(Fluid type) {}

    /** The block left behind when the block holding this fluid goes. */
    public BlockState createLegacyBlock() { return Blocks.AIR.defaultBlockState(); }
}
