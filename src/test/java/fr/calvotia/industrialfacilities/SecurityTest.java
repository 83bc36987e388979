/*
 * Exercises cameras, the camera terminal's programs, the signal emitter and owner protection
 * through the host's server, client and network. Each test clears its own 32 by 32 arena on the x
 * 3000 line, places blocks as the main player, and for two-player cases logs in a second player
 * whom it always logs out in finally. Camera settings and program edits go as CameraMessages
 * packets and are read back after one tick from the block entity or from the client menu's status
 * key. rig builds the shared setup of camera, two-block terminal and emitter linked with an
 * automation card; program, action and send build and submit the compound tags a program is made
 * of.
 */
package fr.calvotia.industrialfacilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.vertex.PoseStack;
import fr.calvotia.industrialfacilities.access.ui.AccessMenu;
import fr.calvotia.industrialfacilities.access.ui.AccessMessages;
import fr.calvotia.industrialfacilities.alarm.AlarmBlockEntity;
import fr.calvotia.industrialfacilities.camera.client.CameraScreen;
import fr.calvotia.industrialfacilities.camera.ui.CameraMenu;
import fr.calvotia.industrialfacilities.camera.ui.CameraMessages;
import fr.calvotia.industrialfacilities.door.IndustrialDoorEntity;
import fr.calvotia.industrialfacilities.panel.PanelBlockEntity;
import fr.calvotia.industrialfacilities.security.AutomationOutputs;
import fr.calvotia.industrialfacilities.security.SecurityCameraBlock;
import fr.calvotia.industrialfacilities.security.SecurityCameraEntity;
import fr.calvotia.industrialfacilities.security.SignalEmitterBlock;
import fr.calvotia.industrialfacilities.security.SignalEmitterEntity;
import fr.calvotia.industrialfacilities.security.client.SecurityCameraRenderer;
import java.util.List;
import java.util.UUID;
import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.texture.OverlayTexture;
import com.mojang.brigadier.suggestion.Suggestion;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;
import org.joml.Matrix4f;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Jobs 21-24: cameras, the camera terminal, the signal emitter and owner protection (x 3000..3900). */
class SecurityTest {
	@BeforeEach
	void resetPlayer() {
		// Each test starts from the host's reset player, since tests leave sneaking, hand items,
		// inventory and containers changed.
		ModHost.resetPlayer();
	}

	/** An iron floor at y 64 and a free room above it, in a cell of this area keyed by {@code cell}. */
	private static BlockPos arena(int cell) {
		// Cells are 40 blocks apart on x, so the 32-wide arenas never touch.
		BlockPos origin = new BlockPos(3000 + cell * 40, 64, 10);
		for (int x = 0; x < 32; x++)
			for (int z = 0; z < 32; z++) {
				ModHost.level().setBlock(origin.offset(x, 0, z), Blocks.IRON_BLOCK.defaultBlockState(), 3);
				// Seven layers above the floor are set to air, so nothing left from an earlier
				// test blocks a placement or a view.
				for (int y = 1; y < 8; y++)
					ModHost.level().setBlock(origin.offset(x, y, z), Blocks.AIR.defaultBlockState(), 3);
			}
		return origin;
	}

	private static void stand(ServerPlayer player, BlockPos feet) {
		player.setShiftKeyDown(false);
		// Yaw 0 faces south; feet.getY() is taken as the feet height, so the player stands on the
		// floor when given y 1 of an arena.
		player.moveTo(feet.getX() + 0.5, feet.getY(), feet.getZ() + 0.5, 0, 0);
		// The main player's client copy is moved too, so the client sees the same position as the
		// server.
		if (player == ModHost.player()) Minecraft.getInstance().player.setPos(player.position());
	}

	/** The player places a camera on the north face of an iron wall block. */
	private static SecurityCameraEntity wallCamera(BlockPos wall) {
		ModHost.level().setBlock(wall, Blocks.IRON_BLOCK.defaultBlockState(), 3);
		// Clicking the wall's north face puts the camera on the block north of it, so the player
		// must stand north of the wall. The cast fails if nothing was placed.
		return (SecurityCameraEntity) ModHost.level().getBlockEntity(ModHost.place("security_camera", wall, Direction.NORTH));
	}

	private static void configure(CameraMenu menu, int range, float yaw, float angle, boolean stages, int alert, int reset) {
		// The request id is one past the last one the menu knows; range, yaw, angle, stages and
		// the alert and reset ticks come from the arguments, the other fields are fixed.
		PacketDistributor.sendToServer(new CameraMessages.Action(menu.containerId, CameraMenu.CONFIGURE, 0, range, yaw, 0f,
				CameraMenu.emptyProgram(), menu.lastRequestId + 1, false, angle, 100, stages, alert, reset, true));
		// One tick lets the server apply the request before the test reads the camera.
		ModHost.tick(1);
	}

