/*
 * Road marking block that adds a 16-step rotation to its parent's state. Placement takes the
 * heading from the placer's yaw, and an empty-handed right click steps it by one. Structure
 * rotation and mirroring keep it consistent, and placement is refused when the resulting state
 * cannot survive at the clicked spot.
 */
package fr.calvotia.industrialfacilities.road;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;

public class RoadRotatableMarkingBlock extends RoadMarkingBlock {

	public static final IntegerProperty ROTATION = BlockStateProperties.ROTATION_16;

	public RoadRotatableMarkingBlock() {
		registerDefaultState(defaultBlockState().setValue(ROTATION, 0));
	}

	@Override
	protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
		super.createBlockStateDefinition(builder);
		builder.add(ROTATION);
	}

	/**
	 * Converts yaw to a 16-step heading of 22.5 degrees per step, rounded to the nearest step. The
	 * 270-degree offset puts yaw 0 at 12 and yaw 90 at 0 (360 / 22.5 = 16, wrapped), and floorMod
	 * keeps negative yaws in 0..15, so -90 gives 8.
	 */
	public static int heading(float yaw) {
		return Math.floorMod(Math.round((yaw + 270F) / 22.5F), 16);
	}

	@Override
	public BlockState getStateForPlacement(BlockPlaceContext context) {
		BlockState state = defaultBlockState().setValue(ROTATION, heading(context.getRotation()));
		return state.canSurvive(context.getLevel(), context.getClickedPos()) ? state : null;
	}

	@Override
	public InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
			BlockHitResult result) {
		// Only an empty main hand and a player allowed to build can turn it; otherwise the click
		// passes on.
		if (!player.getMainHandItem().isEmpty() || !player.mayBuild())
			return InteractionResult.PASS;
		if (!level.isClientSide) {
			// Sneaking turns back one step; floorMod wraps 0 down to 15 and 15 up to 0.
			int rotation = Math.floorMod(state.getValue(ROTATION) + (player.isShiftKeyDown() ? -1 : 1), 16);
			level.setBlock(pos, state.setValue(ROTATION, rotation), Block.UPDATE_CLIENTS);
		}

		return InteractionResult.sidedSuccess(level.isClientSide);
	}

	@Override
	public BlockState rotate(BlockState state, Rotation rotation) {
		return state.setValue(ROTATION, rotation.rotate(state.getValue(ROTATION), 16));
	}

	@Override
	public BlockState mirror(BlockState state, Mirror mirror) {
		// heading() stores yaw 0 (south) as 12, so adding 4 re-bases it to 0 before Mirror runs,
		// and subtracting 4 afterwards returns to this block's convention.
		int southOrigin = Math.floorMod(state.getValue(ROTATION) + 4, 16);
		return state.setValue(ROTATION, Math.floorMod(mirror.mirror(southOrigin, 16) - 4, 16));
	}
}
