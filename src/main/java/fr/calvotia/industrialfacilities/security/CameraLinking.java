/*
 * Handles a card click in a two-step camera linking flow. Clicking an owned camera terminal
 * records it as the source in the card's custom data. Clicking any other position links that
 * position to the recorded terminal. Before linking, the stored source is looked up again: it must
 * be loaded, still be a camera terminal with the same instance id, and still be owned by the
 * player.
 */
package fr.calvotia.industrialfacilities.security;

import fr.calvotia.industrialfacilities.access.AccessBadges;
import fr.calvotia.industrialfacilities.access.AccessTerminalEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

public final class CameraLinking {
	public static AccessBadges.Result click(ServerPlayer player, BlockPos position, ItemStack card) {
		// The player must be alive, the chunk loaded, and the block centre within 8 blocks (64 is
		// the squared distance).
		if (!player.isAlive() || !player.level().hasChunkAt(position) || player.distanceToSqr(position.getCenter()) > 64D)
			return fail("link_denied");
		if (AccessTerminalEntity.resolve(player.level(), position) instanceof CameraTerminalEntity terminal) {
			if (!terminal.isOwner(player))
				return fail("not_owner");
			CustomData.update(DataComponents.CUSTOM_DATA, card, cardTag -> {
				cardTag.putUUID("AutomationTerminal", terminal.instanceId);
				cardTag.putLong("AutomationPos", terminal.getBlockPos().asLong());
				cardTag.putString("AutomationDimension", player.level().dimension().location().toString());
			});
			return AccessBadges.Result.success("gui.industrial_facilities.camera.source_selected");
		}
		// Reads from a copy of the card's custom data, so the checks below leave the card
		// unchanged.
		CompoundTag tag = card.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
		if (!tag.hasUUID("AutomationTerminal") || !tag.contains("AutomationPos") || !tag.getString("AutomationDimension").equals(player.level().dimension().location().toString()))
			return fail("select_source");
		BlockPos source = BlockPos.of(tag.getLong("AutomationPos"));
		if (!player.level().hasChunkAt(source) || !(AccessTerminalEntity.resolve(player.level(), source) instanceof CameraTerminalEntity sourceTerminal) || !sourceTerminal.instanceId.equals(tag.getUUID("AutomationTerminal")) || !sourceTerminal.isOwner(player))
			return fail("source_unavailable");
		// Sneaking is passed to the terminal's link call as its flag.
		return sourceTerminal.link(player, position, player.isShiftKeyDown());
	}

	private static AccessBadges.Result fail(String key) {
		return AccessBadges.Result.fail("gui.industrial_facilities.camera." + key);
	}

	private CameraLinking() {}
}