	@Test
	void aCameraIsPlacedAndConfiguredByItsCreatorOnly() {
		BlockPos origin = arena(0);
		ServerPlayer player = ModHost.player();
		stand(player, origin.offset(4, 1, 2));
		SecurityCameraEntity camera = wallCamera(origin.offset(4, 3, 6));
		// The placing player is recorded as the camera's creator.
		assertEquals(player.getUUID(), camera.creator);
		assertEquals(Direction.NORTH, camera.getBlockState().getValue(SecurityCameraBlock.FACING));

		ModHost.use(ItemStack.EMPTY, camera.getBlockPos(), Direction.NORTH);
		CameraMenu menu = assertInstanceOf(CameraMenu.class, Minecraft.getInstance().player.containerMenu);
		assertEquals(CameraMenu.CAMERA, menu.mode);
		configure(menu, 10, 15f, 20f, true, 40, 20);
		assertEquals(10, camera.range);
		assertEquals(15f, camera.yaw);
		assertEquals(20f, camera.sweepAngle);
		assertTrue(camera.stagesEnabled);
		assertEquals(40, camera.alertTicks);
		assertEquals(20, camera.resetTicks);
		assertEquals(10, menu.range);
		// The menu receives both the new range and a saved status.
		assertEquals("gui.industrial_facilities.camera.saved", menu.status);
		player.closeContainer();

		// A second player, logged in for this test only.
		ServerPlayer intruder = ModHost.server().login("Intruder");
		try {
			stand(intruder, origin.offset(4, 1, 3));
			intruder.gameMode.rightClickBlock(new BlockHitResult(camera.getBlockPos().getCenter(), Direction.NORTH, camera.getBlockPos(), false));
			// The intruder's click opens no camera menu.
			assertFalse(intruder.containerMenu instanceof CameraMenu);
			// A direct configure call from a non-creator is refused with a message key and leaves
			// the range at 10.
			assertEquals(camera.configure(intruder, 5, 0, 0).message(), "gui.industrial_facilities.camera.configure_denied");
			assertEquals(10, camera.range);
		} finally {
			ModHost.server().logout(intruder);
		}
	}

	/** The player places a camera, opens it and sets range 10, a fixed head that may turn 30 degrees, stages. */
	private static SecurityCameraEntity stagedCamera(BlockPos wall, int alert, int reset) {
		SecurityCameraEntity camera = wallCamera(wall);
		ModHost.use(ItemStack.EMPTY, camera.getBlockPos(), Direction.NORTH);
		configure((CameraMenu) Minecraft.getInstance().player.containerMenu, 10, 0f, 30f, true, alert, reset);
		ModHost.player().closeContainer();
		return camera;
	}

	@Test
	void aPlayerInTheConeStepsTheCameraThroughItsStagesAndIsTracked() {
		BlockPos origin = arena(1);
		ServerPlayer player = ModHost.player();
		stand(player, origin.offset(10, 1, 14));
		// Camera at z 12 facing north; alert after 40 ticks in view, reset after 20 ticks away.
		SecurityCameraEntity camera = stagedCamera(origin.offset(10, 2, 12), 40, 20);
		// The player behind the camera, at z 20, is out of view, and the camera is at stage 1.
		stand(player, origin.offset(10, 1, 20));
		ModHost.tick(5);
		assertEquals(1, camera.stage);
		// In front of the camera and to one side: within 2 ticks stage 2 starts and the head
		// tracks this player.
		stand(player, origin.offset(12, 1, 5));
		ModHost.tick(2);
		assertEquals(2, camera.stage);
		assertTrue(camera.trackingActive());
		assertEquals(player.getUUID(), camera.trackedEntityId());
		ModHost.tick(10);
		// A one-degree tolerance on the magnitude, so the sign of the yaw does not matter.
		assertEquals(18.4f, Math.abs(camera.effectiveYaw(0)), 1f, "the head turns toward the player");
		// 2 + 10 + 30 = 42 ticks in view pass the 40-tick alert, so stage 3.
		ModHost.tick(30);
		assertEquals(3, camera.stage);
		stand(player, origin.offset(10, 1, 20));
		ModHost.tick(10);
		// 10 ticks out of view are under the 20-tick reset, so stage 3 holds; after 22 the camera
		// is back to stage 1.
		assertEquals(3, camera.stage);
		ModHost.tick(12);
		assertEquals(1, camera.stage);
	}

