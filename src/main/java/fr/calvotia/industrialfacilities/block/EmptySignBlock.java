/*
 * Decorative wall plate with a horizontal FACING. Placement takes the facing from a clicked side
 * face, or turns the sign towards the player when a floor or ceiling is clicked. The shape comes
 * from a per-facing map. Rotation and mirroring turn FACING with the standard helpers, so placed
 * copies of a structure keep their signs aligned.
 */
package fr.calvotia.industrialfacilities.block;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Panneau mural décoratif. Every *SignBlock shares this block and only its model differs: a plate
 * one pixel thick against the wall, its picture facing FACING.
 */
public class EmptySignBlock extends Block {
	public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;

	/** Keyed by FACING; the plate lies on the side opposite the facing. */
	private static final Map<Direction, VoxelShape> SHAPES = new EnumMap<>(Map.of(
			Direction.NORTH, Block.box(1, 1, 15, 15, 15, 16),
			Direction.SOUTH, Block.box(1, 1, 0, 15, 15, 1),
			Direction.WEST, Block.box(15, 1, 1, 16, 15, 15),
			Direction.EAST, Block.box(0, 1, 1, 1, 15, 15)));

	public EmptySignBlock() {
		super(Properties.of().strength(1.0F).sound(SoundType.METAL).noOcclusion());
		registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
	}

	@Override
	protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
		builder.add(FACING);
	}

	/**
	 * Clicking the side of a wall hangs the sign on it; clicking a floor or ceiling turns it
	 * towards the player.
	 */
	@Override
	public BlockState getStateForPlacement(BlockPlaceContext context) {
		Direction clicked = context.getClickedFace();
		return defaultBlockState().setValue(FACING,
				clicked.getAxis().isHorizontal() ? clicked : context.getHorizontalDirection().getOpposite());
	}

	@Override
	protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
		// The property holds only horizontal facings, so the map always has an entry.
		return SHAPES.get(state.getValue(FACING));
	}

	@Override
	protected BlockState rotate(BlockState state, Rotation rotation) {
		return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
	}

	@Override
	protected BlockState mirror(BlockState state, Mirror mirror) {
		// A mirror is turned into the rotation it implies for the current facing and then applied
		// through rotate.
		return rotate(state, mirror.getRotation(state.getValue(FACING)));
	}
}
