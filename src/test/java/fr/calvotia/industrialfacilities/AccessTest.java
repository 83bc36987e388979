/*
 * Shared helpers and end-to-end tests for access terminals, the link card, the badge encoder,
 * badges, the badge wallet and the badge bank. Every step goes through the player as in play: spot
 * clears a floor and stands the player, put and terminal place blocks by sneak-using items, hit
 * left-clicks with a held item and returns the latest action-bar text, and open right-clicks and
 * ticks. press, type and clickSlot act on the open client screen and then tick so server replies
 * arrive. Each test builds at its own dx from AREA_X so builds in the shared world never overlap,
 * and AccessControlTest reuses these static helpers.
 */
package fr.calvotia.industrialfacilities;

import static org.junit.jupiter.api.Assertions.*;

import fr.calvotia.industrialfacilities.access.AccessBadges;
import fr.calvotia.industrialfacilities.access.AccessTerminalBlock;
import fr.calvotia.industrialfacilities.access.AccessTerminalEntity;
import fr.calvotia.industrialfacilities.access.KeypassData;
import fr.calvotia.industrialfacilities.access.KeypassTerminalEntity;
import fr.calvotia.industrialfacilities.access.ui.AccessMenu;
import fr.calvotia.industrialfacilities.access.ui.BadgeBankMenu;
import fr.calvotia.industrialfacilities.door.IndustrialDoorEntity;
import fr.calvotia.industrialfacilities.frequency.FrequencyChip;
import fr.calvotia.industrialfacilities.item.BadgeWalletItem;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Access terminals, link card, encoder, badges, wallet and bank (jobs 13-16), played from the start. */
class AccessTest {
	/**
	 * Runs before every test, so state left on the player by an earlier test cannot leak into this
	 * one.
	 */
	@BeforeEach
	void resetPlayer() {
		ModHost.resetPlayer();
	}

	/**
	 * Test areas start at this x; spot covers ±8 blocks, and dx values 40 apart keep areas
	 * separate: spot(0, 0) spans x 1992..2008 and spot(40, 0) spans 2032..2048.
	 */
	static final int AREA_X = 2000;
	static final String ACCESS = "gui.industrial_facilities.access.", BANK = "gui.industrial_facilities.bank.";

	/** Lays a floor around (AREA_X + dx, 64, dz), stands the player (menus closed, inventory empty) south of it facing north. */
	static BlockPos spot(int dx, int dz) {
		ModHost.server();
		// Closing a menu left open by an earlier test makes screen() return the menu this test
		// opens.
		if (Minecraft.getInstance().screen != null) ModHost.player().closeContainer();
		// An empty inventory lets takeBadge find only the badges this test makes.
		ModHost.player().getInventory().clearContent();
		// Iron floor 17 blocks along x by 13 along z at y 64; flag 3 updates neighbours and sends
		// the change to clients.
		for (int x = -8; x <= 8; x++)
			for (int z = -6; z <= 6; z++)
				ModHost.level().setBlock(new BlockPos(AREA_X + dx + x, 64, dz + z), Blocks.IRON_BLOCK.defaultBlockState(), 3);
		ModHost.player().setShiftKeyDown(false);
		// The player stands 3.5 blocks south of the returned spot, which is the air block just
		// above the floor.
		ModHost.player().moveTo(AREA_X + dx + 0.5, 65, dz + 3.5, 180, 0);
		return new BlockPos(AREA_X + dx, 65, dz);
	}

	/** The player sneak-places block item {@code id} at {@code pos}, against the block below or beside it. */
	static void put(String id, BlockPos pos) {
		// UP is kept when nothing solid sits below or beside pos.
		Direction face = Direction.UP;
		// The first solid neighbour decides the click: with a block below, its top face is
		// clicked; with only a west block, that block's east face is clicked, and placement lands
		// on pos.
		for (Direction side : new Direction[] { Direction.DOWN, Direction.WEST, Direction.EAST })
			if (!ModHost.level().getBlockState(pos.relative(side)).isAir()) { face = side.getOpposite(); break; }
		// Sneaking makes the click place the item instead of opening the menu of a terminal or
		// door being clicked.
		ModHost.player().setShiftKeyDown(true);
		ModHost.use(new ItemStack(ModHost.item(id)), pos.relative(face.getOpposite()), face);
		ModHost.player().setShiftKeyDown(false);
		// Checks that placement really happened, with the id as the failure message.
		assertEquals(ModHost.block(id), ModHost.level().getBlockState(pos).getBlock(), id);
	}

