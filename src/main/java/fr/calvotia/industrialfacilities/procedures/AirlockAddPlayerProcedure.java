/*
 * Adds the name typed into the controller menu to the controller's player list and reports the
 * outcome in chat. AirlockPlayerAccessManager.addPlayer does the work and returns the chat text;
 * the menu is then refreshed so it shows the new list.
 */
package fr.calvotia.industrialfacilities.procedures;

import fr.calvotia.industrialfacilities.airlock.AirlockGuiSupport;
import fr.calvotia.industrialfacilities.airlock.AirlockPlayerAccessManager;
import fr.calvotia.industrialfacilities.world.inventory.AirlockControllerGUIMenu;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

public class AirlockAddPlayerProcedure {
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		AirlockControllerGUIMenu menu = AirlockGuiSupport.menu(world, x, y, z, entity);
		// No menu means no add and no message.
		if (menu == null) return;
		// This cast assumes the caller passes a server player, as the button handler does with the
		// packet sender.
		ServerPlayer player = (ServerPlayer) entity;
		String result = AirlockPlayerAccessManager.addPlayer(player.serverLevel(), BlockPos.containing(x, y, z), menu.getPlayerInput());
		player.sendSystemMessage(Component.literal(result));
		menu.refreshState();
	}
}
