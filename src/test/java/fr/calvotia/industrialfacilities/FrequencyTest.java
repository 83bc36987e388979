/*
 * Tests frequency chips. An encoder writes a public number and a name onto blank chips, a chip put
 * into two devices links them in the server's FrequencyNetwork, each chip's mode sets the
 * direction of the link, and a catalogue of numbers and names reaches the client. The static
 * helpers play the player's part in order: encoder builds the encoder, encode writes chips and
 * puts them in the inventory, hold puts them in the hand, and insert moves one into the open
 * device menu. Clicks go through the client and are followed by a tick, so the server has handled
 * each one before the next assertion.
 */
package fr.calvotia.industrialfacilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.platform.InputConstants;
import fr.calvotia.industrialfacilities.access.ui.AccessMenu;
import fr.calvotia.industrialfacilities.alarm.AlarmBlockEntity;
import fr.calvotia.industrialfacilities.frequency.FrequencyChip;
import fr.calvotia.industrialfacilities.frequency.FrequencyContent;
import fr.calvotia.industrialfacilities.frequency.FrequencyEncoding;
import fr.calvotia.industrialfacilities.frequency.FrequencyMenu;
import fr.calvotia.industrialfacilities.frequency.FrequencyNetwork;
import fr.calvotia.industrialfacilities.frequency.FrequencyScreen;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Job 29: frequency chips in devices, their modes and the catalogue (area x 5200..5400). */
class FrequencyTest {
	@BeforeEach
	void resetPlayer() {
		ModHost.resetPlayer();
	}

	/** Two stacked frequency encoders the player builds at {@code pos}; gives the lower one. */
	static BlockPos encoder(BlockPos pos) {
		// Clicking the top of the block below pos puts the lower encoder at pos. Sneaking lets the
		// second click on the encoder place the upper one on top of it instead of opening it.
		ModHost.place("frequency_encoder", pos.below(), Direction.UP);
		ModHost.player().setShiftKeyDown(true);
		ModHost.place("frequency_encoder", pos, Direction.UP);
		ModHost.player().setShiftKeyDown(false);
		return pos;
	}

	/** A client click on slot {@code slot} of the open menu, as its screen sends it. */
	static void click(int slot, ClickType type) {
		var client = Minecraft.getInstance().player;
		// The click goes through the client game mode so the server gets it as the screen would
		// send it, and the tick lets the server apply it.
		Minecraft.getInstance().gameMode.handleInventoryMouseClick(client.containerMenu.containerId, slot, 0, type, client);
		ModHost.tick(1);
	}

	/**
	 * The player brings {@code count} blank chips to the encoder, encodes them to public {@code number}
	 * named {@code name} and shift-clicks them into the inventory; the encoder stays open.
	 */
	static AccessMenu encode(BlockPos encoder, int number, String name, int count) {
		ModHost.use(new ItemStack(FrequencyContent.CHIP.get(), count), encoder, Direction.SOUTH);
		AccessMenu menu = assertInstanceOf(AccessMenu.class, ModHost.player().containerMenu);
		// After the Encode message and a tick, the encoded chips sit in the slot FREQUENCY_START +
		// 2, and the quick move sends them to the inventory.
		PacketDistributor.sendToServer(new FrequencyContent.Encode(menu.containerId, FrequencyEncoding.PUBLIC, number, name));
		ModHost.tick(1);
		click(AccessMenu.FREQUENCY_START + 2, ClickType.QUICK_MOVE);
		return menu;
	}

	/** The inventory slot holding encoded chips of {@code number}. */
	static int chips(int number) {
		var inventory = ModHost.player().getInventory();
		for (int slot = 0; slot < 36; slot++) {
			// read gives null for stacks that are not encoded chips; the first slot with the
			// number wins.
			FrequencyChip chip = FrequencyChip.read(inventory.getItem(slot));
			if (chip != null && chip.number() == number)
				return slot;
		}
		throw new AssertionError("no chip " + number);
	}

