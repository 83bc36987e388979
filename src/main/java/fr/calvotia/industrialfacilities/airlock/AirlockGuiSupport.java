/*
 * Helpers for the controller GUI: menu hands back a server player's open controller menu only when
 * it belongs to this world, this position and is still valid, and sync marks the controller
 * changed and broadcasts a block update.
 */
package fr.calvotia.industrialfacilities.airlock;

import fr.calvotia.industrialfacilities.block.entity.AirlockControllerBlockEntity;
import fr.calvotia.industrialfacilities.world.inventory.AirlockControllerGUIMenu;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public final class AirlockGuiSupport {

	private AirlockGuiSupport() {

	}

	public static AirlockControllerGUIMenu menu(LevelAccessor world, double x, double y, double z,
			Entity entity) {
		// Every condition must hold; otherwise the caller gets null.
		if (entity instanceof ServerPlayer player && player.level() == world
				&& player.containerMenu instanceof AirlockControllerGUIMenu menu
				&& menu.matches(BlockPos.containing(x, y, z)) && menu.stillValid(player))
			return menu;
		return null;
	}

	public static void sync(AirlockControllerBlockEntity controller) {
		controller.setChanged();
		Level level = controller.getLevel();
		// Skips the broadcast when the block entity has no level or on the client, where
		// setChanged alone is done.
		if (level != null && !level.isClientSide()) {
			BlockState state = controller.getBlockState();
			level.sendBlockUpdated(controller.getBlockPos(), state, state, Block.UPDATE_ALL);
		}
	}
}
