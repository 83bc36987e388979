/*
 * One container menu serves two modes: editing and running a camera terminal's program, and
 * configuring a security camera. On the server it is built around the entity; each
 * broadcastChanges refreshes the public fields from it, packs them into a State and sends that
 * only when it differs from the last one sent. On the client it is built from the opening buffer
 * with no entity and gets every value through receive. Client actions come back through apply and
 * applyUnlink, which check the request and the menu's validity, change the entity, then
 * acknowledge to force a fresh send.
 */
package fr.calvotia.industrialfacilities.camera.ui;

import fr.calvotia.industrialfacilities.access.AccessTerminalEntity;
import fr.calvotia.industrialfacilities.security.CameraProgram;
import fr.calvotia.industrialfacilities.security.CameraTerminalEntity;
import fr.calvotia.industrialfacilities.security.SecurityCameraEntity;
import fr.calvotia.industrialfacilities.supervision.SupervisionData;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

public class CameraMenu extends AbstractContainerMenu {
	/**
	 * Mode values; SAVE to CONFIGURE below are action codes that reuse the same numbers with a
	 * separate meaning.
	 */
	public static final int PROGRAM = 0;
	public static final int CAMERA = 1;
	public static final int SAVE = 0;
	public static final int TEST = 1;
	public static final int RUNNING = 2;
	public static final int CONFIGURE = 3;

	public final Inventory inventory;
	public final BlockPos position;
	public final int mode;
	public CompoundTag program = emptyProgram();
	public List<CameraMessages.Link> links = List.of();
	public boolean editable;
	public boolean running;
	public boolean sweepEnabled = true;
	public boolean stagesEnabled;
	public boolean haloEnabled = true;
	public int alertTicks = 60;
	public int resetTicks = 40;
	public int stage = 1;
	public int occupiedTicks;
	public int quietTicks;
	public long stageRevision;
	/**
	 * revision rises when the server sees a changed program, responseVersion counts states
	 * accepted by receive, and acknowledge sets actionSerial and lastRequestId.
	 */
	public int revision, responseVersion, actionSerial, lastRequestId, range = 16,
			sweepPeriodTicks = 160;
	public float yaw, pitch, sweepAngle = 30f;
	public String status = "", runtimeStatus = "";
	private final CameraTerminalEntity terminal;
	private final SecurityCameraEntity camera;
	private final UUID instanceId;
	/**
	 * Copy of the last program seen by refresh, so a change is detected against a snapshot.
	 */
	private CompoundTag observed;
	/**
	 * Last State sent; null forces the next broadcastChanges to send.
	 */
	private CameraMessages.State lastState;

	public static CompoundTag emptyProgram() {
		var tag = new CompoundTag();
		tag.putInt("Version", 1);
		tag.put("Events", new ListTag());
		return tag;
	}

	public CameraMenu(int id, Inventory inventory, CameraTerminalEntity terminal) {
		super(CameraMenus.TYPE, id);
		this.inventory = inventory;
		this.terminal = terminal;
		this.camera = null;
		this.mode = PROGRAM;
		this.position = terminal.getBlockPos();
		this.instanceId = terminal.instanceId;
		refresh();
	}

	public CameraMenu(int id, Inventory inventory, SecurityCameraEntity camera) {
		super(CameraMenus.TYPE, id);
		this.inventory = inventory;
		this.camera = camera;
		this.terminal = null;
		this.mode = CAMERA;
		this.position = camera.getBlockPos();
		this.instanceId = camera.instanceId;
		refresh();
	}

	/**
	 * Client-side constructor with no entity and no instance id, and refresh is not called, so
	 * fields keep their defaults until the first State arrives. It reads the mode and then the
	 * position, the order in which writeOpening writes them.
	 */
	public CameraMenu(int id, Inventory inventory, FriendlyByteBuf buffer) {
		super(CameraMenus.TYPE, id);
		this.inventory = inventory;
		this.terminal = null;
		this.camera = null;
		this.instanceId = null;
		this.mode = buffer.readVarInt();
		if (mode != PROGRAM && mode != CAMERA)
			throw new IllegalArgumentException("Invalid camera menu mode");
		this.position = buffer.readBlockPos();
	}

	public static void writeOpening(FriendlyByteBuf buffer, int mode, BlockPos position) {
		buffer.writeVarInt(mode);
		buffer.writeBlockPos(position);
	}