	/** The player takes the chips of {@code number} from the inventory into the hand. */
	static ItemStack hold(int number) {
		int slot = chips(number);
		ItemStack stack = ModHost.player().getInventory().getItem(slot);
		// The slot is emptied because use() puts the returned stack into the main hand; left in
		// place, the chips would be counted twice.
		ModHost.player().getInventory().setItem(slot, ItemStack.EMPTY);
		return stack;
	}

	/** The player holds the chips of {@code number} and shift-clicks one into the open device's slot. */
	static void insert(int number) {
		FrequencyMenu menu = (FrequencyMenu) Minecraft.getInstance().player.containerMenu;
		int slot = chips(number);
		// The menu lists the device slots first, then inventory slots 9..35 as the next 27, then
		// the hotbar 0..8. Hotbar slot 2 becomes deviceSlots + 29 and inventory slot 12 becomes
		// deviceSlots + 3.
		click(menu.deviceSlots + (slot < 9 ? 27 + slot : slot - 9), ClickType.QUICK_MOVE);
	}

	static AlarmBlockEntity alarm(BlockPos floor) {
		return AlarmTest.placeAlarm(floor);
	}

	@Test
	void chipsInTwoDevicesLinkThemAndTheirModeCycles() {
		BlockPos corner = AlarmTest.spot(5);
		BlockPos encoder = encoder(corner.offset(6, 0, 0));
		encode(encoder, 4242, "Hall", 3);
		Minecraft.getInstance().player.closeContainer();
		// Two alarms on the floor, two blocks apart.
		AlarmBlockEntity first = alarm(corner.offset(0, -1, 0)), second = alarm(corner.offset(2, -1, 0));
		// Right-click with a chip opens the first alarm's slots.
		ModHost.use(hold(4242), first.getBlockPos(), Direction.SOUTH);
		assertInstanceOf(FrequencyScreen.class, Minecraft.getInstance().screen);
		insert(4242);
		Minecraft.getInstance().player.closeContainer();
		// The key opens the slots of the alarm the player looks at.
		AlarmTest.walk(second.getBlockPos().getX() + 0.5, second.getBlockPos().getZ() + 3.5);
		// The player stands 3.5 blocks south of the second alarm. Pitch 20 is set on both the
		// server and the client player so that the G key picks the alarm being looked at.
		ModHost.player().setXRot(20F);
		Minecraft.getInstance().player.setXRot(20F);
		KeyMapping.click(InputConstants.Type.KEYSYM.getOrCreate(InputConstants.KEY_G));
		ModHost.tick(2);
		assertInstanceOf(FrequencyScreen.class, Minecraft.getInstance().screen);
		insert(4242);
		ServerLevel level = ModHost.level();
		FrequencyNetwork network = FrequencyNetwork.get(level);
		// A chip of the same number in each alarm links them.
		assertTrue(network.connected(level, first.automationInstanceId, second.automationInstanceId));
		// The row's button turns the second alarm's chip to send only: the first no longer reaches it.
		AlarmTest.press("TX/RX");
		ModHost.tick(1);
		// connected is one-way: with the second alarm's chip on SEND, the second still reaches the
		// first but the first no longer reaches the second.
		assertEquals(FrequencyChip.Mode.SEND, network.ports(second.automationInstanceId).getFirst().mode());
		assertFalse(network.connected(level, first.automationInstanceId, second.automationInstanceId));
		assertTrue(network.connected(level, second.automationInstanceId, first.automationInstanceId));
		Minecraft.getInstance().player.closeContainer();
		// Breaking the second alarm drops its chip and unlinks it.
		ModHost.player().gameMode.destroyBlock(second.getBlockPos());
		// Only item entities that read as chips are counted, within one block of the broken alarm.
		assertEquals(1, level.getEntitiesOfClass(ItemEntity.class, new AABB(second.getBlockPos()).inflate(1),
				item -> FrequencyChip.read(item.getItem()) != null).size());
		assertFalse(network.connected(level, second.automationInstanceId, first.automationInstanceId));
	}