	/** A link card in automation mode. */
	private static ItemStack card() {
		ItemStack card = new ItemStack(ModHost.item("terminal_link_card"));
		CompoundTag mode = new CompoundTag();
		// A card with this mode links camera sources and automation targets; the lockdown test
		// uses a card without it.
		mode.putString("ControlMode", "automation");
		card.set(DataComponents.CUSTOM_DATA, CustomData.of(mode));
		return card;
	}

	/** The player left-clicks {@code pos} holding {@code card}; returns the action-bar text. */
	private static String link(ItemStack card, BlockPos pos) {
		// The card goes in the main hand and is used by a left click on the top face.
		ModHost.player().setItemInHand(InteractionHand.MAIN_HAND, card);
		ModHost.player().gameMode.leftClickBlock(pos, Direction.UP);
		var messages = ModHost.player().getOverlayMessages();
		// Returns the newest action-bar message; fails if none was sent.
		return messages.get(messages.size() - 1).getString();
	}

	/** The player sneak-places a block item at {@code pos}, against the block below or else the one west of it. */
	private static BlockPos floor(String id, BlockPos pos) {
		ModHost.player().setShiftKeyDown(true);
		// The click goes on the top of the block below when there is one, else on the east face of
		// the block to the west. pos is returned even if nothing was placed.
		boolean below = !ModHost.level().getBlockState(pos.below()).isAir();
		ModHost.place(id, below ? pos.below() : pos.west(), below ? Direction.UP : Direction.EAST);
		ModHost.player().setShiftKeyDown(false);
		return pos;
	}

	/** A 5x5 light door frame facing south, controller at the bottom left, assembled by a click. */
	private static IndustrialDoorEntity door(BlockPos origin) {
		// Rows go upward and columns east in the x–y plane; only the border of the 5 by 5 is
		// filled, and row-then-column order gives each block support below or to the west.
		for (int r = 0; r < 5; r++)
			for (int c = 0; c < 5; c++)
				if (c == 0 || c == 4 || r == 0 || r == 4)
					floor(c == 0 && r == 0 ? "industrial_door_controller" : "industrial_door_frame", origin.offset(c, r, 0));
		// Clicking the controller at the bottom left assembles the frame into a door; its block
		// entity is returned.
		ModHost.use(ItemStack.EMPTY, origin, Direction.SOUTH);
		return (IndustrialDoorEntity) ModHost.level().getBlockEntity(origin);
	}

	private static CompoundTag action(UUID target, String action) {
		CompoundTag tag = new CompoundTag();
		// One action step: Op names the step kind, Target the id of the linked block it drives.
		tag.putString("Op", "action");
		tag.putUUID("Target", target);
		tag.putString("Action", action);
		return tag;
	}

	/** A program of one entry event on {@code camera} doing {@code actions}. */
	private static CompoundTag program(UUID camera, CompoundTag... actions) {
		// The event is added to the empty program's Events list (tag type 10, compounds). It has
		// no Trigger key; tests that need another trigger set one.
		CompoundTag event = new CompoundTag(), program = CameraMenu.emptyProgram();
		event.putUUID("Camera", camera);
		ListTag body = new ListTag();
		body.addAll(java.util.List.of(actions));
		event.put("Body", body);
		program.getList("Events", 10).add(event);
		return program;
	}

	private static String send(CameraMenu menu, int action, int value, CompoundTag program) {
		// Unlike configure, this uses the shorter Action form carrying an action code, a value and
		// a program.
		PacketDistributor.sendToServer(new CameraMessages.Action(menu.containerId, action, value, 1, 0f, 0f, program, menu.lastRequestId + 1));
		ModHost.tick(1);
		// The status is read after one tick, once the server's reply has reached the menu.
		return menu.status;
	}

	/** A camera facing north, a camera terminal and a signal emitter linked to it by the player, who stands behind the camera. */
	private record Rig(BlockPos origin, SecurityCameraEntity camera, BlockPos terminal, SignalEmitterEntity emitter, ItemStack card) {
		BlockPos home() {
			// Two blocks south of the camera, behind it and out of its view.
			return origin.offset(14, 1, 16);
		}

		CameraMenu open() {
			// An empty hand makes the click open the terminal instead of linking with the card.
			ModHost.player().setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
			ModHost.use(ItemStack.EMPTY, terminal, Direction.NORTH);
			ModHost.tick(1);
			return assertInstanceOf(CameraMenu.class, Minecraft.getInstance().player.containerMenu);
		}
	}

