/*
 * Container menu for an airlock controller block that has no item slots and instead shares a
 * string-keyed state map with its screen. On the server, a periodic refresh reads flags and the
 * detection range from the controller block entity's persistent data, adds text built by
 * procedures, and sends each value to the player only when it differs from what was last sent.
 * Server-side writes into the state map accept just two validated keys, and the range key applies
 * its value and refreshes at once. Client-side writes are only capped in count.
 */
package fr.calvotia.industrialfacilities.world.inventory;

import fr.calvotia.industrialfacilities.block.entity.AirlockControllerBlockEntity;
import fr.calvotia.industrialfacilities.init.IndustrialFacilitiesModBlocks;
import fr.calvotia.industrialfacilities.init.IndustrialFacilitiesModMenus;
import fr.calvotia.industrialfacilities.network.MenuStateUpdateMessage;
import fr.calvotia.industrialfacilities.procedures.AirlockGetPlayerTextProcedure;
import fr.calvotia.industrialfacilities.procedures.AirlockGetStatusTextProcedure;
import fr.calvotia.industrialfacilities.procedures.AirlockInitializeGUIProcedure;
import fr.calvotia.industrialfacilities.procedures.AirlockSetDetectionRangeProcedure;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.network.PacketDistributor;

public class AirlockControllerGUIMenu extends AbstractContainerMenu implements IndustrialFacilitiesModMenus.MenuAccessor {
	public final Level world;
	public final Player entity;
	public final int x;
	public final int y;
	public final int z;
	private final BlockPos controllerPos;
	private final AirlockControllerBlockEntity controller;
	private int updateTicks;
	/**
	 * While true, publish sends every value even if unchanged, so the first refresh delivers the
	 * full state; sentState remembers the last value sent per key.
	 */
	private boolean firstSnapshot = true;
	private final Map<String, Object> sentState = new HashMap<>();
	// On the server only validated input keys are accepted; on the client the number of keys is capped.
	public final Map<String, Object> menuState = new HashMap<String, Object>() {
		@Override
		public Object put(String key, Object value) {
			if (!world.isClientSide()) {
				// Writes are dropped if this player no longer has this menu open or fails the
				// validity checks.
				if (entity.containerMenu != AirlockControllerGUIMenu.this || !stillValid(entity))
					return null;
				if ("0:text_input_restricted_access".equals(key)) {
					if (!(value instanceof String text) || text.length() > 16)
						return null;
					return super.put(key, text);
				}
				if ("2:slider_detect_range".equals(key)) {
					if (!(value instanceof Number number) || !Double.isFinite(number.doubleValue()))
						return null;
					// The value is clamped to 1..10 and rounded before storing, e.g. 12.7 becomes
					// 10.0 and 3.4 becomes 3.0; it is stored before the procedure runs and the
					// state is refreshed.
					Object old = super.put(key, (double) Math.round(Math.max(1.0D, Math.min(10.0D, number.doubleValue()))));
					AirlockSetDetectionRangeProcedure.execute(world, x, y, z, entity);
					refreshState();
					return old;
				}
				return null;
			}
			// New keys past 16 are ignored, but existing keys can still be overwritten.
			if (!containsKey(key) && size() >= 16)
				return null;
			return super.put(key, value);
		}
	};

	public AirlockControllerGUIMenu(int id, Inventory inv, FriendlyByteBuf extraData) {
		super(IndustrialFacilitiesModMenus.AIRLOCK_CONTROLLER_GUI.get(), id);
		this.entity = inv.player;
		this.world = entity.level();
		// Without extra data the position falls back to the origin, where the controller lookup
		// below will usually fail.
		this.controllerPos = extraData != null ? extraData.readBlockPos() : BlockPos.ZERO;
		this.x = controllerPos.getX();
		this.y = controllerPos.getY();
		this.z = controllerPos.getZ();
		// The block entity is captured once; stillValid later requires the same instance to still
		// be at the position.
		this.controller = world.getBlockEntity(controllerPos) instanceof AirlockControllerBlockEntity be ? be : null;
		AirlockInitializeGUIProcedure.execute(world, x, y, z);
	}

	public boolean matches(BlockPos pos) {
		return controllerPos.equals(pos);
	}

	public String getPlayerInput() {
		Object value = menuState.get("0:text_input_restricted_access");
		return value instanceof String text ? text : "";
	}

	@Override
	public boolean stillValid(Player player) {
		// 64 is 8 blocks squared, measured from the block centre.
		return player.level() == world && player.isAlive() && world.hasChunkAt(controllerPos) && controller != null && !controller.isRemoved() && world.getBlockEntity(controllerPos) == controller && world.getBlockState(controllerPos).is(IndustrialFacilitiesModBlocks.AIRLOCK_CONTROLLER.get()) && player.distanceToSqr(x + 0.5D, y + 0.5D, z + 0.5D) <= 64D;
	}

	@Override
	public void broadcastChanges() {
		super.broadcastChanges();
		// Because of short-circuiting, the counter only advances after the first snapshot; it then
		// counts 1 to 10, refreshing on every tenth call.
		if (firstSnapshot || ++updateTicks >= 10) {
			updateTicks = 0;
			refreshState();
		}
	}

	public void refreshState() {
		// This guard also keeps controller from being null below, since stillValid requires it.
		if (!(entity instanceof ServerPlayer player) || player.containerMenu != this || !stillValid(player))
			return;
		CompoundTag data = controller.getPersistentData();
		// Player detection counts as enabled when the key has never been written.
		publish(player, 1, "player_detection", !data.contains("IFPlayerDetection") || data.getBoolean("IFPlayerDetection"));
		publish(player, 1, "redstone", data.getBoolean("IFRedstoneEnabled"));
		publish(player, 1, "restricted", data.getBoolean("IFWhitelistEnabled"));
		publish(player, 1, "inverted", data.getBoolean("IFInvertSelection"));
		publish(player, 1, "closed", data.getBoolean("IFAirlockClosed"));
		// A missing range key reads as 0 and is shown as 1.
		publish(player, 2, "slider_detect_range", (double) Math.max(1, Math.min(10, data.getInt("IFDetectionRange"))));
		publish(player, 0, "players_text", AirlockGetPlayerTextProcedure.execute(world, x, y, z));
		publish(player, 0, "status_text", AirlockGetStatusTextProcedure.execute(world, x, y, z));
		publish(player, 1, "ready", true);
		// Cleared only after the whole pass, so all nine values go out once.
		firstSnapshot = false;
	}

	private void publish(ServerPlayer player, int type, String name, Object value) {
		String key = type + ":" + name;
		// Keys combine type and name, e.g. type 2 and "slider_detect_range" give
		// "2:slider_detect_range".
		if (!firstSnapshot && Objects.equals(sentState.get(key), value))
			return;
		sentState.put(key, value);
		PacketDistributor.sendToPlayer(player, new MenuStateUpdateMessage(type, name, value));
	}

	@Override
	public ItemStack quickMoveStack(Player player, int index) {
		// With no slots, shift-clicking never moves anything.
		return ItemStack.EMPTY;
	}

	@Override
	public Map<Integer, Slot> getSlots() {
		return Collections.emptyMap();
	}

	@Override
	public Map<String, Object> getMenuState() {
		return menuState;
	}
}
