/*
 * Flips the IFInvertSelection flag on the controller at the given position and tells the player
 * which list mode now applies. True is reported as Blacklist and false as Whitelist. The flag is
 * saved and resent to clients like the other toggles.
 */
package fr.calvotia.industrialfacilities.procedures;

import fr.calvotia.industrialfacilities.block.entity.AirlockControllerBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class AirlockToggleInvertSelectionProcedure {
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		// A null entity or a client-side call returns before any change.
		if (entity == null) {
			return;
		}
		boolean load = false;
		Entity ent = null;
		if (world.isClientSide()) {
			return;
		}
		load = world.getBlockState(BlockPos.containing(x, y, z)).canSurvive(world, BlockPos.containing(x, y, z));
		ent = entity;
		// The flag changes only for a server player on a ServerLevel, because the result message
		// needs a ServerPlayer.
		if (world instanceof ServerLevel _level && entity instanceof ServerPlayer _player) {
			BlockPos pos = BlockPos.containing(x, y, z);
			if (_level.getBlockEntity(pos) instanceof AirlockControllerBlockEntity controller) {
				CompoundTag data = controller.getPersistentData();
				// A missing flag reads as false, so the first press switches a fresh controller to
				// Blacklist.
				boolean enabled = !data.getBoolean("IFInvertSelection");
				data.putBoolean("IFInvertSelection", enabled);
				// Marks the block entity dirty so the new flag is saved with the chunk.
				controller.setChanged();
				BlockState state = _level.getBlockState(pos);
				// Resends this block to clients. Old and new state are the same because only block
				// entity data changed.
				_level.sendBlockUpdated(pos, state, state, Block.UPDATE_ALL);
				_player.sendSystemMessage(Component.literal("Airlock Selection: " + (enabled ? "Blacklist" : "Whitelist")));
			}
		}
	}
}