	/** The player stacks two {@code id} blocks at pos and pos.above(); returns the assembled terminal. */
	static AccessTerminalEntity terminal(String id, BlockPos pos) {
		// Two stacked blocks of one type assemble into a terminal; resolve on the lower block
		// returns null when they have not assembled, as the pairing test shows.
		put(id, pos);
		put(id, pos.above());
		return AccessTerminalEntity.resolve(ModHost.level(), pos);
	}

	static IndustrialDoorEntity door(BlockPos origin) {
		return door(origin, "");
	}

	/** Builds a 5x5 door frame of the style across x from {@code origin} (its controller), then clicks the controller. */
	static IndustrialDoorEntity door(BlockPos origin, String style) {
		// Only the ring of the 5x5 square is filled, 16 blocks: c runs along x and r up y, and c +
		// r is 0 only at origin, so origin gets the controller and the other 15 get frame blocks.
		for (int c = 0; c < 5; c++)
			for (int r = 0; r < 5; r++)
				if (c == 0 || c == 4 || r == 0 || r == 4)
					put("industrial_door_" + style + (c + r == 0 ? "controller" : "frame"), origin.offset(c, r, 0));
		// An empty-hand use of the controller forms the door; a size of 5 shows the whole frame
		// was recognised.
		ModHost.use(ItemStack.EMPTY, origin, Direction.SOUTH);
		IndustrialDoorEntity door = (IndustrialDoorEntity) ModHost.level().getBlockEntity(origin);
		assertEquals(5, door.size);
		return door;
	}

	static ItemStack card() {
		return new ItemStack(ModHost.item("terminal_link_card"));
	}

	static String overlay() {
		var messages = ModHost.player().getOverlayMessages();
		// Returns the newest action-bar message, or "" before any; a click that sends no message
		// therefore returns whatever came earlier.
		return messages.isEmpty() ? "" : messages.getLast().getString();
	}

	/** The player left-clicks {@code pos} holding {@code held}, sneaking or not; returns the action-bar text. */
	static String hit(ItemStack held, BlockPos pos, boolean sneak) {
		// The item is put in hand and the sneak state lasts only for this click; the click hits
		// the south face.
		ModHost.player().setItemInHand(InteractionHand.MAIN_HAND, held);
		ModHost.player().setShiftKeyDown(sneak);
		ModHost.player().gameMode.leftClickBlock(pos, Direction.SOUTH);
		ModHost.player().setShiftKeyDown(false);
		return overlay();
	}

	/** Right-clicks {@code pos} with an empty hand, sneaking or not, and lets the menu state arrive. */
	static void open(BlockPos pos, boolean sneak) {
		ModHost.player().setShiftKeyDown(sneak);
		ModHost.use(ItemStack.EMPTY, pos, Direction.SOUTH);
		ModHost.player().setShiftKeyDown(false);
		// One tick lets the menu and its state reach the client.
		ModHost.tick(1);
	}

	static AbstractContainerScreen<?> screen() {
		// The cast fails if a non-container screen is open; with no screen open it returns null.
		return (AbstractContainerScreen<?>) Minecraft.getInstance().screen;
	}

	/** Clicks the active widget showing {@code text} on the open screen, then lets two ticks pass. */
	static void press(String text) {
		// Finds the first active widget whose displayed text equals text exactly; an inactive
		// button with the same label is skipped, and a missing one fails the test.
		AbstractWidget widget = screen().children().stream().filter(w -> w instanceof AbstractWidget a && a.isActive()
				&& a.getMessage().getString().equals(text)).map(AbstractWidget.class::cast).findFirst()
				.orElseThrow(() -> new AssertionError("no active widget " + text));
		// Clicks one pixel inside the widget's top-left corner, then two ticks let the server act
		// and answer.
		screen().mouseClicked(widget.getX() + 1, widget.getY() + 1, 0);
		ModHost.tick(2);
	}

