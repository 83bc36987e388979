/*
 * Defines one cell of an energy field. The cell cannot be mined, cannot be pushed, gives light at
 * level 10 and drops nothing. Its state holds a horizontal axis, plus a column and row whose
 * ranges come from EnergyBarrierManager's size limits. On the server, every neighbour change hands
 * the cell's position and state to EnergyBarrierManager.checkField so it is checked again against
 * its structure.
 */
package fr.calvotia.industrialfacilities.block;

import fr.calvotia.industrialfacilities.energybarrier.EnergyBarrierManager;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;

/**
 * One cell of a running energy field. COLUMN and ROW locate it from its row's anchor base, so
 * EnergyBarrierManager.owner finds the structure again. It cannot be mined and drops nothing; it
 * goes when its structure stops carrying it.
 */
public class EnergyBarrierFieldBlock extends Block {
	public static final EnumProperty<Direction.Axis> AXIS = BlockStateProperties.HORIZONTAL_AXIS;
	/**
	 * One value per cell index across a row, from 0 to MAX_WIDTH - 1, so a row wider than
	 * MAX_WIDTH has no value to store.
	 */
	public static final IntegerProperty COLUMN = IntegerProperty.create("column", 0, EnergyBarrierManager.MAX_WIDTH - 1);
	/**
	 * Rows count from 1 up to MAX_HEIGHT inclusive; 0 is never a valid value.
	 */
	public static final IntegerProperty ROW = IntegerProperty.create("row", 1, EnergyBarrierManager.MAX_HEIGHT);

	public EnergyBarrierFieldBlock() {
		// A hardness of -1 makes the block unbreakable by hand, and the huge resistance keeps
		// explosions from clearing it.
		super(Properties.of().mapColor(MapColor.COLOR_LIGHT_BLUE).strength(-1.0F, 3600000.0F).sound(SoundType.GLASS)
				.lightLevel(state -> 10).noOcclusion().noLootTable());
		registerDefaultState(stateDefinition.any().setValue(AXIS, Direction.Axis.X).setValue(COLUMN, 0).setValue(ROW, 1));
	}

	@Override
	protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
		builder.add(AXIS, COLUMN, ROW);
	}

	@Override
	protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighbor, BlockPos from, boolean moving) {
		// checkField needs a ServerLevel, so on the client nothing happens.
		if (level instanceof ServerLevel serverLevel)
			EnergyBarrierManager.checkField(serverLevel, pos, state);
	}

	@Override
	public PushReaction getPistonPushReaction(BlockState state) {
		// Pistons cannot move a cell, which would move it away from the position its COLUMN and
		// ROW describe.
		return PushReaction.BLOCK;
	}
}
