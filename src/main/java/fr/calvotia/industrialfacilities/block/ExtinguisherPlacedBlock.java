/*
 * Defines a wall-mounted extinguisher with a horizontal FACING, a hitbox for each facing and a
 * block entity. The entity keeps the tank level in its persistent data under "tank". When placed,
 * setPlacedBy copies the tank from the stack's custom data, or uses 6400 if the stack has none.
 * When a player breaks it, the destroy procedure runs before removal, so it can still read the
 * tank from the entity. The block has no loot table of its own.
 */
package fr.calvotia.industrialfacilities.block;

import fr.calvotia.industrialfacilities.block.entity.ExtinguisherPlacedBlockEntity;
import fr.calvotia.industrialfacilities.procedures.ExtinguisherPlacedBlockDestroyedByPlayerProcedure;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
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
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Extincteur mural. Its entity keeps "tank" in the persistent data; breaking it drops an
 * extinguisher item with that tank instead of a loot table drop.
 */
public class ExtinguisherPlacedBlock extends Block implements EntityBlock {
	/**
	 * Only the four horizontal directions, so SHAPES has an entry for every state.
	 */
	public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;

	/** The bottle stands against the wall behind it, on the side opposite FACING. */
	private static final Map<Direction, VoxelShape> SHAPES = new EnumMap<>(Map.of(
			Direction.NORTH, Block.box(5, 0, 10, 11, 13, 16),
			Direction.SOUTH, Block.box(5, 0, 0, 11, 13, 6),
			Direction.WEST, Block.box(10, 0, 5, 16, 13, 11),
			Direction.EAST, Block.box(0, 0, 5, 6, 13, 11)));

	public ExtinguisherPlacedBlock() {
		// Hardness and resistance are both 1.0. noOcclusion lets neighbours draw their faces
		// behind the small bottle.
		super(Properties.of().strength(1.0F).sound(SoundType.METAL).noOcclusion().noLootTable());
		registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
	}

	@Override
	protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
		builder.add(FACING);
	}

	@Override
	public BlockState getStateForPlacement(BlockPlaceContext context) {
		Direction clicked = context.getClickedFace();
		// Clicking the north face of a wall gives FACING NORTH, which uses the box at z 10–16,
		// against that wall. Clicking a floor while looking east gives the opposite of EAST, which
		// is WEST, so the bottle faces the player.
		return defaultBlockState().setValue(FACING,
				clicked.getAxis().isHorizontal() ? clicked : context.getHorizontalDirection().getOpposite());
	}

	@Override
	protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
		// The map has an entry for every horizontal facing, so it never returns null for a state
		// this block allows.
		return SHAPES.get(state.getValue(FACING));
	}

	@Override
	protected BlockState rotate(BlockState state, Rotation rotation) {
		// For example, NORTH under CLOCKWISE_90 becomes EAST.
		return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
	}

	@Override
	protected BlockState mirror(BlockState state, Mirror mirror) {
		// A mirror becomes a rotation for the current facing. FRONT_BACK turns EAST into WEST by
		// 180 degrees and leaves NORTH as it is.
		return rotate(state, mirror.getRotation(state.getValue(FACING)));
	}

	@Override
	public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
		return new ExtinguisherPlacedBlockEntity(pos, state);
	}

	/**
	 * Hung from an extinguisher item, the block keeps that item's tank; placed from its own block
	 * item, which has no tank, it starts full.
	 */
	@Override
	public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
		super.setPlacedBy(level, pos, state, placer, stack);
		// A stack without custom data gives CustomData.EMPTY, so the contains check below fails
		// and the default applies.
		CompoundTag data = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
		// Only the server writes the tank. If the entity is missing or of another type, nothing is
		// written.
		if (!level.isClientSide && level.getBlockEntity(pos) instanceof ExtinguisherPlacedBlockEntity extinguisher) {
			// For example, a stack tagged with tank 1200.0 gives the block 1200.0, and the plain
			// block item gives 6400.
			extinguisher.getPersistentData().putDouble("tank", data.contains("tank") ? data.getDouble("tank") : 6400);
			// Marks the entity as changed so the new tank value is saved with the chunk.
			extinguisher.setChanged();
		}
	}

	/**
	 * Passes the centre of the block (each coordinate plus 0.5) to the procedure, then lets the
	 * base class do its usual work and return the state.
	 */
	@Override
	public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
		// Runs before the block and its entity are removed, so the procedure still reads the tank.
		ExtinguisherPlacedBlockDestroyedByPlayerProcedure.execute(level, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
		return super.playerWillDestroy(level, pos, state, player);
	}
}
