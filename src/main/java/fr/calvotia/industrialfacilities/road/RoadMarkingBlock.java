/*
 * Thin floor block that needs a sturdy top face below it and carries a horizontal facing.
 * Placement takes the facing from the player's look direction and is refused without support. A
 * later change to the block below removes it. Rotation and mirroring turn the facing so that
 * placed structures keep their markings aligned.
 */
package fr.calvotia.industrialfacilities.road;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Painted marking one pixel thick, lying on a block with a sturdy top face. FACING is the
 * direction the player looked when placing it.
 */
public class RoadMarkingBlock extends Block {

	public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;

	/**
	 * One pixel high over the full block. The default collision shape follows getShape, so players
	 * also collide with this slab of one pixel.
	 */
	private static final VoxelShape SHAPE = Block.box(0, 0, 0, 16, 1, 16);

	public RoadMarkingBlock() {
		// noOcclusion stops neighbouring faces from being culled behind this partial block.
		super(Properties.of().mapColor(MapColor.SNOW).strength(0.5F).sound(SoundType.STONE).noOcclusion());
		registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
	}

	@Override
	protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
		builder.add(FACING);
	}

	@Override
	protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
		return SHAPE;
	}

	@Override
	protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
		BlockPos below = pos.below();
		// Any block with a sturdy top face qualifies, e.g. stone or a top slab, but not a bottom
		// slab.
		return level.getBlockState(below).isFaceSturdy(level, below, Direction.UP);
	}

	@Override
	public BlockState getStateForPlacement(BlockPlaceContext context) {
		BlockState state = defaultBlockState().setValue(FACING, context.getHorizontalDirection());
		// Returning null cancels the placement when nothing sturdy is below.
		return state.canSurvive(context.getLevel(), context.getClickedPos()) ? state : null;
	}

	@Override
	protected BlockState updateShape(BlockState state, Direction direction, BlockState neighbor, LevelAccessor level,
			BlockPos pos, BlockPos neighborPos) {
		// Like a carpet, the marking goes when its support does.
		if (direction == Direction.DOWN && !state.canSurvive(level, pos))
			return Blocks.AIR.defaultBlockState();
		return super.updateShape(state, direction, neighbor, level, pos, neighborPos);
	}

	@Override
	public BlockState rotate(BlockState state, Rotation rotation) {
		// Turning the facing is all a rotation needs, e.g. CLOCKWISE_90 turns NORTH into EAST.
		return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
	}

	@Override
	public BlockState mirror(BlockState state, Mirror mirror) {
		// Mirroring becomes a rotation. FRONT_BACK, for instance, turns EAST into WEST and leaves
		// NORTH unchanged.
		return rotate(state, mirror.getRotation(state.getValue(FACING)));
	}
}
