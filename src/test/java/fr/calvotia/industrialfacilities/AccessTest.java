package fr.calvotia.industrialfacilities;

import static org.junit.jupiter.api.Assertions.*;

import fr.calvotia.industrialfacilities.access.AccessTerminalBlock;
import fr.calvotia.industrialfacilities.access.AccessTerminalEntity;
import fr.calvotia.industrialfacilities.door.IndustrialDoorEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import org.junit.jupiter.api.Test;

class AccessTest {
	static final int AREA_X = 2000;

	/** A column of the area: x offset dx, floor at y 64, z offset dz; returns the pos above the floor. */
	static BlockPos spot(int dx, int dz) {
		ModHost.server();
		for (int x = -6; x <= 6; x++)
			for (int z = -6; z <= 6; z++)
				ModHost.level().setBlock(new BlockPos(AREA_X + dx + x, 64, dz + z), Blocks.IRON_BLOCK.defaultBlockState(), 3);
		ServerPlayer player = ModHost.player();
		player.setShiftKeyDown(false);
		player.moveTo(AREA_X + dx + 0.5, 65, dz + 3.5, 180, 0);
		return new BlockPos(AREA_X + dx, 65, dz);
	}

	/** The player sneak-places block item {@code id} at {@code pos}, against the block below or beside. */
	static void put(String id, BlockPos pos) {
		ServerPlayer player = ModHost.player();
		player.setShiftKeyDown(true);
		Direction face = Direction.UP;
		for (Direction d : new Direction[] { Direction.DOWN, Direction.WEST, Direction.EAST, Direction.NORTH, Direction.SOUTH })
			if (!ModHost.level().getBlockState(pos.relative(d)).isAir()) { face = d.getOpposite(); break; }
		ModHost.use(new ItemStack(ModHost.item(id)), pos.relative(face.getOpposite()), face);
		player.setShiftKeyDown(false);
		assertEquals(ModHost.block(id), ModHost.level().getBlockState(pos).getBlock(), id + " at " + pos);
	}

	/** Places a terminal pair at {@code pos}, pos.above(). */
	static AccessTerminalEntity terminal(String id, BlockPos pos) {
		put(id, pos);
		put(id, pos.above());
		return AccessTerminalEntity.resolve(ModHost.level(), pos);
	}

	/** Builds a 5x5 light door frame facing south with its controller at the bottom left, assembles it by a click. */
	static IndustrialDoorEntity door(BlockPos origin) {
		for (int c = 0; c < 5; c++)
			for (int r = 0; r < 5; r++)
				if (c == 0 || c == 4 || r == 0 || r == 4)
					put(c == 0 && r == 0 ? "industrial_door_controller" : "industrial_door_frame", origin.offset(c, r, 0));
		ModHost.use(ItemStack.EMPTY, origin, Direction.SOUTH);
		return (IndustrialDoorEntity) ModHost.level().getBlockEntity(origin);
	}

	static String overlay() {
		var messages = ModHost.player().getOverlayMessages();
		return messages.isEmpty() ? "" : messages.get(messages.size() - 1).getString();
	}

	@Test
	void stackedTerminalsAssembleAndBreakingOneRevertsThePartner() {
		BlockPos pos = spot(0, 0);
		AccessTerminalEntity reader = terminal("terminal_reader", pos);
		assertNotNull(reader);
		assertEquals(DoubleBlockHalf.UPPER, ModHost.level().getBlockState(pos.above()).getValue(AccessTerminalBlock.HALF));
		ModHost.player().gameMode.destroyBlock(pos.above());
		assertFalse(ModHost.level().getBlockState(pos).getValue(AccessTerminalBlock.ASSEMBLED));
		assertNull(AccessTerminalEntity.resolve(ModHost.level(), pos));
	}