	/** Clicks into the text field named {@code key}, empties it and types {@code text}. */
	static void type(String key, String text) {
		// Fields are found by their message, which these screens set to the field's key.
		EditBox box = screen().children().stream().filter(w -> w instanceof EditBox e && e.isActive()
				&& e.getMessage().getString().equals(key)).map(EditBox.class::cast).findFirst()
				.orElseThrow(() -> new AssertionError("no field " + key));
		screen().mouseClicked(box.getX() + 1, box.getY() + 1, 0);
		// The field is emptied directly, then each character goes through the screen's charTyped,
		// as keyboard input would.
		box.setValue("");
		for (char c : text.toCharArray()) screen().charTyped(c, 0);
		ModHost.tick(1);
	}

	/** Clicks slot {@code index} of the open screen's menu. */
	static void clickSlot(int index) {
		var slot = screen().getMenu().slots.get(index);
		// slot.x and slot.y are relative to the panel; +8 aims at the middle of the 16-pixel slot.
		screen().mouseClicked(screen().getGuiLeft() + slot.x + 8, screen().getGuiTop() + slot.y + 8, 0);
		ModHost.tick(2);
	}

	/** Takes the first badge out of the player's inventory. */
	static ItemStack takeBadge() {
		// Only the 36 main inventory slots are scanned; the badge is removed from its slot, not
		// copied.
		for (int i = 0; i < 36; i++)
			if (AccessBadges.isBadge(ModHost.player().getInventory().getItem(i)))
				return ModHost.player().getInventory().removeItemNoUpdate(i);
		throw new AssertionError("no badge in the inventory");
	}

	/** Encodes a blank badge with the reader {@code code} (and a use limit when above 0) on the encoder's screen. */
	static ItemStack encode(AccessTerminalEntity encoder, String code, int limit) {
		// The blank goes into hotbar slot 8, which is menu slot 36 on the encoder screen: one
		// click picks it up and clicking slot 0 drops it into the badge input.
		ModHost.player().getInventory().setItem(8, new ItemStack(ModHost.item("access_badge_blank")));
		open(encoder.getBlockPos(), false);
		clickSlot(36);
		clickSlot(0);
		type(ACCESS + "terminal_code", code);
		press(ACCESS + "add_code");
		// A limit of 0 or less leaves the badge without a use limit.
		if (limit > 0) {
			type(ACCESS + "limit", Integer.toString(limit));
			press(ACCESS + "set_limit");
		}
		// After the screen closes the encoded badge is back in the player's inventory, where
		// takeBadge finds it.
		screen().onClose();
		return takeBadge();
	}

	/** A reader at pos - 4 x that the link card {@code card} selects and links to {@code door}. */
	static AccessTerminalEntity linkedReader(BlockPos pos, IndustrialDoorEntity door, ItemStack card) {
		// The reader stands 4 blocks west of pos; the door is clicked at offset (2, 4, 0), the
		// middle of its top row, so any part of the frame links the door.
		AccessTerminalEntity reader = terminal("terminal_reader", pos.offset(-4, 0, 0));
		hit(card, reader.getBlockPos(), false);
		assertTrue(hit(card, door.getBlockPos().offset(2, 4, 0), false).startsWith("Porte liée"));
		return reader;
	}

	@Test
	void stackedTerminalsAssembleAndBreakingOneRevertsThePartner() {
		BlockPos pos = spot(0, 0);
		assertNotNull(terminal("terminal_reader", pos));
		assertEquals(DoubleBlockHalf.UPPER, ModHost.level().getBlockState(pos.above()).getValue(AccessTerminalBlock.HALF));
		// Breaking the upper half returns the lower block to unassembled, and no terminal resolves
		// there any more.
		ModHost.player().gameMode.destroyBlock(pos.above());
		assertFalse(ModHost.level().getBlockState(pos).getValue(AccessTerminalBlock.ASSEMBLED));
		assertNull(AccessTerminalEntity.resolve(ModHost.level(), pos));
	}

