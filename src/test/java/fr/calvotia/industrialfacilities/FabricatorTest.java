/*
 * Tests the fabricator. Its client screen pages through recipe categories and crafts by button,
 * and the server checks every craft message against the open menu, the recipe, the batch size, the
 * materials and the free room in the inventory. openFabricator places and opens a fabricator
 * before each test. click and drawn drive and read the screen. give and count handle steel ingots
 * and products in the main inventory. A craft takes everything or nothing.
 */
package fr.calvotia.industrialfacilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.calvotia.industrialfacilities.client.gui.FabricatorGUIScreen;
import fr.calvotia.industrialfacilities.network.FabricatorCraftMessage;
import fr.calvotia.industrialfacilities.world.inventory.FabricatorGUIMenu;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Job 7: the fabricator, its screen and its recipes (world area x 7000..7900). */
class FabricatorTest {
	private static final int X = 7000;
	private static final ResourceLocation WARNING_SIGN = ResourceLocation.fromNamespaceAndPath("industrial_facilities", "fabricator_warning_sign");

	private static int count(String id) {
		int total = 0;
		// Only the 36 main and hotbar slots are counted.
		for (int slot = 0; slot < 36; slot++)
			if (ModHost.player().getInventory().getItem(slot).is(ModHost.item(id)))
				total += ModHost.player().getInventory().getItem(slot).getCount();
		return total;
	}

	/** Clicks the visible widget showing {@code label} on the open screen. */
	private static void click(String label) {
		Screen screen = Minecraft.getInstance().screen;
		// Picks the first visible widget whose message reads exactly label; untranslated keys show
		// as the key itself. If none matches, the AssertionError names the label.
		AbstractWidget widget = screen.children().stream().filter(w -> w instanceof AbstractWidget a && a.visible
				&& a.getMessage().getString().equals(label)).map(w -> (AbstractWidget) w).findFirst().orElseThrow(() -> new AssertionError(label));
		// The press and release both land on the widget's centre.
		double x = widget.getX() + widget.getWidth() / 2.0, y = widget.getY() + widget.getHeight() / 2.0;
		screen.mouseClicked(x, y, 0);
		screen.mouseReleased(x, y, 0);
	}

	private static String drawn() {
		// Draws one frame and joins all the text drawn in it with "|", so assertions can search it
		// and print it whole on failure.
		return String.join("|", Minecraft.getInstance().render(0, 0).drawnText());
	}

	/** Places a fabricator on an iron floor and opens it, the player's inventory empty. */
	@BeforeEach
	void openFabricator() {
		ModHost.resetPlayer();
		ServerPlayer player = ModHost.player();
		BlockPos ground = new BlockPos(X, 64, 200);
		ModHost.level().setBlock(ground, Blocks.IRON_BLOCK.defaultBlockState(), 3);
		// Clearing the block above the floor lets the fabricator be placed there even if an
		// earlier run left something.
		ModHost.level().setBlock(ground.above(), Blocks.AIR.defaultBlockState(), 3);
		// The player stands two blocks south of the fabricator, facing north, within reach.
		player.moveTo(X + 0.5, 65, 202.5, 180, 0);
		BlockPos fabricator = ModHost.place("fabricator", ground, Direction.UP);
		// Using it with an empty hand opens its menu and screen.
		ModHost.use(ItemStack.EMPTY, fabricator, Direction.SOUTH);
	}

	@AfterEach
	void close() {
		ModHost.player().closeContainer();
		ModHost.player().getInventory().clearContent();
	}

	private static void give(int ingots) {
		ModHost.player().getInventory().add(new ItemStack(ModHost.item("steel_ingot"), ingots));
		// The tick passes the inventory change on before the next screen click.
		ModHost.tick(1);
	}

	@Test
	void screenListsRecipesByCategoryAndFabricatesAllOrNothing() {
		assertInstanceOf(FabricatorGUIMenu.class, ModHost.player().containerMenu);
		assertInstanceOf(FabricatorGUIScreen.class, Minecraft.getInstance().screen);
		// The screen lists 4 recipes under "Toutes", 1 under "Panneaux" and 2 under "Machines".
		// "Machines" is reached only after paging with ">", and "<" pages back.
		assertTrue(drawn().contains("Toutes / 4"), drawn());
		click("Panneaux");
		assertTrue(drawn().contains("Panneaux / 1"), drawn());
		click(">");
		click("Machines");
		assertTrue(drawn().contains("Machines / 2"), drawn());
		click("<");
		click("Panneaux");

		// 17 ingots, then one craft: 16 ingots and 4 signs, so one sign craft costs 1 ingot and
		// yields 4. After x16, 16 ingots give 64 more signs, 68 in all.
		give(17);
		click("gui.industrial_facilities.fabricator.craft");
		assertEquals(16, count("steel_ingot"));
		assertEquals(4, count("warning_sign"));
		click("x16");
		ModHost.tick(1);
		click("gui.industrial_facilities.fabricator.craft");
		assertEquals(0, count("steel_ingot"));
		assertEquals(68, count("warning_sign"));
		// Too few materials for x16: the button does nothing, nor does the message sent anyway.
		give(10);
		click("gui.industrial_facilities.fabricator.craft");
		PacketDistributor.sendToServer(new FabricatorCraftMessage(ModHost.player().containerMenu.containerId, WARNING_SIGN, 16));
		assertEquals(10, count("steel_ingot"));
		assertEquals(68, count("warning_sign"));
	}

	@Test
	void serverRefusesOddBatchesUnknownRecipesStaleMenusAndFullInventories() {
		give(64);
		int id = ModHost.player().containerMenu.containerId;
		// A batch of 2 (while 16 is accepted in this test), an unknown recipe and the wrong
		// container id are each refused; all 64 ingots stay.
		PacketDistributor.sendToServer(new FabricatorCraftMessage(id, WARNING_SIGN, 2));
		PacketDistributor.sendToServer(new FabricatorCraftMessage(id, ResourceLocation.fromNamespaceAndPath("industrial_facilities", "nothing"), 1));
		PacketDistributor.sendToServer(new FabricatorCraftMessage(id + 1, WARNING_SIGN, 1));
		assertEquals(64, count("steel_ingot"));
		// One free slot: 256 signs do not fit even once the ingots are taken, so nothing is taken.
		for (int slot = 1; slot < 35; slot++)
			ModHost.player().getInventory().setItem(slot, new ItemStack(ModHost.item("barrier_pliers")));
		PacketDistributor.sendToServer(new FabricatorCraftMessage(id, WARNING_SIGN, 64));
		assertEquals(64, count("steel_ingot"));
		PacketDistributor.sendToServer(new FabricatorCraftMessage(id, WARNING_SIGN, 16));
		assertEquals(48, count("steel_ingot"));
		assertEquals(64, count("warning_sign"));
		// Walking away closes the menu; the fabricator no longer answers.
		ModHost.player().moveTo(X + 0.5, 65, 220.5, 180, 0);
		ModHost.tick(1);
		assertFalse(ModHost.player().containerMenu instanceof FabricatorGUIMenu);
		PacketDistributor.sendToServer(new FabricatorCraftMessage(id, WARNING_SIGN, 1));
		assertEquals(48, count("steel_ingot"));
	}
}