	private static Rig rig(int cell, boolean stages) {
		BlockPos origin = arena(cell);
		// The player stands at home, north of the camera's wall, so the click lands on its north
		// face.
		stand(ModHost.player(), origin.offset(14, 1, 16));
		SecurityCameraEntity camera = stages ? stagedCamera(origin.offset(14, 2, 14), 60, 20) : wallCamera(origin.offset(14, 2, 14));
		// The terminal is two blocks tall: the lower one is placed on the floor, the upper one on
		// top of it.
		BlockPos lower = floor("camera_terminal", origin.offset(10, 1, 14));
		floor("camera_terminal", lower.above());
		BlockPos emitter = floor("signal_emitter", origin.offset(12, 1, 17));
		ItemStack card = card();
		// Left-clicking the upper terminal block makes it the card's source; every later link
		// attaches a target to it.
		assertEquals("gui.industrial_facilities.camera.source_selected", link(card, lower.above()));
		for (BlockPos target : new BlockPos[] { camera.getBlockPos(), emitter })
			assertEquals("gui.industrial_facilities.camera.linked", link(card, target));
		// The rig keeps the lower terminal block, which open() clicks.
		return new Rig(origin, camera, lower, (SignalEmitterEntity) ModHost.level().getBlockEntity(emitter), card);
	}

	private static boolean powered(SignalEmitterEntity emitter) {
		return emitter.getBlockState().getValue(SignalEmitterBlock.POWERED);
	}

	@Test
	void theCameraTerminalEditsTestsSavesAndRunsAProgramThatDrivesItsTargets() {
		Rig rig = rig(2, true);
		BlockPos origin = rig.origin();
		ServerPlayer player = ModHost.player();
		SecurityCameraEntity camera = rig.camera();
		SignalEmitterEntity emitter = rig.emitter();
		AlarmBlockEntity alarm = (AlarmBlockEntity) ModHost.level().getBlockEntity(floor("alarm", origin.offset(16, 1, 16)));
		PanelBlockEntity panel = (PanelBlockEntity) ModHost.level().getBlockEntity(floor("luminous_panel", origin.offset(12, 1, 19)));
		// Two doors: door is given camera automation below, shut keeps its default.
		IndustrialDoorEntity door = door(origin.offset(16, 1, 20));
		IndustrialDoorEntity shut = door(origin.offset(8, 1, 20));
		player.setShiftKeyDown(true);
		// A sneaking click on the door opens its access menu, which the next packet uses.
		ModHost.use(ItemStack.EMPTY, door.getBlockPos(), Direction.SOUTH);
		player.setShiftKeyDown(false);
		PacketDistributor.sendToServer(new AccessMessages.Action(Minecraft.getInstance().player.containerMenu.containerId, AccessMenu.CAMERA_AUTOMATION, "", 1));
		assertTrue(door.allowCameraAutomation);
		player.closeContainer();
		for (BlockPos target : new BlockPos[] { alarm.getBlockPos(), panel.getBlockPos(), door.getBlockPos(), shut.getBlockPos() })
			assertEquals("gui.industrial_facilities.camera.linked", link(rig.card(), target), target.toString());

		CameraMenu menu = rig.open();
		assertEquals(CameraMenu.PROGRAM, menu.mode);
		assertInstanceOf(CameraScreen.class, Minecraft.getInstance().screen);
		ModHost.tick(1);
		// Six links: camera, emitter, alarm, panel and both doors.
		assertEquals(6, menu.links.size());
		// The action targets the camera's own id with an emitter action, so TEST reports an
		// invalid target.
		CompoundTag broken = program(camera.instanceId, action(camera.instanceId, "emitter_on"));
		assertEquals("gui.industrial_facilities.camera.invalid_target", send(menu, CameraMenu.TEST, 0, broken));
		CompoundTag text = action(panel.automationInstanceId, "panel_text");
		text.putString("Text", "INTRUDER");
		CompoundTag good = program(camera.instanceId, action(emitter.instanceId, "emitter_on"), action(alarm.automationInstanceId, "alarm_on"),
				action(door.doorInstanceId, "door_open"), action(shut.doorInstanceId, "door_open"), text);
		// TEST only checks the program; SAVE stores it; RUNNING with value 1 starts it.
		assertEquals("gui.industrial_facilities.camera.syntax_valid", send(menu, CameraMenu.TEST, 0, good));
		assertEquals("gui.industrial_facilities.camera.saved", send(menu, CameraMenu.SAVE, 0, good));
		assertEquals("gui.industrial_facilities.camera.running", send(menu, CameraMenu.RUNNING, 1, CameraMenu.emptyProgram()));
		assertTrue(menu.running);

		// In front of the camera: within 12 ticks the entry event drives every linked target.
		stand(player, origin.offset(14, 1, 8));
		ModHost.tick(12);
		assertTrue(powered(emitter));
		assertTrue(alarm.powered());
		assertEquals("INTRUDER", panel.text());
		assertTrue(door.targetOpen);
		assertFalse(shut.targetOpen, "a door that does not allow camera automation stays shut");
		stand(player, rig.home());
		// Stopping the program (RUNNING with value 0) takes back what it drove: within 2 ticks the
		// emitter, alarm and door are off or closed.
		assertEquals("gui.industrial_facilities.camera.stopped", send(menu, CameraMenu.RUNNING, 0, CameraMenu.emptyProgram()));
		ModHost.tick(2);
		assertFalse(powered(emitter));
		assertFalse(alarm.powered());
		assertFalse(door.targetOpen);
		player.closeContainer();
	}