	@Test
	void terminalsPairOnlyWithTheSameBlockAndARebuiltPairStartsUnlinked() {
		BlockPos pos = spot(40, 0);
		put("terminal_reader", pos);
		// A lone terminal block does not open a menu; it asks for two blocks of one type.
		open(pos, false);
		assertEquals("Empilez deux blocs de terminal du même type.", overlay());
		// An encoder on a reader does not assemble.
		put("terminal_encoder", pos.above());
		assertNull(AccessTerminalEntity.resolve(ModHost.level(), pos));
		ModHost.player().gameMode.destroyBlock(pos.above());
		put("terminal_reader", pos.above());
		// linkedReader gets pos + 4, so its reader position, pos + 4 - 4, is the reader pair just
		// stacked here.
		AccessTerminalEntity reader = linkedReader(pos.offset(4, 0, 0), door(pos.offset(-2, 0, -3)), card());
		// The code is a UUID string; after the pair is broken and rebuilt, the new terminal has an
		// empty code and the registry no longer knows the old id.
		String code = reader.code();
		ModHost.player().gameMode.destroyBlock(reader.getBlockPos());
		put("terminal_reader", reader.getBlockPos());
		reader = AccessTerminalEntity.resolve(ModHost.level(), reader.getBlockPos());
		assertEquals("", reader.code());
		assertNull(fr.calvotia.industrialfacilities.access.AccessRegistry.get(ModHost.server()).find(UUID.fromString(code)));
	}

	@Test
	void linkCardSelectsReadersLinksDoorsGroupsBindsAndRefusesLoops() {
		BlockPos pos = spot(80, 0);
		ItemStack card = card();
		AccessTerminalEntity reader = linkedReader(pos, door(pos.offset(-2, 0, -3)), card);
		AccessTerminalEntity other = terminal("terminal_reader", pos.offset(4, 0, 0));
		// Sneak-clicking a second reader groups it with the selected one, so it shares the door
		// and reports one link.
		assertEquals("Lecteurs liés : 2 lecteurs partagent les mêmes portes.", hit(card, other.getBlockPos(), true));
		assertEquals(1, other.linkedCount());
		var manager = (KeypassTerminalEntity) terminal("keypass_manager", pos.offset(-4, 0, 2));
		AccessTerminalEntity keypad = terminal("keypass_reader", pos.offset(4, 0, 2));
		// A manager click selects it, and a sneak-click on a keypad binds that keypad to the
		// manager.
		assertEquals("gui.industrial_facilities.keypass.manager_selected", hit(card, manager.getBlockPos(), false));
		assertEquals("gui.industrial_facilities.keypass.linked", hit(card, keypad.getBlockPos(), true));
		assertEquals(keypad.instanceId, KeypassData.get(ModHost.level()).readers(manager).getFirst().id());
		AccessTerminalEntity button = terminal("terminal_button", pos.offset(-2, 0, 2));
		// A selected button links to the reader's doors, not to the reader as a device count
		// beyond one.
		assertEquals("gui.industrial_facilities.terminal_control.select_button", hit(card, button.getBlockPos(), false));
		assertEquals("gui.industrial_facilities.terminal_control.linked", hit(card, reader.getBlockPos(), false));
		assertEquals(1, button.linkedCount());
		AccessTerminalEntity first = terminal("terminal_lockdown", pos.offset(0, 0, 2)), second = terminal("terminal_lockdown", pos.offset(2, 0, 2));
		// The first lockdown is selected and the second is linked under it; selecting the second
		// and clicking the first would close a cycle, so it is refused with "loop".
		hit(card, first.getBlockPos(), true);
		assertEquals("gui.industrial_facilities.terminal_control.linked", hit(card, second.getBlockPos(), false));
		assertEquals("gui.industrial_facilities.terminal_control.select_lockdown", hit(card, second.getBlockPos(), true));
		assertEquals("gui.industrial_facilities.terminal_control.loop", hit(card, first.getBlockPos(), false));
	}

	@Test
	void linkCardClicksRefuseWhatTheyCannotLinkAndNeverHitTheBlock() {
		BlockPos pos = spot(120, 0);
		IndustrialDoorEntity door = door(pos.offset(-2, 0, -3));
		ItemStack card = card();
		// A door click with nothing selected is refused with a prompt to select a reader first.
		assertEquals("Sélectionnez d'abord un terminal lecteur avec la carte.", hit(card, door.getBlockPos(), false));
		AccessTerminalEntity reader = linkedReader(pos, door, card);
		assertEquals("Cette porte est déjà liée au terminal.", hit(card, door.getBlockPos(), false));
		AccessTerminalEntity encoder = terminal("terminal_encoder", pos.offset(4, 0, 0));
		assertEquals("La carte de liaison se configure sur un terminal lecteur.", hit(card, encoder.getBlockPos(), false));
		// A card in automation mode links cameras instead (CameraLinking).
		ItemStack automation = card();
		// A ControlMode of "automation" in the card's custom data sends clicks to camera linking.
		net.minecraft.world.item.component.CustomData.update(net.minecraft.core.component.DataComponents.CUSTOM_DATA, automation,
				tag -> tag.putString("ControlMode", "automation"));
		assertEquals("gui.industrial_facilities.camera.select_source", hit(automation, reader.getBlockPos(), false));
		// In creative mode a left-click would normally break the block; assertSame shows the same
		// terminal entity is still there. Survival is restored in finally so later tests are not
		// affected.
		ModHost.player().gameMode.changeGameModeForPlayer(net.minecraft.server.level.ServerPlayerGameMode.Mode.CREATIVE);
		try {
			hit(card, reader.getBlockPos(), false);
			assertSame(reader, AccessTerminalEntity.resolve(ModHost.level(), reader.getBlockPos()));
		} finally {
			ModHost.player().gameMode.changeGameModeForPlayer(net.minecraft.server.level.ServerPlayerGameMode.Mode.SURVIVAL);
		}
	}

