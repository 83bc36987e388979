/*
 * Starts one server per JVM on a temporary save the first time any test asks for it, and lets
 * tests act as its first player. The player acts through the server's own game mode, by clicking a
 * block face with a given stack, and the world advances only when tick runs server ticks. Each
 * test calls resetPlayer first to clear what earlier tests changed. restart keeps the same save,
 * so saved data can be checked after a fresh start.
 */
package fr.calvotia.industrialfacilities;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.HostLauncher;

/**
 * Boots the mod through the stand-in loader once for all tests (one JVM), on a temporary save, and
 * plays the player's part: placing, clicking, ticking.
 */
public final class ModHost {
	/**
	 * Kept so restart can start again on the same world.
	 */
	private static Path saveDir;
	private static MinecraftServer server;

	private ModHost() {
	}

	/**
	 * Synchronized lazy start: the first call makes the temporary directory and starts the server,
	 * and later calls return the same one. An IOException is rethrown unchecked.
	 */
	public static synchronized MinecraftServer server() {
		if (server == null) {
			try {
				saveDir = Files.createTempDirectory("industrial_facilities");
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
			server = HostLauncher.start(saveDir);
		}
		return server;
	}

	/** Stops the server and starts it again on the same save. */
	public static synchronized MinecraftServer restart() {
		// Calling server() first makes sure there is a server to stop; the new one replaces the
		// field for all later calls.
		server().stop();
		server = HostLauncher.start(saveDir);
		return server;
	}

	public static ServerLevel level() {
		return server().overworld();
	}

	public static ServerPlayer player() {
		// The first player in the list; if no player has joined, get(0) throws.
		return server().getPlayerList().getPlayers().get(0);
	}

	/** Puts the player back as it joined (call before each test): nothing open, used, held or worn, standing, survival, level 0, full health, at spawn. */
	public static void resetPlayer() {
		ServerPlayer player = player();
		// The client player is reset as well, so its inventory and position match the server's.
		net.minecraft.client.player.LocalPlayer client = net.minecraft.client.Minecraft.getInstance().player;
		player.closeContainer();
		net.minecraft.client.Minecraft.getInstance().setScreen(null);
		player.stopUsingItem();
		// The stack on the cursor is cleared too, so nothing carried survives into the next test.
		player.inventoryMenu.setCarried(ItemStack.EMPTY);
		for (var inventory : new net.minecraft.world.entity.player.Inventory[] { player.getInventory(), client.getInventory() }) {
			inventory.clearContent();
			inventory.selected = 0;
		}
		player.setShiftKeyDown(false);
		player.gameMode.changeGameModeForPlayer(net.minecraft.server.level.ServerPlayerGameMode.Mode.SURVIVAL);
		player.setPermissionLevel(0);
		player.setHealth(player.getMaxHealth());
		player.moveTo(0.5, 0, 0.5, 0, 0);
		// The client position is copied from the server player after the move so the two agree.
		client.setPos(player.position());
	}

	public static void tick(int ticks) {
		for (int i = 0; i < ticks; i++)
			server().tick();
	}

	public static Block block(String id) {
		return BuiltInRegistries.BLOCK.get(ResourceLocation.fromNamespaceAndPath("industrial_facilities", id));
	}

	public static Item item(String id) {
		return BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("industrial_facilities", id));
	}

	/** The player, holding {@code stack}, clicks the {@code face} of the block at {@code pos}. */
	public static InteractionResult use(ItemStack stack, BlockPos pos, Direction face) {
		ServerPlayer player = player();
		player.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND, stack);
		// The hit point is the block's centre moved half a block toward face, which is the centre
		// of that face: UP on (0, 64, 0) hits (0.5, 65, 0.5).
		Vec3 hit = Vec3.atCenterOf(pos).add(face.getStepX() * 0.5, face.getStepY() * 0.5, face.getStepZ() * 0.5);
		return player.gameMode.rightClickBlock(new BlockHitResult(hit, face, pos, false));
	}

	/** The player places the block item {@code id} against the {@code face} of {@code pos}. */
	public static BlockPos place(String id, BlockPos pos, Direction face) {
		use(new ItemStack(item(id)), pos, face);
		// The neighbour on that face, where the block lands if the placement succeeds; the result
		// of use is not checked.
		return pos.relative(face);
	}
}
