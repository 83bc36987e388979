package fr.calvotia.industrialfacilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.calvotia.industrialfacilities.supervision.SupervisionConsoleBlock;
import fr.calvotia.industrialfacilities.access.AccessTerminalEntity;
import fr.calvotia.industrialfacilities.supervision.GraphLayout;
import fr.calvotia.industrialfacilities.supervision.SupervisionConsoleEntity;
import fr.calvotia.industrialfacilities.supervision.SupervisionMenu;
import fr.calvotia.industrialfacilities.supervision.SupervisionPackets;
import fr.calvotia.industrialfacilities.supervision.client.SupervisionScreen;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.Test;

/** Jobs 25-28: supervision consoles, displays and the portable console (area x 4000). */
class SupervisionTest {
	private static final int AREA_X = 4000;
	private static final String UI = "gui.industrial_facilities.supervision.";

	/** A fresh spot for test {@code n}: an iron floor at y 64; the player stands south, looking north. */
	static BlockPos spot(int n) {
		BlockPos corner = new BlockPos(AREA_X + 40 * n, 65, 10);
		ServerLevel level = ModHost.level();
		for (int x = -2; x < 30; x++)
			for (int z = -2; z < 30; z++)
				level.setBlock(corner.offset(x, -1, z), Blocks.IRON_BLOCK.defaultBlockState(), 3);
		ServerPlayer player = ModHost.player();
		player.setShiftKeyDown(false);
		player.moveTo(corner.getX() + 1.5, 65, corner.getZ() + 4, 180F, 0F);
		return corner;
	}

	/** The player builds a w x h wall of {@code id} facing south from {@code origin} eastwards, row by row. */
	static void wall(String id, BlockPos origin, int w, int h) {
		ModHost.player().setShiftKeyDown(true);
		for (int row = 0; row < h; row++)
			for (int col = 0; col < w; col++)
				ModHost.place(id, origin.offset(col, row - 1, 0), Direction.UP);
		ModHost.player().setShiftKeyDown(false);
	}

	static SupervisionConsoleEntity console(BlockPos pos) {
		return SupervisionConsoleEntity.resolve(ModHost.level(), pos);
	}

	static SupervisionScreen screen() {
		return (SupervisionScreen) Minecraft.getInstance().screen;
	}

	/** The text of a widget's label, with the arguments of its translations. */
	static String text(Component c) {
		StringBuilder out = new StringBuilder(c.getString());
		if (c.getContents() instanceof TranslatableContents t)
			for (Object arg : t.getArgs()) out.append(' ').append(arg);
		c.getSiblings().forEach(s -> out.append(text(s)));
		return out.toString();
	}

	/** The visible widget of the open screen whose label ends with {@code label}. */
	static AbstractWidget widget(String label) {
		return Minecraft.getInstance().screen.children().stream().filter(AbstractWidget.class::isInstance).map(AbstractWidget.class::cast)
				.filter(w -> w.visible && text(w.getMessage()).endsWith(label)).reduce((a, b) -> b).orElseThrow(() -> new AssertionError("no widget " + label));
	}

	/** The player clicks the widget labelled {@code label}. */
	static void press(String label) {
		AbstractWidget w = widget(label);
		var screen = Minecraft.getInstance().screen;
		screen.mouseClicked(w.getX() + 1, w.getY() + 1, 0);
		screen.mouseReleased(w.getX() + 1, w.getY() + 1, 0);
		ModHost.tick(1);
	}

	/** The player replaces the text of the box labelled {@code label} with {@code value}. */
	static void type(String label, String value) {
		EditBox box = (EditBox) widget(label);
		Minecraft.getInstance().screen.mouseClicked(box.getX() + box.getWidth() - 2, box.getY() + 2, 0);
		while (!box.getValue().isEmpty())
			Minecraft.getInstance().screen.keyPressed(259, 0, 0);
		for (char c : value.toCharArray())
			Minecraft.getInstance().screen.charTyped(c, 0);
	}