	@Test
	void encoderEncodesLimitsNamesAndClearsBadgesAndEncodesChips() {
		BlockPos pos = spot(160, 0);
		AccessTerminalEntity reader = terminal("terminal_reader", pos.offset(-3, 0, 0));
		// The reader is clicked with a card before its code is used; a rebuilt pair that was never
		// clicked reports an empty code.
		hit(card(), reader.getBlockPos(), false);
		AccessTerminalEntity encoder = terminal("terminal_encoder", pos.offset(3, 0, 0));
		ServerPlayer player = ModHost.player();
		player.getInventory().setItem(1, new ItemStack(ModHost.item("access_badge_blank")));
		// Opening through the upper block reaches the same encoder menu.
		open(encoder.getBlockPos().above(), false);
		AccessMenu menu = (AccessMenu) player.containerMenu;
		// Hotbar slot 1 is menu slot 29 here (hotbar slot k is menu slot 28 + k), so this moves
		// the blank into the badge input.
		clickSlot(29);
		clickSlot(0);
		type(ACCESS + "terminal_code", reader.code());
		press(ACCESS + "add_code");
		// Adding a code turns the blank into an encoded badge carrying exactly that reader's UUID.
		assertEquals(List.of(UUID.fromString(reader.code())), AccessBadges.codes(menu.input.getItem(0)));
		assertTrue(menu.input.getItem(0).is(ModHost.item("access_badge_encoded")));
		var badgeSlot = screen().getMenu().slots.get(0);
		// Rendering with the mouse on the badge slot draws its tooltip, which counts the
		// authorised terminals.
		assertTrue(Minecraft.getInstance().render(screen().getGuiLeft() + badgeSlot.x + 8, screen().getGuiTop() + badgeSlot.y + 8)
				.drawnText().contains("Terminaux autorisés : 1"));
		// With no other level chosen, the master badge gets level 1.
		press(ACCESS + "make_master");
		assertEquals(1, AccessBadges.read(menu.input.getItem(0)).getInt("MasterLevel"));
		// Setting a limit stores the remaining uses and swaps the item to the limited badge.
		type(ACCESS + "limit", "3");
		press(ACCESS + "set_limit");
		assertEquals(3, AccessBadges.remaining(menu.input.getItem(0)));
		assertTrue(menu.input.getItem(0).is(ModHost.item("access_badge_limited")));
		type(ACCESS + "badge_name", "Alice");
		press(ACCESS + "rename");
		assertEquals("Alice", menu.input.getItem(0).getHoverName().getString());
		// Clearing needs a second confirm press; it empties the badge's data.
		press(ACCESS + "clear_badge");
		press(ACCESS + "confirm");
		assertEquals("Badge effacé.", menu.status);
		assertTrue(AccessBadges.read(menu.input.getItem(0)).isEmpty());
		screen().onClose();
		// A held blank chip opens the frequency tab with the chip in its slot.
		ModHost.use(card(), encoder.getBlockPos(), Direction.SOUTH);
		ModHost.tick(1);
		menu = (AccessMenu) player.containerMenu;
		assertTrue(menu.frequencyTab());
		type("gui.industrial_facilities.frequency.number", "42");
		press("gui.industrial_facilities.frequency.public");
		// Applying a public frequency writes number 42 into the chip at FREQUENCY_START + 2 and
		// empties the first frequency slot.
		assertEquals(42, FrequencyChip.read(menu.getSlot(AccessMenu.FREQUENCY_START + 2).getItem()).number());
		assertTrue(menu.getSlot(AccessMenu.FREQUENCY_START).getItem().isEmpty());
	}

