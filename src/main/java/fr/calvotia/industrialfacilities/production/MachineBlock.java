/*
 * Block used both by station controllers and by their multiblock parts, telling them apart through
 * Station.of(state). Its state carries a horizontal FACING and an OUTPUT flag. Only station blocks
 * on the server get a ticker that drives MachineEntity.tick. Right-clicking opens a station's menu
 * or flips a hatch between input and output. Replacing the block with a different block empties
 * the station's inventory into the world.
 */
package fr.calvotia.industrialfacilities.production;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;

/// Shared block for production stations and their multiblock parts.
public final class MachineBlock extends Block implements EntityBlock {
	static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;
	/// Hatch I/O direction (true = output only, false = input only).
	static final BooleanProperty OUTPUT = BooleanProperty.create("output");

	MachineBlock() {
		super(BlockBehaviour.Properties.ofFullCopy(Blocks.IRON_BLOCK));
		// New blocks face north and, for hatches, start as input.
		registerDefaultState(defaultBlockState().setValue(FACING, Direction.NORTH).setValue(OUTPUT, false));
	}

	@Override
	protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
		builder.add(FACING, OUTPUT);
	}

	@Override
	public BlockState getStateForPlacement(BlockPlaceContext context) {
		// Faces the placing player: a player looking north places a block facing south.
		return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
	}

	@Override
	protected BlockState rotate(BlockState state, Rotation rot) { return state.setValue(FACING, rot.rotate(state.getValue(FACING))); }

	@Override
	protected BlockState mirror(BlockState state, Mirror mirror) { return rotate(state, mirror.getRotation(state.getValue(FACING))); }

	@Override
	public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return new MachineEntity(pos, state); }

	@Override
	@SuppressWarnings("unchecked")
	public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
		// Parts without a station get no ticker; they only forward capability queries to their
		// controller.
		return level.isClientSide || type != ProductionContent.machines || Station.of(state) == null ? null
				: (world, pos, current, entity) -> ((MachineEntity) entity).tick();
	}

	@Override
	protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
		if (player instanceof ServerPlayer serverPlayer && level.getBlockEntity(pos) instanceof MachineEntity machine) {
			if (machine.station != null)
				serverPlayer.openMenu(machine, buffer -> buffer.writeEnum(machine.station));
			else if (state.is(ProductionContent.blocks.get("machine_hatch"))) { // quick logistics toggle
				var flipped = state.cycle(OUTPUT);
				level.setBlockAndUpdate(pos, flipped);
				level.invalidateCapabilities(pos); // proxy caches must re-bind to the new direction
				player.displayClientMessage(Component.translatable("production.industrial_facilities.hatch_"
						+ (flipped.getValue(OUTPUT) ? "output" : "input")), true);
			}
		}
		// The click counts as handled on both sides, even when neither branch above applied.
		return InteractionResult.sidedSuccess(level.isClientSide);
	}

	@Override
	protected void onRemove(BlockState old, Level level, BlockPos pos, BlockState next, boolean moved) {
		// Only a change to another block drops contents; a change of state on the same block, such
		// as the OUTPUT toggle or a rotation, keeps the inventory.
		if (!old.is(next.getBlock()) && level.getBlockEntity(pos) instanceof MachineEntity machine)
			machine.dropContents();
		// The drop runs before super.onRemove, which can remove the block entity and its
		// inventory.
		super.onRemove(old, level, pos, next, moved);
	}
}