	@Test
	void theSignalEmitterGivesRedstoneWhileALockdownPowersIt() {
		BlockPos origin = arena(3);
		ServerPlayer player = ModHost.player();
		stand(player, origin.offset(6, 1, 4));
		BlockPos lockdown = floor("terminal_lockdown", origin.offset(4, 1, 6));
		floor("terminal_lockdown", lockdown.above());
		BlockPos emitter = floor("signal_emitter", origin.offset(8, 1, 6));
		// A card without automation mode links the lockdown terminal to the emitter.
		ItemStack card = new ItemStack(ModHost.item("terminal_link_card"));
		link(card, lockdown);
		link(card, emitter);
		player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
		// The block east of the emitter receives no signal while the lockdown is off.
		assertEquals(0, ModHost.level().getBestNeighborSignal(emitter.east()));

		ModHost.use(ItemStack.EMPTY, lockdown, Direction.SOUTH);
		ModHost.tick(1);
		assertTrue(ModHost.level().getBlockState(emitter).getValue(SignalEmitterBlock.POWERED));
		// With the lockdown on, the emitter is powered and gives signal 15; a second use turns it
		// off.
		assertEquals(15, ModHost.level().getBestNeighborSignal(emitter.east()));
		ModHost.use(ItemStack.EMPTY, lockdown, Direction.SOUTH);
		ModHost.tick(1);
		assertEquals(0, ModHost.level().getBestNeighborSignal(emitter.east()));
	}

	/** {@code player} types {@code command} in chat; returns the command's result. */
	private static int command(ServerPlayer player, String command) {
		// Runs the command as if typed in chat; the result is 0 when the command fails.
		return ModHost.server().getCommands().performPrefixedCommand(source(player), command);
	}

	private static CommandSourceStack source(ServerPlayer player) {
		// The source has the player's own permission level, so setPermissionLevel changes what
		// these commands may do.
		return new CommandSourceStack(player::sendSystemMessage, player.position(), player.serverLevel(),
				player.getPermissionLevel(), player.getGameProfile().getName(), ModHost.server(), player);
	}

	@Test
	void protectedBlocksResistNonOwnersAndExplosionsUntilAnOperatorBypasses() {
		BlockPos origin = arena(4);
		stand(ModHost.player(), origin.offset(6, 1, 4));
		BlockPos camera = wallCamera(origin.offset(6, 2, 8)).getBlockPos();
		BlockPos terminal = floor("terminal_reader", origin.offset(4, 1, 6));
		floor("terminal_reader", terminal.above());
		BlockPos door = door(origin.offset(8, 1, 8)).getBlockPos();
		BlockPos[] owned = { camera, terminal, door };
		ServerPlayer intruder = ModHost.server().login("Intruder");
		try {
			stand(intruder, origin.offset(6, 1, 5));
			for (BlockPos pos : owned) {
				assertFalse(intruder.gameMode.destroyBlock(pos), pos.toString());
				// Each refused break by a non-owner leaves this key on the action bar.
				assertEquals("protection.industrial_facilities.owner_only", intruder.getOverlayMessages().getLast().getString());
			}
			// Both players are moved about 24 blocks away before the explosion.
			stand(ModHost.player(), origin.offset(30, 1, 30));
			stand(intruder, origin.offset(30, 1, 28));
			// A power-4 TNT-style explosion just in front of the camera leaves the camera and the
			// terminal standing.
			ModHost.level().explode(null, camera.getX() + 0.5, camera.getY() - 0.5, camera.getZ() - 1.5, 4f, Level.ExplosionInteraction.TNT);
			assertFalse(ModHost.level().getBlockState(camera).isAir());
			assertFalse(ModHost.level().getBlockState(terminal).isAir());
			stand(intruder, origin.offset(6, 1, 5));

			// Without permission level 2 the bypass is refused; with it, the bypass lets the
			// intruder break the owned camera.
			assertEquals(0, command(intruder, "/industrialfacilities bypass on"));
			intruder.setPermissionLevel(2);
			assertEquals(1, command(intruder, "/industrialfacilities bypass on"));
			assertTrue(intruder.gameMode.destroyBlock(camera));
			assertTrue(ModHost.level().getBlockState(camera).isAir());

			BlockPos unowned = origin.offset(2, 2, 5);
			ModHost.level().setBlock(unowned, ModHost.block("security_camera").defaultBlockState(), 3);
			// The intruder stands north of the new camera facing south toward it (yaw 0) before
			// the owner commands are run.
			intruder.moveTo(unowned.getX() + 0.5, unowned.getY() - 1, unowned.getZ() - 2.5, 0, 0);
			var dispatcher = ModHost.server().getCommands().getDispatcher();
			// Completing the owner argument suggests the names of the logged-in players, sorted
			// here.
			assertEquals(List.of("Intruder", "Player"), dispatcher.getCompletionSuggestions(dispatcher.parse("industrialfacilities owner ",
					source(intruder))).join().getList().stream().map(Suggestion::getText).sorted().toList());
			// The owner command gives the unowned camera to the main player.
			assertEquals(1, command(intruder, "/industrialfacilities owner Player"));
			assertEquals(ModHost.player().getUUID(), ((SecurityCameraEntity) ModHost.level().getBlockEntity(unowned)).creator);
			// Now that the camera has an owner, setting a new one fails.
			assertEquals(0, command(intruder, "/industrialfacilities owner Intruder"));
			command(intruder, "/industrialfacilities bypass off");
			// With the bypass off, the intruder cannot break the camera.
			assertFalse(intruder.gameMode.destroyBlock(unowned));
		} finally {
			ModHost.server().logout(intruder);
		}
	}

