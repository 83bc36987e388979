/*
 * Server-side menu for a keypass terminal, in two modes. Manager terminals let their owner set
 * PINs, rename, revoke or unlink readers. Reader terminals take PIN submissions and let the owner
 * detach links, set the open time and unlink devices. The server constructor holds the terminal
 * and its instance id; the client constructor gets only the manager and owner flags, so terminal
 * and instance are null there. Each accepted action from apply or unlinkDevice sets status, bumps
 * revision and calls broadcastChanges. That method sends a State only when it differs from the
 * last one, and the client copies it into its public fields through receive.
 */
package fr.calvotia.industrialfacilities.access.ui;

import fr.calvotia.industrialfacilities.access.AccessDoorService;
import fr.calvotia.industrialfacilities.access.KeypassData;
import fr.calvotia.industrialfacilities.access.KeypassTerminalEntity;
import fr.calvotia.industrialfacilities.access.TerminalDevices;
import fr.calvotia.industrialfacilities.init.IndustrialFacilitiesModSounds;
import fr.calvotia.industrialfacilities.supervision.SupervisionData;

import java.util.List;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

public final class KeypassMenu extends AbstractContainerMenu {
	/**
	 * Action kind codes carried in KeypassMessages.Action. Manager menus accept SAVE, REVOKE,
	 * UNLINK and RENAME; reader menus accept SUBMIT, DETACH and OPEN_SECONDS.
	 */
	public static final int SUBMIT = 0;
	public static final int SAVE = 1;
	public static final int REVOKE = 2;
	public static final int UNLINK = 3;
	public static final int DETACH = 4;
	public static final int RENAME = 5;
	public static final int OPEN_SECONDS = 6;

	/**
	 * Registered only for reader terminals. Both constructors use the same manager test, so data
	 * slot indices match on client and server.
	 */
	public final DataSlot openSeconds = DataSlot.standalone();
	public final boolean manager;
	public final boolean owner;
	private final Inventory inventory;
	private final KeypassTerminalEntity terminal;
	/**
	 * Instance id captured at open; stillValid rejects the menu once the terminal's instanceId no
	 * longer matches it.
	 */
	private final UUID instance;
	public List<KeypassData.Reader> readers = List.of();
	public List<TerminalDevices.Link> deviceLinks = List.of();
	public String status = "";
	public int doors;
	/**
	 * Bumped on every handled action. A repeated status, such as invalid_pin twice in a row, still
	 * yields a State unlike the last one and is sent again.
	 */
	public int revision;
	/**
	 * Last State sent; broadcastChanges sends a new one only when the record differs.
	 */
	private KeypassMessages.State last;

	public KeypassMenu(int containerId, Inventory inventory, KeypassTerminalEntity terminal) {
		super(KeypassMenus.TYPE, containerId);
		this.inventory = inventory;
		this.terminal = terminal;
		this.instance = terminal.instanceId;
		this.manager = terminal.manager();
		this.owner = terminal.isOwner(inventory.player);
		if (!manager) {
			addDataSlot(openSeconds);
			openSeconds.set(terminal.openSeconds());
		}
	}

	/**
	 * Client constructor: reads the two booleans written by KeypassMenus.open, in the same order.
	 */
	public KeypassMenu(int containerId, Inventory inventory, FriendlyByteBuf buffer) {
		super(KeypassMenus.TYPE, containerId);
		this.inventory = inventory;
		this.terminal = null;
		this.instance = null;
		this.manager = buffer.readBoolean();
		this.owner = buffer.readBoolean();
		if (!manager) addDataSlot(openSeconds);
	}

	@Override
	public ItemStack quickMoveStack(Player player, int index) {
		// The menu has no item slots, so shift-click never moves anything.
		return ItemStack.EMPTY;
	}

	@Override
	public boolean stillValid(Player player) {
		if (player.level().isClientSide) return true;
		// Valid only while the terminal is not locked down, keeps the same instance id and stays
		// within 8 blocks (64 is the squared distance). A manager menu also needs the player to
		// still own the terminal.
		return terminal != null && !terminal.isLockedDown() && player == inventory.player && player instanceof ServerPlayer serverPlayer
				&& KeypassData.validDevice(serverPlayer, terminal)
				&& instance.equals(terminal.instanceId)
				&& player.distanceToSqr(terminal.getBlockPos().getCenter()) <= 64D
				&& (!manager || terminal.isOwner(player));
	}