	@Test
	void onlyTheOwnerOpensADevicesSlots() {
		BlockPos corner = AlarmTest.spot(6);
		BlockPos alarm = corner.offset(0, 0, 0);
		// setBlock skips placement, so the alarm has no owner; using a chip on it opens no menu
		// and shows the owner_only message.
		ModHost.level().setBlock(alarm, ModHost.block("alarm").defaultBlockState(), 3); // no player placed it
		ModHost.use(new ItemStack(FrequencyContent.CHIP.get()), alarm, Direction.SOUTH);
		assertFalse(ModHost.player().containerMenu instanceof FrequencyMenu);
		assertEquals("gui.industrial_facilities.frequency.owner_only",
				ModHost.player().getOverlayMessages().getLast().getString());
		// The owner of a panel wall opens its one slot from any of its blocks.
		BlockPos wall = PanelTest.wall(4, 2, 1);
		ModHost.use(new ItemStack(FrequencyContent.CHIP.get()), wall.east(), Direction.SOUTH);
		// The panel wall is two blocks wide; clicking its east block still opens a menu with a
		// single device slot.
		assertEquals(1, assertInstanceOf(FrequencyMenu.class, ModHost.player().containerMenu).deviceSlots);
		Minecraft.getInstance().player.closeContainer();
	}

	/** The name the client's catalogue lists for public {@code number}, null if unlisted. */
	static String listed(AccessMenu menu, int number) {
		// Private entries are skipped. An unlisted number gives null, and a chip encoded without a
		// name lists as "".
		return menu.catalogue().entries().stream().filter(entry -> entry.number() == number && !entry.privateFrequency())
				.map(FrequencyContent.CatalogEntry::name).findFirst().orElse(null);
	}

	@Test
	void theCatalogueListsRenamesAndRemovesAndNamesReachPlayersAtLogin() {
		BlockPos encoder = encoder(AlarmTest.spot(7).offset(4, 0, 0));
		AccessMenu menu = encode(encoder, 777, "Dock", 1);
		encode(encoder, 778, "", 1);
		// Each encode opens the encoder again with a new menu, so the current menu is fetched
		// instead of keeping the first one.
		menu = (AccessMenu) Minecraft.getInstance().player.containerMenu;
		ModHost.tick(1);
		assertEquals("Dock", listed(menu, 777));
		assertEquals("", listed(menu, 778));
		// Through the encoder screen's catalogue: select, rename, then remove.
		var screen = Minecraft.getInstance().screen;
		AlarmTest.press("◇ 777 ·");
		AlarmTest.press("catalogue_rename");
		ModHost.tick(1);
		// Four backspaces clear "Dock" before "Quai" is typed.
		for (int i = 0; i < 4; i++)
			screen.keyPressed(259, 0, 0);
		for (char c : "Quai".toCharArray())
			screen.charTyped(c, 0);
		AlarmTest.press("catalogue_save_name");
		ModHost.tick(2);
		assertEquals("Quai", listed(menu, 777));
		AlarmTest.press("◇ 778 ·");
		AlarmTest.press("catalogue_remove");
		ModHost.tick(2);
		assertNull(listed(menu, 778));
		assertEquals("gui.industrial_facilities.frequency.catalogue_removed", ModHost.player().getOverlayMessages().getLast().getString());
		// After a new login the client knows the live name, not the one saved on the chip.
		ItemStack chip = ModHost.player().getInventory().getItem(chips(777));
		ModHost.restart();
		// After the restart on the same save, the chip still holds "Dock" but displayName gives
		// the live catalogue name, "Quai".
		assertEquals("Quai", FrequencyContent.displayName(chip, FrequencyChip.read(chip)));
	}
}