	@Override
	public ItemStack quickMoveStack(Player player, int slot) {
		return ItemStack.EMPTY;
	}

	@Override
	public boolean stillValid(Player player) {
		// The client always keeps the menu; validity is decided on the server.
		if (player.level().isClientSide())
			return true;
		// A limit of 64 on the squared distance from the block centre means at most 8 blocks away.
		if (player != inventory.player || !player.isAlive()
				|| !player.level().hasChunkAt(position) || player.distanceToSqr(
				position.getX() + 0.5, position.getY() + 0.5, position.getZ() + 0.5) > 64)
			return false;
		// Program mode also needs the same terminal instance, not locked down, owned by the player
		// and still the one the position resolves to.
		if (mode == PROGRAM)
			return terminal != null && !terminal.isRemoved() && !terminal.isLockedDown()
					&& terminal.getLevel() == player.level() && terminal.isOwner(player)
					&& Objects.equals(instanceId, terminal.instanceId)
					&& AccessTerminalEntity.resolve(player.level(),
					position) == terminal;
		// Camera mode needs the player to be the creator and the block entity at the position to
		// still be this camera.
		return camera != null && !camera.isRemoved() && camera.getLevel() == player.level()
				&& Objects.equals(camera.creator, player.getUUID())
				&& Objects.equals(instanceId, camera.instanceId)
				&& player.level().getBlockEntity(position) == camera;
	}

	private void refresh() {
		if (terminal != null) {
			editable = terminal.isOwner(inventory.player);
			running = terminal.isRunning();
			runtimeStatus = terminal.status();
			program = terminal.program();
			if (!program.equals(observed)) {
				observed = program.copy();
				revision++;
			}
			// Custom link names come from supervision data only on a server level; links are
			// capped at MAX_LINKS and an empty custom name falls back to the link's own name.
			var data = terminal.getLevel() instanceof ServerLevel level
					? SupervisionData.get(level) : null;
			links = terminal.linkViews().stream().limit(CameraMessages.MAX_LINKS).map(link -> {
				String custom = data == null ? "" : data.customName(terminal.creator,
						link.id());
				return new CameraMessages.Link(link.id(), link.kind(), link.pos(),
						custom.isEmpty() ? link.name() : custom, link.available());
			}).toList();
		} else if (camera != null) {
			editable = Objects.equals(camera.creator, inventory.player.getUUID());
			range = camera.range;
			yaw = camera.yaw;
			pitch = camera.pitch;
			sweepEnabled = camera.sweepEnabled;
			sweepAngle = camera.sweepAngle;
			sweepPeriodTicks = camera.sweepPeriodTicks;
			stagesEnabled = camera.stagesEnabled;
			alertTicks = camera.alertTicks;
			resetTicks = camera.resetTicks;
			haloEnabled = camera.haloEnabled;
			stage = camera.stage;
			stageRevision = camera.stageRevision;
			// Rounded down to multiples of 5 ticks
			occupiedTicks = camera.occupiedTicks() / 5 * 5;
			quietTicks = camera.quietTicks() / 5 * 5;
		}
	}

	@Override
	public void broadcastChanges() {
		super.broadcastChanges();
		// Only the server side refreshes and sends; the client stops here.
		if (!(inventory.player instanceof ServerPlayer player))
			return;
		refresh();
		var state = new CameraMessages.State(containerId, revision, editable, running,
				program, links, range, yaw, pitch, status, runtimeStatus, actionSerial,
				lastRequestId, sweepEnabled, sweepAngle, sweepPeriodTicks,
				stagesEnabled, alertTicks, resetTicks, haloEnabled, stage, stageRevision,
				occupiedTicks, quietTicks);
		// Record equality compares every field, so an unchanged snapshot sends nothing.
		if (!state.equals(lastState)) {
			lastState = state;
			PacketDistributor.sendToPlayer(player, state, new CustomPacketPayload[0]);
		}
	}

