/*
 * Thin panel block whose shape depends only on the axis of FACING. Each axis maps to one of three
 * cached slabs, two pixels thick, through the middle of the block. Without occlusion, faces behind
 * the panel still render.
 */
package fr.calvotia.industrialfacilities.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Panneau de sas placed by the controller when the airlock closes. FACING is the normal of the
 * frame plane; the panel is two pixels thick, centred in the block. It drops nothing, so closing
 * and breaking never creates items.
 */
public class AirlockSealBlock extends Block {
	public static final DirectionProperty FACING = BlockStateProperties.FACING;

	/**
	 * Box units are sixteenths of a block: z 7 to 9 gives a wall crossing the Z axis.
	 */
	private static final VoxelShape PLANE_XY = Block.box(0, 0, 7, 16, 16, 9);
	private static final VoxelShape PLANE_YZ = Block.box(7, 0, 0, 9, 16, 16);
	private static final VoxelShape PLANE_XZ = Block.box(0, 7, 0, 16, 9, 16);

	public AirlockSealBlock() {
		super(Properties.of().mapColor(MapColor.METAL).strength(4.0F, 10.0F).sound(SoundType.METAL)
				.noOcclusion().noLootTable());
		registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
	}

	@Override
	protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
		builder.add(FACING);
	}

	@Override
	public BlockState getStateForPlacement(BlockPlaceContext context) {
		// A panel placed by hand lies flat against the clicked face.
		return defaultBlockState().setValue(FACING, context.getClickedFace());
	}

	@Override
	protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
		// Opposite facings share a shape: NORTH and SOUTH both have axis Z and use PLANE_XY.
		return switch (state.getValue(FACING).getAxis()) {
			case Z -> PLANE_XY;
			case X -> PLANE_YZ;
			case Y -> PLANE_XZ;
		};
	}
}
