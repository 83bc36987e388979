/*
 * Plays the access-control features end to end in the shared game world, reusing AccessTest's
 * helpers through the static import. Each test calls spot at its own x offset, builds doors and
 * terminals by placing blocks as the player, and links them by left-clicking with a link card. It
 * then drives menus through screen widgets or raw packets and asserts server-side fields, menu
 * statuses and action-bar text. keypass wires a keypass manager and keypad to a door, and enterPin
 * types a code on a keypad and returns the status. Ticks follow each action so server replies
 * reach the client menu before they are read.
 */
package fr.calvotia.industrialfacilities;

import static fr.calvotia.industrialfacilities.AccessTest.*;
import static org.junit.jupiter.api.Assertions.*;

import fr.calvotia.industrialfacilities.access.AccessTerminalEntity;
import fr.calvotia.industrialfacilities.access.ui.AccessMenu;
import fr.calvotia.industrialfacilities.access.ui.KeypassMenu;
import fr.calvotia.industrialfacilities.access.ui.KeypassMessages;
import fr.calvotia.industrialfacilities.door.IndustrialDoorEntity;
import fr.calvotia.industrialfacilities.security.SignalEmitterBlock;
import fr.calvotia.industrialfacilities.security.client.NetworkTabletClient;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Keypass, button and lockdown terminals, door settings, device lists, screens and the tablet (jobs 17-20). */
class AccessControlTest {
	/**
	 * Runs before every test, so a held item, sneaking or position left by an earlier test cannot
	 * change this test's clicks.
	 */
	@BeforeEach
	void resetPlayer() {
		ModHost.resetPlayer();
	}

	/**
	 * Button labels, field names and some statuses are these prefixes plus a suffix: for example,
	 * KEYPASS + "ok" is the label of the keypad's confirm button.
	 */
	static final String KEYPASS = "gui.industrial_facilities.keypass.", CONTROL = "gui.industrial_facilities.terminal_control.";

	/** Opens the keypad of {@code reader}, enters {@code pin} with its digit buttons, presses OK; returns the status. */
	static String enterPin(AccessTerminalEntity reader, String pin) {
		// A plain right-click opens the keypad itself, so the cast below expects a KeypassMenu.
		open(reader.getBlockPos(), false);
		KeypassMenu menu = (KeypassMenu) screen().getMenu();
		// Each digit is its own button, so "123456" makes six presses, each followed by two ticks.
		for (char c : pin.toCharArray()) press(String.valueOf(c));
		press(KEYPASS + "ok");
		// The status is read before the screen closes, while the menu still holds the last status
		// the server sent.
		String status = menu.status;
		// A granted PIN can already have closed the screen (the first test expects no screen after
		// it), so the close is skipped when none is open.
		if (screen() != null) screen().onClose();
		// The pause keeps calls apart: two submits with no wait are answered "slow_down" in the
		// second test, so back-to-back entries without it would not be judged on the PIN.
		ModHost.tick(10);
		return status;
	}

	/** A keypass manager and keypad at pos -/+ 4 x, the keypad linked to {@code door} and bound to the manager. */
	static AccessTerminalEntity[] keypass(BlockPos pos, IndustrialDoorEntity door) {
		// Manager at -4 x and keypad at +4 x, both on the row at z 0, clear of a door built three
		// blocks north at z -3.
		AccessTerminalEntity manager = terminal("keypass_manager", pos.offset(-4, 0, 0));
		AccessTerminalEntity keypad = terminal("keypass_reader", pos.offset(4, 0, 0));
		ItemStack card = card();
		// The card selects the keypad, links the door to it, then selects the manager; the final
		// sneak-click on the keypad binds it to that manager, and only that last reply is checked.
		hit(card, keypad.getBlockPos(), false);
		hit(card, door.getBlockPos(), false);
		hit(card, manager.getBlockPos(), false);
		assertEquals(KEYPASS + "linked", hit(card, keypad.getBlockPos(), true));
		return new AccessTerminalEntity[] { manager, keypad };
	}

	@Test
	void keypassManagerSetsAPinAndTheReaderGrantsItAndLocksAfterFiveFailures() {
		BlockPos pos = spot(320, 0);
		IndustrialDoorEntity door = door(pos.offset(-2, 0, -3));
		AccessTerminalEntity[] pair = keypass(pos, door);
		open(pair[0].getBlockPos(), false);
		KeypassMenu menu = (KeypassMenu) screen().getMenu();
		// "row" picks the reader row in the manager's list before its PIN is typed and saved.
		press(KEYPASS + "row");
		type(KEYPASS + "pin", "123456");
		press(KEYPASS + "save");
		assertEquals("saved", menu.status);
		assertTrue(menu.readers.getFirst().configured());
		screen().onClose();
		// The correct PIN opens the linked door and closes the keypad screen.
		enterPin(pair[1], "123456");
		assertNull(Minecraft.getInstance().screen);
		assertTrue(door.targetOpen);
		// Four wrong PINs are only denied; the fifth locks the keypad, and after that even the
		// correct PIN gets "locked".
		for (int i = 0; i < 4; i++) assertEquals("denied", enterPin(pair[1], "000000"));
		assertEquals("locked", enterPin(pair[1], "000000"));
		assertEquals("locked", enterPin(pair[1], "123456"));
	}