	@Override
	public void broadcastChanges() {
		// Refreshed before super.broadcastChanges, so the data slot sends the current value in the
		// same call.
		if (terminal != null && !manager) openSeconds.set(terminal.openSeconds());
		super.broadcastChanges();
		// Stops on the client and once the menu is invalid, so the terminal is known to be present
		// below.
		if (!(inventory.player instanceof ServerPlayer player) || !stillValid(player))
			return;
		// doors is the terminal's linked count. Readers are capped at MAX_READERS, the bound
		// State's decoder enforces.
		KeypassMessages.State state = new KeypassMessages.State(
				containerId,
				revision,
				terminal.linkedCount(),
				status,
				manager ? KeypassData.get(player.serverLevel()).readers(terminal).stream().limit(KeypassData.MAX_READERS)
						.toList() : List.of());
		if (!state.equals(last)) {
			last = state;
			PacketDistributor.sendToPlayer(player, state);
		}
		// The device list goes only to the owner of a reader terminal. deviceLinks keeps the last
		// list sent, so it is resent only when it changes.
		if (!manager && owner) {
			List<TerminalDevices.Link> devices = TerminalDevices.links(player.serverLevel(), terminal);
			if (!devices.equals(deviceLinks)) {
				deviceLinks = devices;
				PacketDistributor.sendToPlayer(player, new AccessMessages.DeviceList(containerId, devices));
			}
		}
	}

	/**
	 * Reader terminals only; the unlink result becomes the status and is pushed at once.
	 */
	void unlinkDevice(ServerPlayer player, AccessMessages.UnlinkDevice action) {
		if (manager || !stillValid(player))
			return;
		status = TerminalDevices.unlinkOffline(player, terminal, action.device(), action.position());
		revision++;
		broadcastChanges();
	}

	public void receive(KeypassMessages.State state) {
		// States addressed to another menu id are ignored.
		if (state.menuId() == containerId) {
			readers = state.readers();
			status = state.status();
			doors = state.doors();
			revision = state.revision();
		}
	}

	public void apply(ServerPlayer player, KeypassMessages.Action action) {
		// Requires that this menu is the player's open one and that the id matches, since a packet
		// can arrive after the player has switched menus.
		if (player.containerMenu != this || action.menuId() != containerId || !stillValid(player))
			return;
		int kind = action.kind();
		if (manager) {
			// Other kinds are dropped without a revision bump.
			if (kind != SAVE && kind != REVOKE && kind != UNLINK && kind != RENAME) return;
			KeypassData data = KeypassData.get(player.serverLevel());
			if (kind == RENAME) status = data.rename(player, terminal, action.reader(), action.value());
			else if (kind == SAVE && !KeypassData.validPin(action.value())) status = "invalid_pin";
			else status = data.edit(player, terminal, action.reader(), kind == SAVE ? action.value() : "", kind == UNLINK);
		} else if (kind == SUBMIT) {
			status = AccessDoorService.activateKeypass(player, terminal, action.value());
			boolean ok = status.equals("granted");
			// Failures go to supervision unless the status is slow_down. No sound plays for
			// slow_down or locked.
			if (!ok && !status.equals("slow_down"))
				SupervisionData.get(player.serverLevel()).denied(player.serverLevel(), terminal);
			if (!status.equals("slow_down") && !status.equals("locked"))
				player.serverLevel().playSound(null,
					terminal.getBlockPos().getX() + .5, terminal.getBlockPos().getY() + 1.3, terminal.getBlockPos().getZ() + .5,
					ok ? IndustrialFacilitiesModSounds.TERMINAL_ACCESS_GRANTED.get()
							: IndustrialFacilitiesModSounds.TERMINAL_ACCESS_DENIED.get(), SoundSource.BLOCKS, .6F, 1F);
			// A granted PIN closes the menu and returns before the revision bump, since no screen
			// is left to update.
			if (ok) {
				player.closeContainer();
				return;
			}
		} else if (kind == DETACH && terminal.isOwner(player)) status = terminal.clearLinks(player) ? "detached" : "not_linked";
		else if (kind == OPEN_SECONDS && terminal.isOwner(player)) {
			// One to three digits only: "045" gives 45, while "1200", "-5" or "" give 0.
			// setOpenSeconds decides whether the value is accepted.
			int seconds = action.value().matches("[0-9]{1,3}") ? Integer.parseInt(action.value()) : 0;
			status = terminal.setOpenSeconds(player, seconds) ? "gui.industrial_facilities.access.saved" : "gui.industrial_facilities.access.denied";
		} else return;
		revision++;
		broadcastChanges();
	}
}