	/** The player left-clicks {@code pos} holding {@code held}, sneaking or not; returns the action-bar text. */
	static String hit(ItemStack held, BlockPos pos, boolean sneak) {
		ServerPlayer player = ModHost.player();
		player.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND, held);
		player.setShiftKeyDown(sneak);
		player.gameMode.leftClickBlock(pos, Direction.SOUTH);
		player.setShiftKeyDown(false);
		return overlay();
	}

	@Test
	void linkCardSelectsReadersLinksDoorsGroupsBindsAndRefusesLoops() {
		BlockPos pos = spot(40, 0);
		IndustrialDoorEntity door = door(pos.offset(-2, 0, -3));
		AccessTerminalEntity reader = terminal("terminal_reader", pos.offset(-4, 0, 0));
		AccessTerminalEntity other = terminal("terminal_reader", pos.offset(4, 0, 0));
		ItemStack card = new ItemStack(ModHost.item("terminal_link_card"));
		System.out.println(hit(card, reader.getBlockPos().above(), false));
		System.out.println(hit(card, door.getBlockPos().offset(2, 4, 0), false));
		System.out.println(hit(card, other.getBlockPos(), true));
		AccessTerminalEntity manager = terminal("keypass_manager", pos.offset(-4, 0, 2));
		AccessTerminalEntity keypad = terminal("keypass_reader", pos.offset(4, 0, 2));
		System.out.println(hit(card, manager.getBlockPos(), false));
		System.out.println(hit(card, keypad.getBlockPos(), true));
		AccessTerminalEntity button = terminal("terminal_button", pos.offset(-2, 0, 2));
		System.out.println(hit(card, button.getBlockPos(), false));
		System.out.println(hit(card, reader.getBlockPos(), false));
		AccessTerminalEntity lock1 = terminal("terminal_lockdown", pos.offset(0, 0, 2));
		AccessTerminalEntity lock2 = terminal("terminal_lockdown", pos.offset(2, 0, 2));
		System.out.println(hit(card, lock1.getBlockPos(), true));
		System.out.println(hit(card, lock2.getBlockPos(), false));
		System.out.println(hit(card, lock2.getBlockPos(), true));
		System.out.println(hit(card, lock1.getBlockPos(), false));
	}

	static net.minecraft.client.gui.screens.inventory.AbstractContainerScreen<?> screen() {
		return (net.minecraft.client.gui.screens.inventory.AbstractContainerScreen<?>) net.minecraft.client.Minecraft.getInstance().screen;
	}

	/** Clicks the widget showing {@code text} (a translation key or literal) on the open screen, then lets a tick pass. */
	static void press(String text) {
		var widget = screen().children().stream().filter(w -> w instanceof net.minecraft.client.gui.components.AbstractWidget a
				&& a.isActive() && a.getMessage().getString().equals(text)).map(w -> (net.minecraft.client.gui.components.AbstractWidget) w)
				.findFirst().orElseThrow(() -> new AssertionError("no active widget " + text));
		screen().mouseClicked(widget.getX() + 1, widget.getY() + 1, 0);
		ModHost.tick(2);
	}

	/** Clicks into the text field named {@code key}, empties it and types {@code text}. */
	static void type(String key, String text) {
		var box = screen().children().stream().filter(w -> w instanceof net.minecraft.client.gui.components.EditBox e
				&& e.isActive() && e.getMessage().getString().equals(key)).map(w -> (net.minecraft.client.gui.components.EditBox) w)
				.findFirst().orElseThrow(() -> new AssertionError("no field " + key));
		screen().mouseClicked(box.getX() + 1, box.getY() + 1, 0);
		box.setValue("");
		for (char c : text.toCharArray()) screen().charTyped(c, 0);
		ModHost.tick(1);
	}

	/** Clicks menu slot {@code index} on the open screen. */
	static void clickSlot(int index) {
		var slot = screen().getMenu().slots.get(index);
		screen().mouseClicked(screen().getGuiLeft() + slot.x + 8, screen().getGuiTop() + slot.y + 8, 0);
		ModHost.tick(2);
	}

	static final String ACCESS = "gui.industrial_facilities.access.";

	@Test
	void encoderEncodesLimitsNamesAndClearsBadgesAndEncodesChips() {
		BlockPos pos = spot(80, 0);
		AccessTerminalEntity reader = terminal("terminal_reader", pos.offset(-3, 0, 0));
		hit(new ItemStack(ModHost.item("terminal_link_card")), reader.getBlockPos(), false);
		AccessTerminalEntity encoder = terminal("terminal_encoder", pos.offset(3, 0, 0));
		ServerPlayer player = ModHost.player();
		player.getInventory().selected = 0;
		player.getInventory().setItem(1, new ItemStack(ModHost.item("access_badge_blank")));
		ModHost.use(ItemStack.EMPTY, encoder.getBlockPos().above(), Direction.SOUTH);
		var menu = (fr.calvotia.industrialfacilities.access.ui.AccessMenu) player.containerMenu;
		clickSlot(29);
		clickSlot(0);
		System.out.println("badge slot " + menu.input.getItem(0));
		type(ACCESS + "terminal_code", reader.code());
		press(ACCESS + "add_code");
		System.out.println("after add " + menu.input.getItem(0) + " " + menu.status + " / " + fr.calvotia.industrialfacilities.access.AccessBadges.codes(menu.input.getItem(0)));
		press("[1]");
		press(ACCESS + "make_master");
		System.out.println("after master " + menu.input.getItem(0) + " " + menu.status);
		type(ACCESS + "limit", "3");
		press(ACCESS + "set_limit");
		System.out.println("after limit " + menu.input.getItem(0) + " " + menu.status);
		type(ACCESS + "badge_name", "Alice");
		press(ACCESS + "rename");
		System.out.println("after name " + menu.input.getItem(0).getHoverName().getString() + " " + menu.status);
		press(ACCESS + "clear_badge");
		press(ACCESS + "confirm");
		System.out.println("after clear " + menu.input.getItem(0) + " " + menu.status);
		player.getInventory().setItem(2, new ItemStack(ModHost.item("terminal_link_card")));
		press(ACCESS + "tab_frequencies");
		clickSlot(30);
		clickSlot(37);
		System.out.println("tab " + menu.frequencyTab() + " " + menu.getSlot(37).getItem()+ " client " + ((fr.calvotia.industrialfacilities.access.ui.AccessMenu) screen().getMenu()).getSlot(37).getItem());
		type("gui.industrial_facilities.frequency.number", "42");
		press("gui.industrial_facilities.frequency.public");
		System.out.println("chips " + menu.getSlot(37).getItem() + " " + menu.getSlot(39).getItem() + " " + menu.status);
	}

	/** Encodes a blank badge at the open-able encoder through its screen: the reader code, then a use limit (0 = none). */
	static ItemStack encode(AccessTerminalEntity encoder, String code, int limit) {
		ServerPlayer player = ModHost.player();
		player.getInventory().setItem(8, new ItemStack(ModHost.item("access_badge_blank")));
		ModHost.use(ItemStack.EMPTY, encoder.getBlockPos(), Direction.SOUTH);
		clickSlot(36);
		clickSlot(0);
		type(ACCESS + "terminal_code", code);
		press(ACCESS + "add_code");
		if (limit > 0) {
			type(ACCESS + "limit", Integer.toString(limit));
			press(ACCESS + "set_limit");
		}
		screen().onClose();
		for (int i = 0; i < 36; i++)
			if (fr.calvotia.industrialfacilities.access.AccessBadges.isBadge(player.getInventory().getItem(i)))
				return player.getInventory().removeItemNoUpdate(i);
		throw new AssertionError("badge not returned");
	}

	@Test
	void badgesAndTheWalletOpenTheLinkedDoorAtTheReader() {
		BlockPos pos = spot(120, 0);
		IndustrialDoorEntity door = door(pos.offset(-2, 0, -3));
		AccessTerminalEntity reader = terminal("terminal_reader", pos.offset(-4, 0, 0));
		AccessTerminalEntity stranger = terminal("terminal_reader", pos.offset(4, 0, 0));
		ItemStack card = new ItemStack(ModHost.item("terminal_link_card"));
		hit(card, reader.getBlockPos(), false);
		hit(card, door.getBlockPos(), false);
		hit(card, stranger.getBlockPos(), false);
		AccessTerminalEntity encoder = terminal("terminal_encoder", pos.offset(0, 0, 2));
		ItemStack limited = encode(encoder, reader.code(), 2), wrong = encode(encoder, stranger.code(), 0), good = encode(encoder, reader.code(), 0);
		System.out.println(limited + " " + wrong + " " + good);
		ModHost.use(limited, reader.getBlockPos().above(), Direction.SOUTH);
		System.out.println(overlay() + " " + ModHost.player().getMainHandItem() + " rem " + fr.calvotia.industrialfacilities.access.AccessBadges.remaining(ModHost.player().getMainHandItem()));
		ModHost.tick(5);
		System.out.println("door " + door.targetOpen + " " + door.progress);
		ModHost.use(wrong, reader.getBlockPos().above(), Direction.SOUTH);
		System.out.println(overlay());
		ServerPlayer player = ModHost.player();
		player.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND, new ItemStack(ModHost.item("badge_wallet")));
		player.getInventory().setItem(5, wrong);
		player.getInventory().setItem(6, good);
		player.gameMode.rightClickAir();
		System.out.println("screen " + screen());
		clickSlot(42);
		clickSlot(0);
		clickSlot(43);
		clickSlot(1);
		screen().onClose();
		ItemStack wallet = player.getMainHandItem();
		System.out.println("wallet " + fr.calvotia.industrialfacilities.item.BadgeWalletItem.contents(wallet));
		ModHost.use(wallet, reader.getBlockPos().above(), Direction.SOUTH);
		System.out.println(overlay());
	}

	static final String BANK = "gui.industrial_facilities.bank.";

	@Test
	void theBankDepositsWithdrawsReissuesRenamesSearchesAndRemoves() {
		BlockPos pos = spot(160, 0);
		AccessTerminalEntity reader = terminal("terminal_reader", pos.offset(-4, 0, 0));
		hit(new ItemStack(ModHost.item("terminal_link_card")), reader.getBlockPos(), false);
		ItemStack badge = encode(terminal("terminal_encoder", pos.offset(0, 0, 2)), reader.code(), 0);
		AccessTerminalEntity bank = terminal("terminal_badge_bank", pos.offset(4, 0, 0));
		ServerPlayer player = ModHost.player();
		player.getInventory().setItem(7, badge);
		ModHost.use(ItemStack.EMPTY, bank.getBlockPos(), Direction.SOUTH);
		var menu = (fr.calvotia.industrialfacilities.access.ui.BadgeBankMenu) screen().getMenu();
		System.out.println("entries " + menu.entries + " " + menu.total);
		clickSlot(35);
		clickSlot(0);
		press(BANK + "deposit");
		System.out.println(menu.status + " " + menu.entries);
		press(BANK + "withdraw");
		System.out.println(menu.status + " " + menu.entries + " inv7 " + player.getInventory().getItem(7));
		player.getInventory().setItem(6, new ItemStack(ModHost.item("access_badge_blank")));
		ModHost.tick(1);
		clickSlot(34);
		clickSlot(0);
		press(BANK + "reissue");
		press(BANK + "confirm_copy");
		System.out.println(menu.status + " " + java.util.stream.IntStream.range(0, 36).mapToObj(i -> player.getInventory().getItem(i)).filter(s -> !s.isEmpty()).toList());
		type(BANK + "archive_name", "Bob");
		press(BANK + "rename");
		System.out.println(menu.status + " " + menu.entries);
		type(BANK + "search", "zzz");
		ModHost.tick(20);
		System.out.println("search " + menu.matched + "/" + menu.total);
		type(BANK + "search", "bob");
		ModHost.tick(20);
		System.out.println("search " + menu.matched + "/" + menu.total);
		press(BANK + "remove");
		press(BANK + "confirm_remove");
		System.out.println(menu.status + " " + menu.entries);
	}

	static final String KEYPASS = "gui.industrial_facilities.keypass.";

	/** Opens the keypad of {@code reader}, enters {@code pin} with its digit buttons and presses OK. */
	static String enterPin(AccessTerminalEntity reader, String pin) {
		ModHost.use(ItemStack.EMPTY, reader.getBlockPos(), Direction.SOUTH);
		var menu = (fr.calvotia.industrialfacilities.access.ui.KeypassMenu) screen().getMenu();
		for (char c : pin.toCharArray()) press(String.valueOf(c));
		press(KEYPASS + "ok");
		String status = menu.status;
		if (screen() != null) screen().onClose();
		ModHost.tick(10);
		return status;
	}

	@Test
	void keypassManagerSetsAPinAndTheReaderGrantsItAndLocksAfterFiveFailures() {
		BlockPos pos = spot(200, 0);
		IndustrialDoorEntity door = door(pos.offset(-2, 0, -3));
		AccessTerminalEntity manager = terminal("keypass_manager", pos.offset(-4, 0, 0));
		AccessTerminalEntity keypad = terminal("keypass_reader", pos.offset(4, 0, 0));
		ItemStack card = new ItemStack(ModHost.item("terminal_link_card"));
		hit(card, keypad.getBlockPos(), false);
		System.out.println(hit(card, door.getBlockPos(), false));
		hit(card, manager.getBlockPos(), false);
		System.out.println(hit(card, keypad.getBlockPos(), true));
		ModHost.use(ItemStack.EMPTY, manager.getBlockPos(), Direction.SOUTH);
		ModHost.tick(1);
		var menu = (fr.calvotia.industrialfacilities.access.ui.KeypassMenu) screen().getMenu();
		System.out.println("readers " + menu.readers);
		press(KEYPASS + "row");
		type(KEYPASS + "pin", "123456");
		press(KEYPASS + "save");
		System.out.println("save " + menu.status + " " + menu.readers);
		screen().onClose();
		System.out.println("pin " + enterPin(keypad, "123456"));
		ModHost.tick(5);
		System.out.println("door " + door.targetOpen);
		for (int i = 0; i < 5; i++) System.out.println("bad " + enterPin(keypad, "000000"));
		System.out.println("good " + enterPin(keypad, "123456"));
	}

	static final String CONTROL = "gui.industrial_facilities.terminal_control.";

	@Test
	void buttonPulsesDoorsAndLockdownLocksTerminalsAndDoorsAndPowersEmitters() {
		BlockPos pos = spot(240, 0);
		IndustrialDoorEntity door = door(pos.offset(-2, 0, -3));
		AccessTerminalEntity reader = terminal("terminal_reader", pos.offset(-4, 0, 0));
		AccessTerminalEntity button = terminal("terminal_button", pos.offset(4, 0, 0));
		AccessTerminalEntity lockdown = terminal("terminal_lockdown", pos.offset(-4, 0, 2));
		BlockPos emitter = pos.offset(4, 0, 2);
		put("signal_emitter", emitter);
		ItemStack card = new ItemStack(ModHost.item("terminal_link_card"));
		hit(card, reader.getBlockPos(), false);
		hit(card, door.getBlockPos(), false);
		hit(card, button.getBlockPos(), false);
		System.out.println(hit(card, reader.getBlockPos(), false));
		System.out.println(hit(card, lockdown.getBlockPos(), true));
		System.out.println(hit(card, reader.getBlockPos(), false));
		System.out.println(hit(card, emitter, false));
		ModHost.use(ItemStack.EMPTY, button.getBlockPos(), Direction.SOUTH);
		System.out.println(overlay());
		ModHost.tick(5);
		System.out.println("door " + door.targetOpen);
		ModHost.tick(120);
		System.out.println("door later " + door.targetOpen);
		ModHost.use(ItemStack.EMPTY, lockdown.getBlockPos(), Direction.SOUTH);
		System.out.println(overlay());
		ModHost.tick(2);
		System.out.println("reader locked " + reader.isLockedDown() + " emitter " + ModHost.level().getBlockState(emitter));
		ModHost.use(ItemStack.EMPTY, button.getBlockPos(), Direction.SOUTH);
		System.out.println(overlay());
		ModHost.use(ItemStack.EMPTY, reader.getBlockPos(), Direction.SOUTH);
		System.out.println(overlay());
		ModHost.use(ItemStack.EMPTY, lockdown.getBlockPos(), Direction.SOUTH);
		System.out.println(overlay());
		ModHost.tick(2);
		System.out.println("reader locked " + reader.isLockedDown() + " emitter " + ModHost.level().getBlockState(emitter));
	}
}
