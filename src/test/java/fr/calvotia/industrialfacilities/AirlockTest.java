/*
 * Drives the airlock controller through its screen by clicking fixed pixel offsets from the panel
 * corner, then checks the controller's persistent data and the seal blocks that fill the frame
 * when the door closes. build lays a floor and a 5x4 frame at a given z, and the player places the
 * controller in the middle of the bottom row. open also right-clicks that controller and ticks
 * once so the screen is up. seals counts the six interior cells, which all hold seals when closed
 * and none when open. Each test uses its own z, and the menu is closed after every test.
 */
package fr.calvotia.industrialfacilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.calvotia.industrialfacilities.block.AirlockControllerBlock;
import fr.calvotia.industrialfacilities.block.entity.AirlockControllerBlockEntity;
import fr.calvotia.industrialfacilities.client.gui.AirlockControllerGUIScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Job 6: the airlock controller, its screen and its door (world area x 7000..7900). */
class AirlockTest {
	@BeforeEach
	void resetPlayer() {
		ModHost.resetPlayer();
	}

	private static final int X = 7000;
	// Screen buttons, relative to the panel's corner.
	private static final int DETECTION = 25, REDSTONE = 69, RESTRICT = 91, INVERT = 113, DOOR = 197;

	private static ServerLevel level() {
		return ModHost.level();
	}

	/**
	 * A 5x4 frame in the XY plane at z, controller in the middle of its bottom row, placed by the
	 * player standing on the floor 3 blocks south; returns the controller.
	 */
	private static BlockPos build(int z) {
		// Floor from X - 2 to X + 6 and 3 blocks north to 6 south of the frame row, enough for the
		// player to stand south of it.
		for (int x = X - 2; x <= X + 6; x++)
			for (int dz = -3; dz <= 6; dz++)
				level().setBlock(new BlockPos(x, 64, z + dz), Blocks.IRON_BLOCK.defaultBlockState(), 3);
		// Frame spans x X..X+4 and y 65..68; border cells get airlock_frame and the 3x2 interior
		// is cleared to air.
		for (int x = X; x <= X + 4; x++)
			for (int y = 65; y <= 68; y++)
				level().setBlock(new BlockPos(x, y, z), x == X || x == X + 4 || y == 65 || y == 68
						? ModHost.block("airlock_frame").defaultBlockState() : Blocks.AIR.defaultBlockState(), 3);
		BlockPos controller = new BlockPos(X + 2, 65, z);
		// The controller's cell in the bottom row is emptied so the player can place the
		// controller there by clicking the floor's top face.
		level().setBlock(controller, Blocks.AIR.defaultBlockState(), 3);
		standAt(z + 3);
		ModHost.place("airlock_controller", controller.below(), Direction.UP);
		return controller;
	}

	private static void standAt(double z) {
		ModHost.player().setShiftKeyDown(false);
		// Stands at block z + 0.5, facing north toward the frame at a lower z.
		ModHost.player().moveTo(X + 2.5, 65, z + 0.5, 180, 0);
	}

	private static int seals(int z) {
		int count = 0;
		// Interior cells x X+1..X+3 and y 66..67: six in all.
		for (int x = X + 1; x <= X + 3; x++)
			for (int y = 66; y <= 67; y++)
				if (level().getBlockState(new BlockPos(x, y, z)).is(ModHost.block("airlock_seal")))
					count++;
		return count;
	}

	private static AbstractContainerScreen<?> screen() {
		return (AbstractContainerScreen<?>) Minecraft.getInstance().screen;
	}

	/** Clicks the screen at (x, y) from the panel's corner. */
	private static void click(int x, int y) {
		double mx = screen().getGuiLeft() + x, my = screen().getGuiTop() + y;
		screen().mouseClicked(mx, my, 0);
		// A press and a release, as sliders and buttons may act on either.
		screen().mouseReleased(mx, my, 0);
	}

	private static void press(int row) {
		click(180, row + 5);
	}

	private static void typeName(String name) {
		// The name field sits at (90, 142); the add button below it is at (150, 163) and the
		// remove button at (200, 163).
		click(90, 142);
		for (char c : name.toCharArray())
			screen().charTyped(c, 0);
	}

	private static String drawn() {
		return String.join("|", Minecraft.getInstance().render(0, 0).drawnText());
	}

	private static BlockPos open(int z) {
		BlockPos controller = build(z);
		ModHost.use(ItemStack.EMPTY, controller, Direction.SOUTH);
		ModHost.tick(1);
		return controller;
	}

	@AfterEach
	void close() {
		ModHost.player().closeContainer();
	}