	@Test
	void keypassRefusesUnsetBadAndHastyPinsAndItsLockSurvivesARestart() {
		BlockPos pos = spot(360, 0);
		IndustrialDoorEntity door = door(pos.offset(-2, 0, -3));
		AccessTerminalEntity[] pair = keypass(pos, door);
		// Before the manager has saved a PIN for this reader, any entry gets "not_configured".
		assertEquals("not_configured", enterPin(pair[1], "123456"));
		open(pair[0].getBlockPos(), false);
		KeypassMenu menu = (KeypassMenu) screen().getMenu();
		var reader = menu.readers.getFirst().id();
		// Raw Action packets bypass the screen, so a PIN with a letter reaches the server, which
		// refuses it with "invalid_pin".
		PacketDistributor.sendToServer(new KeypassMessages.Action(menu.containerId, KeypassMenu.SAVE, reader, "12a456"));
		ModHost.tick(1);
		assertEquals("invalid_pin", menu.status);
		PacketDistributor.sendToServer(new KeypassMessages.Action(menu.containerId, KeypassMenu.SAVE, reader, "654321"));
		ModHost.tick(1);
		screen().onClose();
		open(pair[1].getBlockPos(), false);
		KeypassMenu pad = (KeypassMenu) screen().getMenu();
		// Two submits in the same tick: the second is answered "slow_down".
		for (int i = 0; i < 2; i++)
			PacketDistributor.sendToServer(new KeypassMessages.Action(pad.containerId, KeypassMenu.SUBMIT, KeypassMessages.NONE, "000000"));
		ModHost.tick(1);
		assertEquals("slow_down", pad.status);
		screen().onClose();
		// Ten ticks let the rate limit lapse before the next entries.
		ModHost.tick(10);
		// Only four wrong PINs are entered here, so the "locked" result after the restart also
		// relies on a failure counted from the hasty submits above; it shows the lock is
		// persisted.
		for (int i = 0; i < 4; i++) enterPin(pair[1], "000000");
		ModHost.restart();
		// After the restart the player is stood at the area again, and the reader is resolved anew
		// because the old entity object belongs to the world before the restart.
		spot(360, 0);
		assertEquals("locked", enterPin(AccessTerminalEntity.resolve(ModHost.level(), pair[1].getBlockPos()), "654321"));
	}

	@Test
	void buttonPulsesDoorsAndLockdownLocksTerminalsAndDoorsAndPowersEmitters() {
		BlockPos pos = spot(400, 0);
		IndustrialDoorEntity door = door(pos.offset(-2, 0, -3));
		ItemStack card = card();
		AccessTerminalEntity reader = linkedReader(pos, door, card);
		AccessTerminalEntity button = terminal("terminal_button", pos.offset(4, 0, 0));
		AccessTerminalEntity lockdown = terminal("terminal_lockdown", pos.offset(-4, 0, 2));
		BlockPos emitter = pos.offset(4, 0, 2);
		put("signal_emitter", emitter);
		// Select the button, then click the reader: the button now drives the reader's doors.
		hit(card, button.getBlockPos(), false);
		assertEquals(CONTROL + "linked", hit(card, reader.getBlockPos(), false));
		// A sneak-click selects the lockdown terminal; the reader and the emitter are then linked
		// to it.
		hit(card, lockdown.getBlockPos(), true);
		assertEquals(CONTROL + "linked", hit(card, reader.getBlockPos(), false));
		assertEquals(CONTROL + "linked", hit(card, emitter, false));
		open(button.getBlockPos(), false);
		assertEquals(CONTROL + "button_pressed", overlay());
		// The button pulse opens the door within five ticks; after 120 more ticks it has closed by
		// itself.
		ModHost.tick(5);
		assertTrue(door.targetOpen);
		ModHost.tick(120);
		assertFalse(door.targetOpen);
		open(lockdown.getBlockPos(), false);
		assertEquals(CONTROL + "lockdown_on", overlay());
		// Lockdown marks linked terminals as locked down and powers the linked signal emitter.
		assertTrue(reader.isLockedDown());
		assertTrue(ModHost.level().getBlockState(emitter).getValue(SignalEmitterBlock.POWERED));
		open(button.getBlockPos(), false);
		// During lockdown the button reports "no_door" and the reader refuses with "locked".
		assertEquals(CONTROL + "no_door", overlay());
		open(reader.getBlockPos(), false);
		assertEquals(CONTROL + "locked", overlay());
		open(lockdown.getBlockPos(), false);
		assertEquals(CONTROL + "lockdown_off", overlay());
		// Two ticks let the lockdown release reach the reader and the emitter.
		ModHost.tick(2);
		assertFalse(reader.isLockedDown());
		assertFalse(ModHost.level().getBlockState(emitter).getValue(SignalEmitterBlock.POWERED));
	}