	public void receive(CameraMessages.State state) {
		if (state.menuId() != containerId)
			return;
		revision = state.revision();
		editable = state.editable();
		running = state.running();
		program = state.program();
		links = state.links();
		// Range, stage and the tick counters are clamped to their allowed spans; the other values
		// are taken as sent.
		range = Math.clamp(state.range(), 1, 16);
		yaw = state.yaw();
		pitch = state.pitch();
		sweepEnabled = state.sweepEnabled();
		sweepAngle = state.sweepAngle();
		sweepPeriodTicks = state.sweepPeriodTicks();
		stagesEnabled = state.stagesEnabled();
		alertTicks = state.alertTicks();
		resetTicks = state.resetTicks();
		haloEnabled = state.haloEnabled();
		stage = Math.clamp(state.stage(), 1, 3);
		stageRevision = state.stageRevision();
		occupiedTicks = Math.clamp(state.occupiedTicks(), 0, SecurityCameraEntity.MAX_STAGE_TICKS);
		quietTicks = Math.clamp(state.quietTicks(), 0, SecurityCameraEntity.MAX_STAGE_TICKS);
		status = state.status();
		runtimeStatus = state.runtimeStatus();
		actionSerial = state.actionSerial();
		lastRequestId = state.requestId();
		// Counts every accepted state, so new data can be noticed even when the values are equal.
		responseVersion++;
	}

	/**
	 * Ignored unless sent by the server player who has this very menu open, for this container id,
	 * with a request id of 0 or more, while stillValid holds.
	 */
	public void apply(Player player, CameraMessages.Action action) {
		if (!(player instanceof ServerPlayer serverPlayer) || player.containerMenu != this
				|| action.menuId() != containerId || action.requestId() < 0
				|| !stillValid(player))
			return;
		// SAVE stores the program. TEST only validates it against the current links, setting a
		// translation key or an error as status. RUNNING accepts only 0 or 1, and any other code
		// returns without acknowledging.
		if (mode == PROGRAM)
			switch (action.action()) {
				case SAVE -> status = terminal.setProgram(serverPlayer, action.program())
						.message();
				case TEST -> {
					var validation = CameraProgram.validate(action.program(),
							terminal.linkViews());
					status = validation.ok()
							? "gui.industrial_facilities.camera.syntax_valid"
							: validation.error();
				}
				case RUNNING -> {
					if (action.value() != 0 && action.value() != 1)
						return;
					status = terminal.setRunning(serverPlayer, action.value() == 1)
							.message();
				}
				default -> {
					return;
				}
			}
		else {
			// Only CONFIGURE with every value finite and in range is accepted; a yaw of 200 or a
			// pitch of -81, for instance, is dropped silently with no acknowledgement.
			if (action.action() != CONFIGURE || action.range() < 1
					|| action.range() > 16 || !Float.isFinite(action.yaw())
					|| !Float.isFinite(action.pitch()) || action.yaw() < -180
					|| action.yaw() > 180 || action.pitch() < -80 || action.pitch() > 80
					|| !Float.isFinite(action.sweepAngle()) || action.sweepAngle() < 0
					|| action.sweepAngle() > 90 || action.sweepPeriodTicks() < SecurityCameraEntity.MIN_SWEEP_TICKS
					|| action.sweepPeriodTicks() > SecurityCameraEntity.MAX_SWEEP_TICKS || action.alertTicks() < 1
					|| action.alertTicks() > SecurityCameraEntity.MAX_STAGE_TICKS || action.resetTicks() < 0
					|| action.resetTicks() > SecurityCameraEntity.MAX_STAGE_TICKS)
				return;
			status = camera.configure(serverPlayer, action.range(), action.yaw(),
					action.pitch(), action.sweepEnabled(), action.sweepAngle(),
					action.sweepPeriodTicks(), action.stagesEnabled(), action.alertTicks(),
					action.resetTicks(), action.haloEnabled()).message();
		}
		// Reached only after an accepted action, so a rejected request leaves lastRequestId
		// unchanged.
		acknowledge(action.requestId());
	}

	public void applyUnlink(Player player, CameraMessages.UnlinkOffline action) {
		// Unlinking works only in program mode and, unlike apply, needs a request id above 0.
		if (!(player instanceof ServerPlayer serverPlayer) || mode != PROGRAM
				|| player.containerMenu != this || action.menuId() != containerId
				|| action.requestId() <= 0 || !stillValid(player))
			return;
		status = terminal.unlinkOffline(serverPlayer, action.device()).message();
		acknowledge(action.requestId());
	}

	private void acknowledge(int requestId) {
		actionSerial++;
		lastRequestId = requestId;
		// Clearing lastState guarantees that broadcastChanges sends the acknowledgement.
		lastState = null;
		broadcastChanges();
	}
}
