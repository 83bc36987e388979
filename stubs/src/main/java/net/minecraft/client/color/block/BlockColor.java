package net.minecraft.client.color.block;

// Stand-in for Minecraft's BlockColor, written for this project from the way the mod calls it.

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

/** The tint of a block model's faces by tint index. */
@FunctionalInterface
public interface BlockColor {
    int getColor(BlockState state, BlockGetter level, BlockPos pos, int tintIndex);
}