	@Test
	void doorSettingsChangeTheDoor() {
		BlockPos pos = spot(440, 0);
		IndustrialDoorEntity door = door(pos.offset(-7, 0, -3)), mesh = door(pos.offset(-2, 0, -3), "mesh_"), iris = door(pos.offset(3, 0, -3), "iris_");
		// The player is moved in front of each door before sneak-opening its settings screen.
		ModHost.player().moveTo(pos.getX() - 4.5, 65, 0.5, 180, 0);
		open(door.getBlockPos(), true);
		// A label shows the current state: pressing the "_off" buttons switches these three
		// settings on, as the next assert proves.
		press(ACCESS + "redstone_off");
		press(ACCESS + "camera_automation_off");
		press(ACCESS + "forced_closing_off");
		assertTrue(door.allowLinkedRedstone && door.allowCameraAutomation && door.forcedClosing);
		assertEquals(ACCESS + "saved", ((AccessMenu) screen().getMenu()).status);
		screen().onClose();
		ModHost.player().moveTo(pos.getX() + 0.5, 65, 0.5, 180, 0);
		open(mesh.getBlockPos(), true);
		// Pressing the "full" height button sets halfOpening, so the label names the state the
		// door is currently in.
		press(ACCESS + "opening_height_full");
		assertTrue(mesh.halfOpening);
		screen().onClose();
		ModHost.player().moveTo(pos.getX() + 5.5, 65, 0.5, 180, 0);
		open(iris.getBlockPos(), true);
		// The iris opening is typed as a percentage and only takes effect when applied.
		type(ACCESS + "iris_opening", "40");
		press(ACCESS + "apply_iris_opening");
		assertEquals(40, iris.irisOpeningPercent);
		screen().onClose();
	}

	@Test
	void theDeviceListUnlinksAnOfflineDevice() {
		BlockPos pos = spot(480, 0);
		AccessTerminalEntity lockdown = terminal("terminal_lockdown", pos.offset(-2, 0, 0));
		BlockPos emitter = pos.offset(2, 0, 0);
		put("signal_emitter", emitter);
		ItemStack card = card();
		hit(card, lockdown.getBlockPos(), false);
		hit(card, emitter, false);
		// The emitter is broken after linking, so the lockdown terminal keeps a link to a device
		// that no longer exists.
		ModHost.player().gameMode.destroyBlock(emitter);
		open(lockdown.getBlockPos(), true);
		AccessMenu menu = (AccessMenu) screen().getMenu();
		press(ACCESS + "devices");
		// The device list marks that link unavailable, and unlinking it brings the terminal's link
		// count to 0.
		assertFalse(menu.deviceLinks.getFirst().available());
		press(ACCESS + "unlink_device");
		assertEquals(ACCESS + "device_unlinked", menu.status);
		assertEquals(0, lockdown.linkedCount());
	}

	@Test
	void accessScreensShowTheServerStateAndTheTabletOverlayTakesItsSnapshot() {
		BlockPos pos = spot(520, 0);
		IndustrialDoorEntity door = door(pos.offset(-2, 0, -3));
		AccessTerminalEntity reader = linkedReader(pos, door, card());
		open(reader.getBlockPos(), false);
		AccessMenu menu = (AccessMenu) screen().getMenu();
		// The reader's menu carries the server's link count and the door's instance id.
		assertEquals(1, menu.links);
		assertEquals(door.doorInstanceId, menu.deviceLinks.getFirst().id());
		// The rendered screen draws the reader's code.
		assertTrue(Minecraft.getInstance().render(0, 0).drawnText().contains(reader.code()));
		screen().onClose();
		// Holding the network tablet for three ticks fills the client's link snapshot with the
		// reader-to-door link; emptying the hand clears it after one tick.
		ModHost.player().setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModHost.item("network_tablet")));
		ModHost.tick(3);
		assertTrue(NetworkTabletClient.currentLinks().stream().anyMatch(link -> link.targetId().equals(door.doorInstanceId)
				&& link.sourceKind().equals("reader")));
		assertTrue(Minecraft.getInstance().render(0, 0).drawnText().contains("gui.industrial_facilities.tablet.links"));
		ModHost.player().setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
		ModHost.tick(1);
		assertTrue(NetworkTabletClient.currentLinks().isEmpty());
	}
}