	@Test
	void theClientShowsTheCameraScreenAndRunsTheCameraRenderersAndTabletOverlay() {
		BlockPos origin = arena(5);
		ServerPlayer player = ModHost.player();
		stand(player, origin.offset(4, 1, 2));
		SecurityCameraEntity camera = wallCamera(origin.offset(4, 3, 6));
		ModHost.use(ItemStack.EMPTY, camera.getBlockPos(), Direction.NORTH);
		ModHost.tick(1);
		CameraScreen screen = assertInstanceOf(CameraScreen.class, Minecraft.getInstance().screen);
		// The range field is the first edit box of the screen.
		EditBox range = (EditBox) screen.children().stream().filter(EditBox.class::isInstance).findFirst().orElseThrow();
		// The click focuses the field, so the typed character goes into it.
		screen.mouseClicked(range.getX() + 1, range.getY() + 1, 0);
		range.setValue("");
		screen.charTyped('9', 0);
		// The Apply button is found by its translated label and must be active.
		Button apply = (Button) screen.children().stream().filter(w -> w instanceof Button b && b.isActive()
				&& b.getMessage().getString().startsWith(Component.translatable("gui.industrial_facilities.camera.apply").getString())).findFirst().orElseThrow();
		screen.mouseClicked(apply.getX() + 1, apply.getY() + 1, 0);
		ModHost.tick(2);
		assertEquals(9, camera.range);
		// A full client frame now draws the new range.
		assertTrue(Minecraft.getInstance().render(0, 0).drawnText().contains("9"));
		player.closeContainer();

		// The client's own block entity has received the range 9 set on the server.
		var client = (SecurityCameraEntity) Minecraft.getInstance().level.getBlockEntity(camera.getBlockPos());
		assertEquals(9, client.range);
		var renderer = Minecraft.getInstance().getBlockEntityRenderDispatcher().getRenderer(client);
		assertInstanceOf(SecurityCameraRenderer.class, renderer);
		renderer.render(client, 0.5f, new PoseStack(), Minecraft.getInstance().renderBuffers().bufferSource(), 0xF000F0, OverlayTexture.NO_OVERLAY);
		// With the network tablet in hand, the overlay can add the camera's label to the next
		// frame.
		player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModHost.item("network_tablet")));
		ModHost.tick(2);
		// AFTER_LEVEL is left out: the tablet's silhouettes call LWJGL's GL11 directly, which needs a GL context.
		NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS, new LevelRenderer(),
				new PoseStack(), new Matrix4f(), new Matrix4f(), 0, DeltaTracker.ZERO, new Camera(), new Frustum()));
		assertTrue(Minecraft.getInstance().render(0, 0).drawnText().contains(Component.translatable("gui.industrial_facilities.tablet.camera").getString()));
		player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
	}

	@Test
	void cameraSettingsOutOfBoundsAreRefusedWholeAndTheMenuClosesFarAway() {
		BlockPos origin = arena(6);
		ServerPlayer player = ModHost.player();
		stand(player, origin.offset(4, 1, 2));
		SecurityCameraEntity camera = wallCamera(origin.offset(4, 3, 6));
		ModHost.use(ItemStack.EMPTY, camera.getBlockPos(), Direction.NORTH);
		CameraMenu menu = (CameraMenu) player.containerMenu;
		ModHost.tick(1);
		int acknowledged = ((CameraMenu) Minecraft.getInstance().player.containerMenu).lastRequestId;
		// Each of these requests has one value out of bounds (range 17, angle 91, alert 0); each
		// is refused whole, so the range stays at 16.
		configure(menu, 17, 0f, 30f, true, 60, 40);
		configure(menu, 8, 0f, 91f, true, 60, 40);
		configure(menu, 8, 0f, 30f, true, 0, 40);
		assertEquals(16, camera.range);
		// Refused requests are not acknowledged: the client menu's last request id is unchanged.
		assertEquals(acknowledged, ((CameraMenu) Minecraft.getInstance().player.containerMenu).lastRequestId);
		// The edge values are accepted: range 16, yaw −180, angle 90, alert 1, reset 0.
		configure(menu, 16, -180f, 90f, true, 1, 0);
		assertEquals(-180f, camera.yaw);
		assertEquals(0, camera.resetTicks);
		// A direct configure call with these values is refused for the owner as well.
		assertEquals("gui.industrial_facilities.camera.configure_denied", camera.configure(player, 8, 0f, 81f).message());
		// Twelve blocks from the camera the menu closes after one tick.
		stand(player, origin.offset(4, 1, -6));
		ModHost.tick(1);
		assertFalse(player.containerMenu instanceof CameraMenu);
	}

	@Test
	void brokenProgramsAreReportedAndAProgramNeedingStagesDoesNotRun() {
		// This rig's camera has no stages.
		Rig rig = rig(7, false);
		CameraMenu menu = rig.open();
		UUID camera = rig.camera().instanceId, emitter = rig.emitter().instanceId;
		// Nothing saved yet, so running is refused.
		assertEquals("gui.industrial_facilities.camera.empty_program", send(menu, CameraMenu.RUNNING, 1, CameraMenu.emptyProgram()));
		// A camera id that matches no linked camera.
		assertEquals("gui.industrial_facilities.camera.invalid_camera",
				send(menu, CameraMenu.TEST, 0, program(UUID.randomUUID(), action(emitter, "emitter_on"))));
		CompoundTag program = program(camera, action(emitter, "emitter_on"));
		CompoundTag event = program.getList("Events", 10).getCompound(0);
		event.putString("Trigger", "bogus");
		assertEquals("gui.industrial_facilities.camera.invalid_trigger", send(menu, CameraMenu.TEST, 0, program));
		event.putString("Trigger", "entry");
		// An entry event with Ticks is refused; SAVE checks a program as TEST does.
		event.putInt("Ticks", 20);
		assertEquals("gui.industrial_facilities.camera.invalid_duration", send(menu, CameraMenu.SAVE, 0, program));
		event.remove("Ticks");
		event.putString("Trigger", "stage3");
		// A stage3 trigger is valid and saves, but running is refused because this camera has no
		// stages.
		assertEquals("gui.industrial_facilities.camera.saved", send(menu, CameraMenu.SAVE, 0, program));
		assertEquals("gui.industrial_facilities.camera.stages_disabled", send(menu, CameraMenu.RUNNING, 1, CameraMenu.emptyProgram()));
		assertFalse(menu.running);
		ModHost.player().closeContainer();
	}

	@Test
	void anExitEventTurnsTheEmitterOffAndAnUnrenewedRequestExpires() {
		Rig rig = rig(8, false);
		ServerPlayer player = ModHost.player();
		CameraMenu menu = rig.open();
		UUID camera = rig.camera().instanceId, emitter = rig.emitter().instanceId;
		CompoundTag program = program(camera, action(emitter, "emitter_on"));
		// The exit event is taken from a second program built for it and added to the first, so
		// the saved program has two events.
		CompoundTag exit = program(camera, action(emitter, "emitter_off")).getList("Events", 10).getCompound(0);
		exit.putString("Trigger", "exit");
		program.getList("Events", 10).add(exit);
		assertEquals("gui.industrial_facilities.camera.saved", send(menu, CameraMenu.SAVE, 0, program));
		assertEquals("gui.industrial_facilities.camera.running", send(menu, CameraMenu.RUNNING, 1, CameraMenu.emptyProgram()));
		stand(player, rig.origin().offset(14, 1, 8));
		ModHost.tick(12);
		assertTrue(powered(rig.emitter()));
		stand(player, rig.home());
		// After leaving view, the exit event turns the emitter off within 20 ticks, while the
		// program keeps running.
		ModHost.tick(20);
		assertFalse(powered(rig.emitter()));
		assertTrue(menu.running);
		player.closeContainer();

		BlockPos pos = rig.emitter().getBlockPos();
		// A request whose target id matches no emitter is ignored.
		AutomationOutputs.request(ModHost.level(), pos, "emitter", UUID.randomUUID(), UUID.randomUUID(), true);
		ModHost.tick(1);
		assertFalse(powered(rig.emitter()), "a request for another emitter id");
		// A request for this emitter's id powers it; nothing renews it, so it ends between 10 and
		// 16 ticks later.
		AutomationOutputs.request(ModHost.level(), pos, "emitter", emitter, UUID.randomUUID(), true);
		ModHost.tick(10);
		assertTrue(powered(rig.emitter()));
		ModHost.tick(6);
		assertFalse(powered(rig.emitter()));
	}

	@Test
	void unownedBlocksNeedTheBypassWhichEndsWithoutPermissionOrAtLogout() {
		BlockPos origin = arena(9);
		BlockPos unowned = origin.offset(4, 2, 4);
		ModHost.level().setBlock(unowned, ModHost.block("security_camera").defaultBlockState(), 3);
		ServerPlayer admin = ModHost.server().login("Admin");
		try {
			stand(admin, origin.offset(4, 1, 2));
			admin.setPermissionLevel(2);
			// Permission level 2 alone does not allow breaking an unowned block; the bypass is
			// needed.
			assertFalse(admin.gameMode.destroyBlock(unowned));
			assertEquals("protection.industrial_facilities.unowned", admin.getOverlayMessages().getLast().getString());
			// The owner command fails for a name that is not a logged-in player.
			assertEquals(0, command(admin, "/industrialfacilities owner Nobody"));
			assertEquals(1, command(admin, "/industrialfacilities bypass on"));
			// Dropping below level 2 ends the bypass, so the break fails again.
			admin.setPermissionLevel(0);
			assertFalse(admin.gameMode.destroyBlock(unowned));
			ModHost.server().logout(admin);
			// The logged-in admin is a new player object; the bypass did not survive logout, so
			// even at level 2 the break fails.
			admin = ModHost.server().login("Admin");
			stand(admin, origin.offset(4, 1, 2));
			admin.setPermissionLevel(2);
			assertFalse(admin.gameMode.destroyBlock(unowned));
		} finally {
			ModHost.server().logout(admin);
		}
	}

	@Test
	void aConditionOnTheVisitorsInventoryGatesATimedPulse() {
		Rig rig = rig(10, false);
		ServerPlayer player = ModHost.player();
		CameraMenu menu = rig.open();
		UUID emitter = rig.emitter().instanceId;
		// The program tests whether the visitor carries at least 4 link cards; if so it turns the
		// emitter on, waits 20 ticks, then turns it off. The Else branch is empty.
		CompoundTag wait = new CompoundTag(), condition = new CompoundTag(), branch = new CompoundTag();
		wait.putString("Op", "wait");
		wait.putInt("Ticks", 20);
		condition.putString("Op", "compare");
		condition.putString("Getter", "inventory_item");
		condition.putString("Test", "ge");
		condition.putString("Item", "industrial_facilities:terminal_link_card");
		condition.putInt("Number", 4);
		branch.putString("Op", "if");
		branch.put("Condition", condition);
		ListTag then = new ListTag();
		then.addAll(java.util.List.of(action(emitter, "emitter_on"), wait, action(emitter, "emitter_off")));
		branch.put("Then", then);
		branch.put("Else", new ListTag());
		assertEquals("gui.industrial_facilities.camera.saved", send(menu, CameraMenu.SAVE, 0, program(rig.camera().instanceId, branch)));
		send(menu, CameraMenu.RUNNING, 1, CameraMenu.emptyProgram());
		// Three cards in slot 5: the condition fails on entry.
		player.getInventory().setItem(5, new ItemStack(ModHost.item("terminal_link_card"), 3));
		stand(player, rig.origin().offset(14, 1, 8));
		ModHost.tick(10);
		assertFalse(powered(rig.emitter()), "three cards are fewer than four");
		// Leaving for 20 ticks, so the next step into view is a new entry.
		stand(player, rig.home());
		ModHost.tick(20);
		// One more card in slot 6 makes four, meeting ge 4.
		player.getInventory().setItem(6, new ItemStack(ModHost.item("terminal_link_card")));
		stand(player, rig.origin().offset(14, 1, 8));
		ModHost.tick(6);
		assertTrue(powered(rig.emitter()));
		// The 20-tick wait ends and emitter_off runs.
		ModHost.tick(20);
		assertFalse(powered(rig.emitter()), "off again after the wait");
		player.getInventory().setItem(5, ItemStack.EMPTY);
		player.getInventory().setItem(6, ItemStack.EMPTY);
		stand(player, rig.home());
		player.closeContainer();
	}
}
