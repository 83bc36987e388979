/*
 * Keeps a per-controller list of allowed players in its persistent NBT, each entry holding a UUID
 * and the name seen when added. addPlayer, removePlayer and getPlayersText edit or render that
 * list and return status text for display, and isAllowed is what automation consults to filter
 * nearby players. Edits are followed by sync so the changed data is saved and sent out.
 */
package fr.calvotia.industrialfacilities.airlock;

import fr.calvotia.industrialfacilities.block.entity.AirlockControllerBlockEntity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public final class AirlockPlayerAccessManager {
	private static final String KEY = "IFAllowedPlayers";

	private AirlockPlayerAccessManager() {
	}

	public static String addPlayer(ServerLevel level, BlockPos pos, String input) {
		if (!(level.getBlockEntity(pos) instanceof AirlockControllerBlockEntity be))
			return "Airlock controller not found.";
		var name = input.trim();
		// Accepts 3 to 16 letters, digits or underscores after trimming.
		if (!name.matches("[A-Za-z0-9_]{3,16}"))
			return "Invalid Minecraft player name.";
		// Only online players are found, so an offline name cannot be added even if valid.
		ServerPlayer target = level.getServer().getPlayerList().getPlayerByName(name);
		if (target == null)
			return "Player must be online to be added.";
		var data = be.getPersistentData();
		ListTag players = data.getList(KEY, Tag.TAG_COMPOUND);
		for (int i = 0; i < players.size(); i++) {
			var entry = players.getCompound(i);
			// Duplicates are detected by UUID, so the same player cannot be listed twice under
			// different name casing.
			if (entry.hasUUID("UUID") && entry.getUUID("UUID").equals(target.getUUID()))
				return "Player is already registered.";
		}
		var entry = new CompoundTag();
		entry.putUUID("UUID", target.getUUID());
		entry.putString("Name", target.getGameProfile().getName());
		players.add(entry);
		// Writes the list back under KEY so the new entry is stored even when the key was absent
		// before.
		data.put(KEY, players);
		sync(level, pos, be);
		return "Player added: " + target.getName().getString();
	}

	public static String removePlayer(ServerLevel level, BlockPos pos, String input) {
		if (!(level.getBlockEntity(pos) instanceof AirlockControllerBlockEntity be))
			return "Airlock controller not found.";
		var data = be.getPersistentData();
		var players = data.getList(KEY, Tag.TAG_COMPOUND);
		for (int i = 0; i < players.size(); i++) {
			var entry = players.getCompound(i);
			// Matches the stored name case-insensitively, not the UUID, and removes only the first
			// match; a player who renamed after being added is found only by the old name.
			if (entry.getString("Name").equalsIgnoreCase(input.trim())) {
				players.remove(i);
				data.put(KEY, players);
				sync(level, pos, be);
				return "Player removed.";
			}
		}
		return "Player not found.";
	}

	public static boolean isAllowed(CompoundTag data, Player player) {
		// With the whitelist off every player passes, whatever the list holds.
		if (!data.getBoolean("IFWhitelistEnabled"))
			return true;
		boolean listed = false;
		var players = data.getList(KEY, Tag.TAG_COMPOUND);
		UUID uuid = player.getUUID();
		for (int i = 0; i < players.size(); i++) {
			var entry = players.getCompound(i);
			if (entry.hasUUID("UUID") && entry.getUUID("UUID").equals(uuid)) {
				listed = true;
				break;
			}
		}
		// Invert turns the list into a blocklist: listed players are refused and all others
		// allowed.
		return data.getBoolean("IFInvertSelection") ? !listed : listed;
	}

	public static String getPlayersText(Level level, BlockPos pos) {
		if (!(level.getBlockEntity(pos) instanceof AirlockControllerBlockEntity be))
			return "No controller";
		var players = be.getPersistentData().getList(KEY, Tag.TAG_COMPOUND);
		if (players.isEmpty())
			return "No registered players";
		var result = new StringBuilder();
		for (int i = 0; i < players.size(); i++) {
			if (i > 0)
				result.append(", ");
			result.append(players.getCompound(i).getString("Name"));
		}
		return result.toString();
	}

	private static void sync(ServerLevel level, BlockPos pos, AirlockControllerBlockEntity be) {
		be.setChanged();
		// Uses the block state currently at pos for the update rather than the entity's cached
		// state.
		BlockState state = level.getBlockState(pos);
		level.sendBlockUpdated(pos, state, state, Block.UPDATE_ALL);
	}
}
