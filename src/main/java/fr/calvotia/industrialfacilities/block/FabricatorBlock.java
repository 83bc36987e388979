/*
 * Defines the fabricator, a metal crafting station. Its horizontal FACING is set from the player's
 * direction at placement, and a FabricatorBlockEntity is created for each placed block. Using it
 * with an empty hand on the server opens that entity's menu and sends the block position to the
 * client. The client only reports success and opens nothing itself. Rotation and mirroring only
 * change FACING.
 */
package fr.calvotia.industrialfacilities.block;

import fr.calvotia.industrialfacilities.block.entity.FabricatorBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.BlockHitResult;

/** Fabricateur : poste de fabrication qui ouvre son interface, sans inventaire propre. */
public class FabricatorBlock extends Block implements EntityBlock {
	public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;

	public FabricatorBlock() {
		// Without the right tool, breaking it drops nothing. noOcclusion keeps its non-full model
		// from hiding the faces of neighbouring blocks.
		super(Properties.of().mapColor(MapColor.METAL).strength(3.5F, 6.0F).sound(SoundType.METAL)
				.requiresCorrectToolForDrops().noOcclusion());
		registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
	}

	@Override
	protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
		builder.add(FACING);
	}

	@Override
	public BlockState getStateForPlacement(BlockPlaceContext context) {
		// The front faces the placing player.
		return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
	}

	@Override
	protected BlockState rotate(BlockState state, Rotation rotation) {
		// For example, a fabricator facing SOUTH under CLOCKWISE_90 ends up facing WEST.
		return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
	}

	@Override
	protected BlockState mirror(BlockState state, Mirror mirror) {
		// A mirror is turned into the rotation that flips FACING on the mirrored axis. Under
		// LEFT_RIGHT, NORTH becomes SOUTH.
		return rotate(state, mirror.getRotation(state.getValue(FACING)));
	}

	@Override
	public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
		return new FabricatorBlockEntity(pos, state);
	}

	@Override
	protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
		// Both checks must pass. With no matching entity, no menu opens, but the method below
		// still reports success.
		if (player instanceof ServerPlayer serverPlayer && level.getBlockEntity(pos) instanceof FabricatorBlockEntity fabricator)
			// The client menu is built from the position written here.
			serverPlayer.openMenu(fabricator, buffer -> buffer.writeBlockPos(pos));
		// Gives SUCCESS on the client, so the arm swings, and CONSUME on the server.
		return InteractionResult.sidedSuccess(level.isClientSide);
	}
}