	@Test
	void badgesAndTheWalletOpenTheLinkedDoorAtTheReader() {
		BlockPos pos = spot(200, 0);
		IndustrialDoorEntity door = door(pos.offset(-2, 0, -3));
		AccessTerminalEntity reader = linkedReader(pos, door, card());
		AccessTerminalEntity stranger = terminal("terminal_reader", pos.offset(4, 0, 0));
		// The stranger reader gets a code but no door, so a badge for it is refused at the linked
		// reader.
		hit(card(), stranger.getBlockPos(), false);
		AccessTerminalEntity encoder = terminal("terminal_encoder", pos.offset(0, 0, 2));
		// Three badges: one for the linked reader with two uses, one for the stranger, and one
		// unlimited for the linked reader.
		ItemStack limited = encode(encoder, reader.code(), 2), wrong = encode(encoder, stranger.code(), 0), good = encode(encoder, reader.code(), 0);
		// Using the limited badge on the upper half still reaches the reader, and the grant spends
		// one use, leaving 1.
		ModHost.use(limited, reader.getBlockPos().above(), Direction.SOUTH);
		assertEquals("Accès autorisé.", overlay());
		assertEquals(1, AccessBadges.remaining(ModHost.player().getMainHandItem()));
		ModHost.tick(5);
		assertTrue(door.targetOpen);
		ModHost.use(wrong, reader.getBlockPos(), Direction.SOUTH);
		assertEquals("Accès refusé : badge ou niveau insuffisant.", overlay());
		ServerPlayer player = ModHost.player();
		player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModHost.item("badge_wallet")));
		player.getInventory().setItem(5, wrong);
		player.getInventory().setItem(6, good);
		// Using the wallet opens its menu; hotbar slots 5 and 6 are menu slots 42 and 43 here (37
		// + k), and each is moved into wallet slots 0 and 1.
		player.gameMode.rightClickAir();
		clickSlot(42);
		clickSlot(0);
		clickSlot(43);
		clickSlot(1);
		// The client's wallet screen draws the two badges the server holds.
		assertEquals(2, Minecraft.getInstance().render(0, 0).items().stream().filter(i -> AccessBadges.isBadge(i.stack())).count());
		screen().onClose();
		ItemStack wallet = player.getMainHandItem();
		assertEquals(2, BadgeWalletItem.contents(wallet).stream().filter(AccessBadges::isBadge).count());
		// The wallet holds both badges; one matches the reader, so access is granted.
		ModHost.use(wallet, reader.getBlockPos(), Direction.SOUTH);
		assertEquals("Accès autorisé.", overlay());
	}

	@Test
	void theBankDepositsWithdrawsReissuesRenamesSearchesAndRemoves() {
		BlockPos pos = spot(240, 0);
		AccessTerminalEntity reader = terminal("terminal_reader", pos.offset(-4, 0, 0));
		hit(card(), reader.getBlockPos(), false);
		ItemStack badge = encode(terminal("terminal_encoder", pos.offset(0, 0, 2)), reader.code(), 0);
		AccessTerminalEntity bank = terminal("terminal_badge_bank", pos.offset(4, 0, 0));
		ServerPlayer player = ModHost.player();
		player.getInventory().setItem(7, badge);
		open(bank.getBlockPos(), false);
		BadgeBankMenu menu = (BadgeBankMenu) screen().getMenu();
		// On the bank screen hotbar slot 7 is menu slot 35 (28 + k); the badge goes into slot 0
		// for the deposit.
		clickSlot(35);
		clickSlot(0);
		press(BANK + "deposit");
		assertEquals("gui.industrial_facilities.badge_bank.deposited", menu.status);
		// Deposit and withdraw toggle the entry's stored flag while the entry stays listed.
		assertTrue(menu.entries.getFirst().stored());
		press(BANK + "withdraw");
		assertEquals("gui.industrial_facilities.badge_bank.withdrawn", menu.status);
		assertFalse(menu.entries.getFirst().stored());
		player.getInventory().setItem(6, new ItemStack(ModHost.item("access_badge_blank")));
		ModHost.tick(1);
		// The blank from hotbar slot 6 (menu slot 34) goes into slot 0, and reissue, once
		// confirmed, writes a copy of the archived badge onto it.
		clickSlot(34);
		clickSlot(0);
		press(BANK + "reissue");
		press(BANK + "confirm_copy");
		assertEquals("gui.industrial_facilities.badge_bank.reissued", menu.status);
		// Two encoded badges: the withdrawn original and the reissued copy.
		assertEquals(2, player.getInventory().items.stream().filter(s -> s.is(ModHost.item("access_badge_encoded"))).count());
		type(BANK + "archive_name", "Bob");
		press(BANK + "rename");
		assertEquals("Bob", menu.entries.getFirst().name());
		type(BANK + "search", "zzz");
		ModHost.tick(20);
		assertEquals(0, menu.matched);
		// "bob" matches the entry renamed "Bob", so the search ignores case; "zzz" matches
		// nothing.
		type(BANK + "search", "bob");
		ModHost.tick(20);
		assertEquals(1, menu.matched);
		// Removing needs a confirm press and leaves the archive empty.
		press(BANK + "remove");
		press(BANK + "confirm_remove");
		assertEquals("gui.industrial_facilities.badge_bank.archive_removed", menu.status);
		assertEquals(0, menu.total);
	}

	@Test
	void badgeRulesCountDownCheckMasterLevelsAndTheWalletHoldsTen() {
		BlockPos pos = spot(280, 0);
		AccessTerminalEntity reader = linkedReader(pos, door(pos.offset(-2, 0, -3)), card());
		AccessTerminalEntity encoder = terminal("terminal_encoder", pos.offset(4, 0, 0));
		// A one-use badge is used once, then the same stack, still in hand, is refused as
		// exhausted.
		ModHost.use(encode(encoder, reader.code(), 1), reader.getBlockPos(), Direction.SOUTH);
		ModHost.use(ModHost.player().getMainHandItem(), reader.getBlockPos(), Direction.SOUTH);
		assertEquals("Ce badge est épuisé.", overlay());
		// A master level needs an owned reader of that level; a reader raised above it refuses it.
		ModHost.player().getInventory().setItem(8, new ItemStack(ModHost.item("access_badge_blank")));
		open(encoder.getBlockPos(), false);
		clickSlot(36);
		clickSlot(0);
		// Level 2 is chosen, but no level-2 reader exists, so making a master badge is refused.
		press("2");
		press(ACCESS + "make_master");
		assertEquals("Créez et configurez un lecteur de ce niveau avant d'encoder un passe-partout.", ((AccessMenu) screen().getMenu()).status);
		// The chosen level's button reads "[2]"; after pressing it and "1", the master badge is
		// made at level 1.
		press("[2]");
		press("1");
		press(ACCESS + "make_master");
		screen().onClose();
		ItemStack master = takeBadge();
		open(reader.getBlockPos(), false);
		// Raising the reader to level 2 makes it refuse the level-1 master badge.
		press("2");
		assertEquals(2, reader.accessLevel);
		screen().onClose();
		ModHost.use(master, reader.getBlockPos(), Direction.SOUTH);
		assertEquals("Accès refusé : badge ou niveau insuffisant.", overlay());
		// Shift-clicking eleven badges into the wallet stores ten.
		ModHost.player().setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModHost.item("badge_wallet")));
		// Eleven blanks fill inventory slots 9..19; on the wallet screen these are menu slots
		// 10..20, which are shift-clicked in turn.
		for (int i = 9; i < 20; i++) ModHost.player().getInventory().setItem(i, new ItemStack(ModHost.item("access_badge_blank")));
		ModHost.player().gameMode.rightClickAir();
		Minecraft.getInstance().keyboardHandler.keyPress(0, 340, 0, 1, 0);
		for (int i = 10; i < 21; i++) clickSlot(i);
		Minecraft.getInstance().keyboardHandler.keyPress(0, 340, 0, 0, 0);
		screen().onClose();
		// Ten badges fit in the wallet; the eleventh stays in inventory slot 19.
		assertEquals(10, BadgeWalletItem.contents(ModHost.player().getMainHandItem()).stream().filter(AccessBadges::isBadge).count());
		assertTrue(AccessBadges.isBadge(ModHost.player().getInventory().getItem(19)));
		// The extra blanks are removed again.
		for (int i = 9; i < 20; i++) ModHost.player().getInventory().setItem(i, ItemStack.EMPTY);
	}
}
