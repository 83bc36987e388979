/*
 * Defines the energy barrier pillar block. Placing it or changing one of its neighbours calls
 * EnergyBarrierBaseBlock.refresh with true at the pillar's position, delayed by one scheduled
 * tick. Removal calls refresh at once instead, because a tick scheduled for a block that is gone
 * would never run.
 */
package fr.calvotia.industrialfacilities.block;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;

/**
 * Pillar of an energy barrier: a foot at base level with 1 to 4 pillar blocks stacked on it at
 * each end of the row. Changes and redstone at any of its blocks re-run the rows beside its foot.
 */
public class EnergyBarrierPillarBlock extends Block {
	public EnergyBarrierPillarBlock() {
		super(Properties.of().mapColor(MapColor.METAL).strength(3.0F, 6.0F).sound(SoundType.METAL)
				.requiresCorrectToolForDrops());
	}

	@Override
	protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState old, boolean moving) {
		super.onPlace(state, level, pos, old, moving);
		// Only runs on the server, and only when a different block stood here before, so replacing
		// the pillar with itself causes no refresh.
		if (!level.isClientSide && !old.is(this))
			level.scheduleTick(pos, this, 1);
	}

	@Override
	protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighbor, BlockPos from, boolean moving) {
		// The refresh is put off by one tick, so the neighbour's change is finished before the
		// rows are checked again.
		if (!level.isClientSide)
			level.scheduleTick(pos, this, 1);
	}

	@Override
	protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
		EnergyBarrierBaseBlock.refresh(level, pos, true);
	}

	@Override
	protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean isMoving) {
		super.onRemove(state, level, pos, newState, isMoving);
		// Only a real change to another block counts, not an update of the same block. The refresh
		// runs at once because the pillar no longer exists to receive a tick.
		if (!state.is(newState.getBlock()) && level instanceof ServerLevel serverLevel)
			EnergyBarrierBaseBlock.refresh(serverLevel, pos, true);
	}
}