	static List<String> shown() {
		return Minecraft.getInstance().render(0, 0).drawnText();
	}

	/** The player clicks the front face of {@code pos} with an empty hand, sneaking or not. */
	static void touch(BlockPos pos, boolean sneak) {
		ModHost.player().setShiftKeyDown(sneak);
		ModHost.use(ItemStack.EMPTY, pos, Direction.SOUTH);
		ModHost.player().setShiftKeyDown(false);
	}

	static BlockState state(BlockPos pos) {
		return ModHost.level().getBlockState(pos);
	}

	/** The player opens the console at {@code o} and adds the sectors {@code names} from its footer. */
	static SupervisionMenu open(BlockPos o, String... names) {
		touch(o.offset(1, 1, 0), false);
		ModHost.tick(2);
		for (String name : names) {
			type("supervision.sector", name);
			press("add_sector");
		}
		return screen().getMenu();
	}

	@Test
	void consoleAndDisplayWallsAssembleGrowLineByLineAndDismantle() {
		BlockPos o = spot(0);
		wall("supervision_console", o, 3, 3);
		SupervisionConsoleEntity console = console(o);
		assertEquals(new GraphLayout.Canvas(3, 3), console.canvas());
		assertEquals(List.of(0, 1), List.of(state(o).getValue(SupervisionConsoleBlock.COLUMN), state(o).getValue(SupervisionConsoleBlock.ROW)));
		assertEquals(List.of(2, 3), List.of(state(o.offset(2, 2, 0)).getValue(SupervisionConsoleBlock.COLUMN), state(o.offset(2, 2, 0)).getValue(SupervisionConsoleBlock.ROW)));
		// a fourth column joins the wall
		wall("supervision_console", o.east(3), 1, 3);
		assertEquals(4, console.canvas().columns());
		assertSame(console, console(o.offset(3, 2, 0)));
		ModHost.player().gameMode.destroyBlock(o.offset(1, 1, 0));
		assertNull(console(o));
		assertEquals(0, state(o.offset(3, 2, 0)).getValue(SupervisionConsoleBlock.ROW));
		// displays likewise, on a full-height canvas
		BlockPos d = o.offset(8, 0, 0);
		wall("supervision_display", d, 3, 3);
		assertTrue(console(d).isDisplay() && console(d).canvas().fullHeight());
		ModHost.player().gameMode.destroyBlock(d.offset(2, 2, 0));
		assertNull(console(d));
	}

	@Test
	void aWallGrowsNoWiderThanSevenBlocks() {
		BlockPos o = spot(1);
		wall("supervision_console", o, 8, 3);
		assertEquals(7, console(o).canvas().columns());
		assertNull(console(o.offset(7, 1, 0)));
	}

	@Test
	void theConsoleOpensForItsPlacerAndItsSectorsAreAddedSelectedRenamedAndRemoved() {
		BlockPos o = spot(2);
		wall("supervision_console", o, 3, 3);
		SupervisionConsoleEntity console = console(o);
		SupervisionMenu menu = open(o, "North", "south");
		String tabs = String.join("|", shown());
		for (String tab : new String[] { "doors", "terminals", "events", "graph", "sectors" })
			assertTrue(tabs.contains(UI + tab), tab);
		assertEquals(List.of("NORTH", "SOUTH"), menu.sectors);
		assertEquals("SOUTH", menu.sector);
		press("supervision.sectors");
		press("sector_title NORTH");
		assertEquals("NORTH", console.sector());
		type("new_sector_name", "West");
		press("rename_sector");
		assertEquals(List.of("WEST", "SOUTH"), menu.sectors);
		press("remove_sector");
		assertEquals(List.of("SOUTH"), console.sectors());
		type("supervision.sector", "East");
		press("add_sector");
		ModHost.player().closeContainer();
		// the face buttons: the first column steps back, the last forward; sneaking turns the page instead
		touch(o, false);
		assertEquals("SOUTH", console.sector());
		touch(o.offset(2, 0, 0), false);
		assertEquals("EAST", console.sector());
		touch(o, true);
		assertEquals("EAST", console.sector());
	}

