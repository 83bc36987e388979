/*
 * Handles button 3 of the controller screen. It calls AirlockDoorManager.toggleDoor at the
 * controller position and sends the returned string to the player as a chat message.
 */
package fr.calvotia.industrialfacilities.procedures;

import fr.calvotia.industrialfacilities.airlock.AirlockDoorManager;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

public class AirlockDetectStructureProcedure {
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		// A null entity or a client-side call returns without touching the doors.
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
		// Nothing happens unless the level is a ServerLevel and the caller is a ServerPlayer,
		// because the result is always sent to that player.
		if (world instanceof ServerLevel _level && entity instanceof ServerPlayer _player) {
			BlockPos pos = BlockPos.containing(x, y, z);
			String result = AirlockDoorManager.toggleDoor(_level, pos);
			_player.sendSystemMessage(Component.literal(result));
		}
	}
}
