/*
 * Airlock controller block whose block entity keeps the controller settings. A scheduled tick
 * every TICK_RATE ticks runs the automatic procedure, the frame cleanup and the appearance update,
 * then reschedules itself. A click on the server opens the controller's menu. When the block is
 * really replaced, the entity is handed to AirlockDoorManager.removeController before it goes
 * away.
 */
package fr.calvotia.industrialfacilities.block;

import fr.calvotia.industrialfacilities.airlock.AirlockDoorManager;
import fr.calvotia.industrialfacilities.airlock.AirlockStatusManager;
import fr.calvotia.industrialfacilities.block.entity.AirlockControllerBlockEntity;
import fr.calvotia.industrialfacilities.procedures.AirlockAutomaticTickProcedure;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.BlockHitResult;

/**
 * Contrôleur de sas. It sits in the frame border; STRUCTURE_VALID only drives its look and is
 * written by AirlockStatusManager.
 */
public class AirlockControllerBlock extends Block implements EntityBlock {
	public static final BooleanProperty STRUCTURE_VALID = BooleanProperty.create("structure_valid");
	/** Ticks between two automation steps. */
	public static final int TICK_RATE = 10;

	public AirlockControllerBlock() {
		super(Properties.of().mapColor(MapColor.METAL).strength(4.0F, 10.0F).sound(SoundType.METAL)
				.requiresCorrectToolForDrops());
		// Placed blocks start with STRUCTURE_VALID false until AirlockStatusManager writes the
		// result of its check.
		registerDefaultState(stateDefinition.any().setValue(STRUCTURE_VALID, false));
	}

	@Override
	protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
		builder.add(STRUCTURE_VALID);
	}

	@Override
	public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
		return new AirlockControllerBlockEntity(pos, state);
	}

	@Override
	protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
		// Automation runs before the cleanup and the appearance update, so both see the state this
		// step left.
		AirlockAutomaticTickProcedure.execute(level, pos.getX(), pos.getY(), pos.getZ());
		AirlockDoorManager.cleanupBrokenFrame(level, pos);
		AirlockStatusManager.updateAppearance(level, pos);
		// The entity's onLoad starts the cycle, here it goes on.
		level.scheduleTick(pos, this, TICK_RATE);
	}

	@Override
	protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
		// Only the server opens menus; with no controller entity nothing opens, but the click is
		// still reported as handled.
		if (player instanceof ServerPlayer serverPlayer && level.getBlockEntity(pos) instanceof AirlockControllerBlockEntity controller)
			// The client menu reads the controller position from the buffer.
			serverPlayer.openMenu(controller, buffer -> buffer.writeBlockPos(pos));
		return InteractionResult.sidedSuccess(level.isClientSide);
	}

	@Override
	protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean isMoving) {
		// A STRUCTURE_VALID change keeps the block; only a real replacement drops the seals and the
		// controller's settings. The entity is read before super removes it.
		if (!state.is(newState.getBlock()) && level instanceof ServerLevel serverLevel
				&& level.getBlockEntity(pos) instanceof AirlockControllerBlockEntity controller)
			AirlockDoorManager.removeController(serverLevel, controller);
		super.onRemove(state, level, pos, newState, isMoving);
	}
}