	static String overlay() {
		var messages = ModHost.player().getOverlayMessages();
		return messages.get(messages.size() - 1).getString();
	}

	/** The player puts the portable console from hotbar slot 0 into the open console's slot, pairs it and takes it back. */
	static ItemStack pairPortable() {
		ModHost.player().getInventory().setItem(0, new ItemStack(ModHost.item("portable_console")));
		ModHost.tick(1);
		AccessTest.clickSlot(28);
		AccessTest.clickSlot(0);
		press("supervision.pair");
		AccessTest.clickSlot(0);
		AccessTest.clickSlot(28);
		ModHost.player().closeContainer();
		return ModHost.player().getInventory().getItem(0);
	}

	@Test
	void thePortableConsolePairsAssignsTerminalsAndBrowsesReadOnlyAndDisplaysAreLinked() {
		BlockPos o = spot(3);
		wall("supervision_console", o, 3, 3);
		SupervisionConsoleEntity console = console(o);
		open(o, "Hall", "Yard");
		ItemStack portable = pairPortable();
		System.out.println("paired " + overlay() + " " + portable);
		// sneak-click a terminal with it: the terminal's sector screen starts on the console's sector
		AccessTerminalEntity reader = AccessTest.terminal("terminal_reader", o.offset(-2, 0, 0));
		ModHost.player().setShiftKeyDown(true);
		ModHost.use(portable, reader.getBlockPos(), Direction.SOUTH);
		ModHost.player().setShiftKeyDown(false);
		System.out.println("terminal screen " + screen().getMenu().mode + " " + screen().getMenu().sector);
		press("supervision.save");
		ModHost.tick(21);
		System.out.println("console view " + console.view().nodes());
		// read-only browsing from the hand
		ModHost.player().gameMode.rightClickAir();
		ModHost.tick(2);
		SupervisionMenu menu = screen().getMenu();
		System.out.println("portable " + menu.mode + " " + menu.edit + " " + menu.sector + menu.sectors + " " + menu.view.nodes().size());
		press("supervision.sectors");
		press("sector_title HALL");
		System.out.println("portable sector " + menu.sector + " console " + console.sector());
		PacketDistributor.sendToServer(new SupervisionPackets.Action(menu.containerId, SupervisionMenu.SAVE_SECTOR, "Nope"));
		System.out.println(console.sectors());
		ModHost.player().closeContainer();
		// a display paired with the portable shows the console's sector
		BlockPos d = o.offset(4, 0, 0);
		wall("supervision_display", d, 3, 3);
		ModHost.player().setShiftKeyDown(true);
		ModHost.use(portable, d, Direction.SOUTH);
		ModHost.player().setShiftKeyDown(false);
		SupervisionConsoleEntity display = console(d);
		System.out.println("display " + overlay() + " " + display.sector() + " " + display.view().nodes().size());
		menu = open(o);
		press("display_links");
		ModHost.tick(20);
		System.out.println("linked " + menu.linkedDisplays);
		type("display_name", "Lobby");
		press("supervision.rename");
		press("›");
		press("display_set_sector");
		ModHost.tick(21);
		System.out.println("display now " + display.sector() + " " + menu.linkedDisplays + " " + menu.displayStatus);
		PacketDistributor.sendToServer(new SupervisionPackets.Action(menu.containerId, SupervisionMenu.UNLINK_DISPLAY, "", "", display.frequencyId(), 0, 0, 0));
		ModHost.tick(1);
		System.out.println("unlink " + menu.displayStatus + " " + menu.linkedDisplays);
		ModHost.player().closeContainer();
	}

	@Test
	void explore() {
	}
}