	@Test
	void screenButtonsSliderAndListReachTheControllerAndTheDoorClosesAndOpens() {
		BlockPos controller = open(300);
		assertInstanceOf(AirlockControllerGUIScreen.class, Minecraft.getInstance().screen);
		// The data is read after each click, so it shows what the controller stored from the
		// screen's actions.
		var data = ((AirlockControllerBlockEntity) level().getBlockEntity(controller)).getPersistentData();
		assertTrue(drawn().contains("Air Lock Open"), drawn());

		press(DETECTION);
		press(REDSTONE);
		press(RESTRICT);
		press(INVERT);
		assertFalse(data.getBoolean("IFPlayerDetection"));
		assertTrue(data.getBoolean("IFRedstoneEnabled") && data.getBoolean("IFWhitelistEnabled") && data.getBoolean("IFInvertSelection"));
		assertTrue(drawn().contains("Blacklist"));
		// The slider track starts at 149 and is 93 pixels wide: 149 + 93 * 6 / 9 = 149 + 62 = 211
		// stores a range of 7, and the other test's 149 + 11 = 160 stores 2.
		click(145 + 4 + 93 * 6 / 9, 52);
		assertEquals(7, data.getInt("IFDetectionRange"));

		typeName("Player");
		click(150, 163);
		assertTrue(drawn().contains("Player"), drawn());
		assertEquals(1, data.getList("IFAllowedPlayers", 10).size());
		click(200, 163);
		assertTrue(drawn().contains("No registered players"));

		press(DOOR);
		// Closing fills all six interior cells with seals and marks the structure valid.
		assertEquals(6, seals(300));
		assertTrue(level().getBlockState(controller).getValue(AirlockControllerBlock.STRUCTURE_VALID));
		// One tick lets the new state reach the screen's text.
		ModHost.tick(1);
		assertTrue(drawn().contains("Air Lock Closed"), drawn());
		assertTrue(drawn().contains("Open Door"));
		press(DOOR);
		assertEquals(0, seals(300));
	}

	@Test
	void allowedPlayersAndRedstoneOpenTheDoorAndItClosesWhenClear() {
		BlockPos controller = open(320);
		click(145 + 4 + 93 / 9 + 1, 52); // range 2: the player, 3 blocks away, is out of it
		press(RESTRICT);
		press(DOOR);
		ModHost.tick(20);
		assertEquals(6, seals(320));
		// At z 321.5 the player is within range 2 but not on the list, so the door stays shut.
		standAt(321);
		ModHost.tick(20);
		assertEquals(6, seals(320), "not on the list");
		typeName("Player");
		// Adding the player's name opens the door; moving to 323.5, 3.5 blocks away, closes it
		// again.
		click(150, 163);
		ModHost.tick(20);
		assertEquals(0, seals(320));
		standAt(323);
		ModHost.tick(20);
		assertEquals(6, seals(320));

		press(DETECTION);
		press(REDSTONE);
		// With detection off and redstone on, a redstone block next to the controller opens the
		// door.
		level().setBlock(controller.north(), Blocks.REDSTONE_BLOCK.defaultBlockState(), 3);
		ModHost.tick(20);
		assertEquals(0, seals(320));
		// Someone standing in the passage keeps it open until he leaves.
		ModHost.player().moveTo(X + 2.5, 66, 320.5, 180, 0);
		level().setBlock(controller.north(), Blocks.AIR.defaultBlockState(), 3);
		ModHost.tick(20);
		assertEquals(0, seals(320));
		standAt(323);
		ModHost.tick(20);
		assertEquals(6, seals(320));
	}

	@Test
	void refusalsAndCleanupWhenTheFrameOrTheControllerBreaks() {
		BlockPos controller = open(340);
		press(DETECTION);
		// An online name only, checked on the server.
		typeName("Nobody");
		click(150, 163);
		assertTrue(ModHost.player().getChatMessages().getLast().getString().contains("online"));
		// An obstructed passage refuses to close and changes nothing.
		BlockPos inside = new BlockPos(X + 1, 66, 340);
		// A block in the passage makes the close fail and leaves the door open.
		level().setBlock(inside, Blocks.IRON_BLOCK.defaultBlockState(), 3);
		press(DOOR);
		assertEquals(0, seals(340));
		assertTrue(drawn().contains("Invalid Frame / Obstructed"), drawn());
		level().setBlock(inside, Blocks.AIR.defaultBlockState(), 3);

		press(DOOR);
		assertEquals(6, seals(340));
		// Breaking a frame corner removes the seals and clears STRUCTURE_VALID.
		ModHost.player().gameMode.destroyBlock(new BlockPos(X, 68, 340));
		ModHost.tick(20);
		assertEquals(0, seals(340));
		assertFalse(level().getBlockState(controller).getValue(AirlockControllerBlock.STRUCTURE_VALID));

		level().setBlock(new BlockPos(X, 68, 340), ModHost.block("airlock_frame").defaultBlockState(), 3);
		press(DOOR);
		assertEquals(6, seals(340));
		// Breaking the controller removes the seals at once and closes its screen.
		ModHost.player().gameMode.destroyBlock(controller);
		assertEquals(0, seals(340));
		assertNull(Minecraft.getInstance().screen);
	}
}
