/*
 * Drives supervision consoles, displays and the portable console end to end through the test host.
 * A player builds walls, clicks block faces, presses and types into the open screen's widgets, or
 * sends payloads directly. Assertions then read the server entity, the client menu or the last
 * overlay message. Every helper acts through the host's single shared player and open screen, and
 * each test claims its own plot through spot. Ticks are advanced after each interaction, before
 * any state is checked.
 */
package fr.calvotia.industrialfacilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.calvotia.industrialfacilities.access.AccessTerminalEntity;
import fr.calvotia.industrialfacilities.frequency.FrequencyEndpoint;
import fr.calvotia.industrialfacilities.frequency.FrequencyMenu;
import fr.calvotia.industrialfacilities.supervision.GraphLayout;
import fr.calvotia.industrialfacilities.supervision.GraphRoutes;
import fr.calvotia.industrialfacilities.supervision.NetworkView;
import fr.calvotia.industrialfacilities.supervision.SupervisionConsoleBlock;
import fr.calvotia.industrialfacilities.supervision.SupervisionConsoleEntity;
import fr.calvotia.industrialfacilities.supervision.SupervisionMenu;
import fr.calvotia.industrialfacilities.supervision.SupervisionPackets;
import fr.calvotia.industrialfacilities.supervision.client.SupervisionScreen;
import java.util.List;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Jobs 25-28: supervision consoles, displays and the portable console (area x 4000). */
class SupervisionTest {
	@BeforeEach
	void resetPlayer() {
		// Every helper here acts through this one shared player, so it is reset before each test.
		ModHost.resetPlayer();
	}

	/**
	 * Test n's corner sits at x 4000 + 40n, so test 3 starts at x 4120. The floor that spot lays
	 * runs from corner x - 2 to corner x + 29, which stays inside the 40-block stride.
	 */
	private static final int AREA_X = 4000;
	/**
	 * Overlay messages and drawn text are compared against raw keys built on this prefix.
	 */
	private static final String UI = "gui.industrial_facilities.supervision.";

	/** A fresh spot for test {@code n}: an iron floor at y 64; the player stands south, looking north. */
	static BlockPos spot(int n) {
		// y 65 is the air layer just above the floor, which is laid one block lower.
		BlockPos corner = new BlockPos(AREA_X + 40 * n, 65, 10);
		ServerLevel level = ModHost.level();
		// Lays a 32 x 32 floor starting two blocks west and north of the corner; flag 3 also
		// updates neighbours and clients.
		for (int x = -2; x < 30; x++)
			for (int z = -2; z < 30; z++)
				level.setBlock(corner.offset(x, -1, z), Blocks.IRON_BLOCK.defaultBlockState(), 3);
		ServerPlayer player = ModHost.player();
		// A placement or click made while sneaking acts differently, so every plot starts
		// unsneaking.
		player.setShiftKeyDown(false);
		// For n = 0 the player stands at x 4001.5, z 14, with yaw 180, facing the walls built
		// along z 10.
		player.moveTo(corner.getX() + 1.5, 65, corner.getZ() + 4, 180F, 0F);
		return corner;
	}

	/** The player builds a w x h wall of {@code id} facing south from {@code origin} eastwards, row by row. */
	static void wall(String id, BlockPos origin, int w, int h) {
		// Sneaking makes each click place a block instead of using the clicked block, which
		// matters once the wall's own blocks are clicked.
		ModHost.player().setShiftKeyDown(true);
		for (int row = 0; row < h; row++)
			for (int col = 0; col < w; col++)
				ModHost.place(id, origin.offset(col, row - 1, 0), Direction.UP);
		ModHost.player().setShiftKeyDown(false);
	}

	static SupervisionConsoleEntity console(BlockPos pos) {
		// The tests expect this to return the same entity for any block of an assembled wall, and
		// null once the wall is dismantled.
		return SupervisionConsoleEntity.resolve(ModHost.level(), pos);
	}

	static SupervisionScreen screen() {
		// Casts whatever screen is open, so it throws ClassCastException when another screen is
		// showing.
		return (SupervisionScreen) Minecraft.getInstance().screen;
	}

	/** The text of a widget's label, with the arguments of its translations. */
	static String text(Component c) {
		// Appends each translation argument after a space and recurses into siblings. A title
		// keyed sector_title with argument NORTH therefore ends with "sector_title NORTH", which
		// press can match.
		StringBuilder out = new StringBuilder(c.getString());
		if (c.getContents() instanceof TranslatableContents t)
			for (Object arg : t.getArgs()) out.append(' ').append(arg);
		c.getSiblings().forEach(s -> out.append(text(s)));
		return out.toString();
	}

	/** The visible widget of the open screen whose label ends with {@code label}. */
	static AbstractWidget widget(String label) {
		// Only visible widgets are matched, by the end of their text. When several match, reduce
		// keeps the last in child order; when none match, an AssertionError names the label.
		return Minecraft.getInstance().screen.children().stream().filter(AbstractWidget.class::isInstance).map(AbstractWidget.class::cast)
				.filter(w -> w.visible && text(w.getMessage()).endsWith(label)).reduce((a, b) -> b).orElseThrow(() -> new AssertionError("no widget " + label));
	}

	/** The player clicks the widget labelled {@code label}. */
	static void press(String label) {
		AbstractWidget w = widget(label);
		var screen = Minecraft.getInstance().screen;
		// Presses and releases one unit inside the widget's top-left corner, then advances one
		// tick before the caller checks state.
		screen.mouseClicked(w.getX() + 1, w.getY() + 1, 0);
		screen.mouseReleased(w.getX() + 1, w.getY() + 1, 0);
		ModHost.tick(1);
	}

	/** The player replaces the text of the box labelled {@code label} with {@code value}. */
	static void type(String label, String value) {
		EditBox box = (EditBox) widget(label);
		// Focuses the box near its right end; the same key is then pressed until the box is empty,
		// and the new text is typed one character at a time.
		Minecraft.getInstance().screen.mouseClicked(box.getX() + box.getWidth() - 2, box.getY() + 2, 0);
		while (!box.getValue().isEmpty())
			Minecraft.getInstance().screen.keyPressed(259, 0, 0);
		for (char c : value.toCharArray())
			Minecraft.getInstance().screen.charTyped(c, 0);
		ModHost.tick(1);
	}

	static List<String> shown() {
		// Renders one frame through the host client and returns the text drawn in it. Tests search
		// this for tab and block keys.
		return Minecraft.getInstance().render(0, 0).drawnText();
	}

	/** The player clicks the front face of {@code pos} with an empty hand, sneaking or not. */
	static void touch(BlockPos pos, boolean sneak) {
		ModHost.player().setShiftKeyDown(sneak);
		// The SOUTH face is the front that the player sees from the south.
		ModHost.use(ItemStack.EMPTY, pos, Direction.SOUTH);
		ModHost.player().setShiftKeyDown(false);
	}

	static BlockState state(BlockPos pos) {
		return ModHost.level().getBlockState(pos);
	}

	/** The player opens the console at {@code o} and adds the sectors {@code names} from its footer. */
	static SupervisionMenu open(BlockPos o, String... names) {
		// o.offset(1, 1, 0) is the centre block of a 3 x 3 wall; clicking it opens the screen,
		// while the first and last columns act as step buttons.
		touch(o.offset(1, 1, 0), false);
		// Two ticks pass so the screen is open before its widgets are looked up.
		ModHost.tick(2);
		for (String name : names) {
			// Each name goes through the footer box and the add button, the same path a player
			// uses.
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
		// In the assembled wall the origin has COLUMN 0 and ROW 1, and the top-right block, two
		// east and two up, has COLUMN 2 and ROW 3.
		assertEquals(List.of(0, 1), List.of(state(o).getValue(SupervisionConsoleBlock.COLUMN), state(o).getValue(SupervisionConsoleBlock.ROW)));
		assertEquals(List.of(2, 3), List.of(state(o.offset(2, 2, 0)).getValue(SupervisionConsoleBlock.COLUMN), state(o.offset(2, 2, 0)).getValue(SupervisionConsoleBlock.ROW)));
		// a fourth column joins the wall
		wall("supervision_console", o.east(3), 1, 3);
		assertEquals(4, console.canvas().columns());
		assertSame(console, console(o.offset(3, 2, 0)));
		// Breaking the centre block dismantles the whole wall: nothing resolves at the origin, and
		// the far block's ROW falls to 0.
		ModHost.player().gameMode.destroyBlock(o.offset(1, 1, 0));
		assertNull(console(o));
		assertEquals(0, state(o.offset(3, 2, 0)).getValue(SupervisionConsoleBlock.ROW));
		// displays likewise, on a full-height canvas
		BlockPos d = o.offset(8, 0, 0);
		wall("supervision_display", d, 3, 3);
		// A display wall reports isDisplay and a full-height canvas, and breaking its top-right
		// corner also dismantles it.
		assertTrue(console(d).isDisplay() && console(d).canvas().fullHeight());
		ModHost.player().gameMode.destroyBlock(d.offset(2, 2, 0));
		assertNull(console(d));
	}

	@Test
	void aWallGrowsNoWiderThanSevenBlocks() {
		BlockPos o = spot(1);
		wall("supervision_console", o, 8, 3);
		// Of eight columns placed, seven join the wall; the eighth, at x + 7, resolves to no
		// console.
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
		// The sectors come back upper-cased, and the one added last, SOUTH, becomes the current
		// sector.
		assertEquals(List.of("NORTH", "SOUTH"), menu.sectors);
		assertEquals("SOUTH", menu.sector);
		press("supervision.sectors");
		// After the sectors tab is opened, pressing a sector's title selects it on the server
		// entity.
		press("sector_title NORTH");
		assertEquals("NORTH", console.sector());
		type("new_sector_name", "West");
		press("rename_sector");
		assertEquals(List.of("WEST", "SOUTH"), menu.sectors);
		// Remove acts on the selected sector, WEST, which leaves only SOUTH.
		press("remove_sector");
		assertEquals(List.of("SOUTH"), console.sectors());
		type("supervision.sector", "East");
		press("add_sector");
		ModHost.player().closeContainer();
		// the face buttons: the first column steps back, the last forward; sneaking turns the page instead
		touch(o, false);
		// Adding East made EAST current, so stepping back from it lands on SOUTH. Stepping forward
		// returns to EAST, and a sneaking click on the first column leaves the sector as it is.
		assertEquals("SOUTH", console.sector());
		touch(o.offset(2, 0, 0), false);
		assertEquals("EAST", console.sector());
		touch(o, true);
		assertEquals("EAST", console.sector());
	}

	static String overlay() {
		var messages = ModHost.player().getOverlayMessages();
		// Returns the last action-bar message; it throws an index error if none was sent.
		return messages.get(messages.size() - 1).getString();
	}

	/** The player puts the portable console from hotbar slot 0 into the open console's slot, pairs it and takes it back. */
	static ItemStack pairPortable() {
		ModHost.player().getInventory().setItem(0, new ItemStack(ModHost.item("portable_console")));
		// The tick lets the new stack reach the open menu before its slots are clicked.
		ModHost.tick(1);
		// The clicks go 28 then 0 to put the item in, and 0 then 28 to take it out, so after
		// pairing the stack ends back in hotbar slot 0.
		AccessTest.clickSlot(28);
		AccessTest.clickSlot(0);
		press("supervision.pair");
		AccessTest.clickSlot(0);
		AccessTest.clickSlot(28);
		ModHost.player().closeContainer();
		// Returns the stack left in the hotbar after pairing; later steps use it as the paired
		// portable.
		return ModHost.player().getInventory().getItem(0);
	}

	/** The player, sneaking, clicks {@code pos} holding {@code stack}. */
	static void sneakUse(ItemStack stack, BlockPos pos) {
		ModHost.player().setShiftKeyDown(true);
		ModHost.use(stack, pos, Direction.SOUTH);
		ModHost.player().setShiftKeyDown(false);
	}

	@Test
	void thePortableConsolePairsAssignsTerminalsAndBrowsesReadOnlyAndDisplaysAreLinked() {
		BlockPos o = spot(3);
		wall("supervision_console", o, 3, 3);
		SupervisionConsoleEntity console = console(o);
		open(o, "Hall", "Yard");
		ItemStack portable = pairPortable();
		assertEquals(UI + "paired_to", overlay());
		// sneak-clicking a terminal with it opens the terminal's sector setting, on the console's sector
		AccessTerminalEntity reader = AccessTest.terminal("terminal_reader", o.offset(-2, 0, 0));
		sneakUse(portable, reader.getBlockPos());
		// A sneaking use with the paired item opens the supervision menu in TERMINAL mode instead
		// of the terminal's own screen.
		assertEquals(SupervisionMenu.TERMINAL, screen().getMenu().mode);
		press("supervision.save");
		// The view is read only after 21 ticks, by which point the saved terminal is the console's
		// only node.
		ModHost.tick(21);
		assertEquals(List.of(reader.instanceId), console.view().nodes().stream().map(NetworkView.Node::id).toList());
		// renaming the sector carries the terminal and its place on the graph along
		SupervisionMenu menu = open(o);
		press("supervision.graph");
		// Dragging the first point thirty units right gives the layout an entry for the terminal
		// before the rename.
		drag(GraphLayout.page(menu.view, 0).points().getFirst(), 30, 0, null);
		press("supervision.sectors");
		type("new_sector_name", "Court");
		press("rename_sector");
		assertEquals(List.of(reader.instanceId), console.view().nodes().stream().map(NetworkView.Node::id).toList());
		// The layout is keyed by the terminal's instance id, so the dragged position survives the
		// sector rename.
		assertTrue(console.view().layout().containsKey(reader.instanceId));
		ModHost.player().closeContainer();
		// used in the air it browses the console's sectors, read-only
		ModHost.player().setItemInHand(InteractionHand.MAIN_HAND, portable);
		ModHost.player().gameMode.rightClickAir();
		menu = screen().getMenu();
		assertEquals(SupervisionMenu.PORTABLE, menu.mode);
		// The portable menu's view is read after two ticks.
		ModHost.tick(2);
		assertEquals(1, menu.view.nodes().size());
		press("supervision.sectors");
		press("sector_title HALL");
		// Selecting HALL changes only the portable menu's own sector; the console keeps COURT.
		assertEquals("HALL", menu.sector);
		// Sent straight to the server, this rename request from a PORTABLE menu leaves the sectors
		// and the current sector unchanged.
		PacketDistributor.sendToServer(new SupervisionPackets.Action(menu.containerId, SupervisionMenu.SAVE_SECTOR, "Nope"));
		assertEquals(List.of("HALL", "COURT"), console.sectors());
		assertEquals("COURT", console.sector());
		ModHost.player().closeContainer();
		// a display pairs with it and shows the console's sector
		BlockPos d = o.offset(8, 0, 0);
		wall("supervision_display", d, 3, 3);
		// Sneak-using the paired item on a display links it, and the display takes the console's
		// current sector and its one-node view.
		sneakUse(portable, d);
		assertEquals(UI + "display_paired", overlay());
		SupervisionConsoleEntity display = console(d);
		assertEquals("COURT", display.sector());
		assertEquals(1, display.view().nodes().size());
		// from the console it is renamed, given another sector, and unlinked once offline
		menu = open(o);
		press("display_links");
		type("display_name", "Lobby");
		press("supervision.rename");
		press("›");
		// › followed by display_set_sector moves the display from COURT to HALL.
		press("display_set_sector");
		ModHost.tick(1);
		assertEquals("HALL", display.sector());
		assertEquals("Lobby", menu.linkedDisplays.getFirst().name());
		// Unloading the display's chunk (block coordinates shifted right by 4) makes the display
		// offline, so the unlink is accepted; the chunk is loaded again right after.
		ModHost.level().getChunkSource().setLoaded(d.getX() >> 4, d.getZ() >> 4, false);
		ModHost.tick(15);
		press("display_unlink");
		ModHost.level().getChunkSource().setLoaded(d.getX() >> 4, d.getZ() >> 4, true);
		// displayStatus holds the key without the UI prefix, unlike overlay messages.
		assertEquals("display_unlinked", menu.displayStatus);
		assertEquals(List.of(), menu.linkedDisplays);
		ModHost.player().closeContainer();
	}

	@Test
	void theFrequencyButtonOpensTheChipSlotsOfAConsoleAndOfADisplayWhichThenFollowsTheConsole() {
		BlockPos o = spot(4);
		// Chips for 4700 are encoded at an encoder two blocks west and three south of the plot,
		// and its menu is closed before the walls are built.
		FrequencyTest.encode(FrequencyTest.encoder(o.offset(-2, 0, 3)), 4700, "Sup4700", 2);
		ModHost.player().closeContainer();
		wall("supervision_console", o, 3, 3);
		BlockPos d = o.offset(4, 0, 0);
		wall("supervision_display", d, 3, 3);
		touch(d.offset(1, 1, 0), false);
		// Clicking the centre of a display wall opens the menu in DISPLAY mode; its frequency
		// button switches the player to a FrequencyMenu.
		assertEquals(SupervisionMenu.DISPLAY, screen().getMenu().mode);
		press("frequency.short_title");
		assertInstanceOf(FrequencyMenu.class, ModHost.player().containerMenu);
		FrequencyTest.insert(4700);
		ModHost.player().closeContainer();
		open(o);
		press("frequency.short_title");
		// Opened from the console, the frequency menu uses CONSOLE_SLOTS as its device slots.
		assertEquals(FrequencyEndpoint.CONSOLE_SLOTS, ((FrequencyMenu) ModHost.player().containerMenu).deviceSlots);
		FrequencyTest.insert(4700);
		ModHost.player().closeContainer();
		// on the same frequency, the display follows the console and its fallback sector
		ModHost.tick(40);
		// Forty ticks later, the console on a frequency holds only RADIO, and the display on the
		// same frequency shows RADIO.
		assertEquals(List.of("RADIO"), console(o).sectors());
		assertEquals("RADIO", console(d).sector());
	}

	/** The player encodes a chip of {@code number} at the encoder and puts it in the device at {@code pos}. */
	static void chip(BlockPos encoder, BlockPos pos, int number) {
		// The chip is labelled Sup plus its number, for example Sup4800.
		FrequencyTest.encode(encoder, number, "Sup" + number, 1);
		ModHost.player().closeContainer();
		// The player's position is saved and restored, so callers keep their standing place.
		var stand = ModHost.player().position();
		// Stands three blocks south of the device, centred on it and facing north, so the click
		// reaches it wherever it is on the plot.
		ModHost.player().moveTo(pos.getX() + 0.5, 65, pos.getZ() + 3.5, 180F, 0F);
		// Using the chip on the device opens its frequency slots, where insert puts the chip.
		ModHost.use(FrequencyTest.hold(number), pos, Direction.SOUTH);
		FrequencyTest.insert(number);
		ModHost.player().closeContainer();
		ModHost.player().moveTo(stand.x, stand.y, stand.z, 180F, 0F);
	}

	/** Where the graph screen draws the chart point {@code x, y}: its map, 316 x 134 at 14, 55 in the host's 640 x 360 GUI, scales the canvas to fit. */
	static double[] onMap(double x, double y) {
		var canvas = screen().getMenu().view.canvas();
		// The scale is capped at 1, so only large canvases shrink. A canvas 632 wide and 100 high
		// gives min(1, min(0.5, 1.34)) = 0.5.
		double scale = Math.min(1, Math.min(316.0 / canvas.width(), 134.0 / canvas.height()));
		return new double[] { screen().getGuiLeft() + 14 + x * scale, screen().getGuiTop() + 55 + y * scale };
	}

	/** The player drags the graph point {@code point} by dx, dy on the map, or onto the widget {@code onto}. */
	static void drag(GraphLayout.Point point, double dx, double dy, String onto) {
		double[] at = onMap(point.x(), point.y());
		// Without a target, the drop point is the start moved by dx, dy in GUI units. With a
		// target, it is two units inside the widget's corner, which is how a node lands on the ›
		// arrow.
		double[] to = onto == null ? new double[] { at[0] + dx, at[1] + dy } : new double[] { widget(onto).getX() + 2, widget(onto).getY() + 2 };
		screen().mouseClicked(at[0], at[1], 0);
		// The whole move is passed as a single drag step.
		screen().mouseDragged(to[0], to[1], 0, to[0] - at[0], to[1] - at[1]);
		screen().mouseReleased(to[0], to[1], 0);
		ModHost.tick(1);
	}

	@Test
	void theGraphIsEditedAndShowsLiveStatusEventsAndSignalTraffic() {
		BlockPos o = spot(5);
		BlockPos encoder = FrequencyTest.encoder(o.offset(-2, 0, 3));
		wall("supervision_console", o, 3, 3);
		AccessTerminalEntity lockdown = AccessTest.terminal("terminal_lockdown", o.offset(5, 0, 0));
		// Each emitter is placed by clicking the floor's UP face, so they stand at o.x + 7 and o.x
		// + 9.
		BlockPos first = ModHost.place("signal_emitter", o.offset(7, -1, 0), Direction.UP);
		BlockPos second = ModHost.place("signal_emitter", o.offset(9, -1, 0), Direction.UP);
		var door = AccessTest.door(o.offset(12, 0, 0));
		// Every device and the console itself, reached through its centre block, get 4800 chips so
		// that they share one network.
		for (BlockPos device : new BlockPos[] { first, second, door.getBlockPos(), lockdown.getBlockPos(), o.offset(1, 1, 0) })
			chip(encoder, device, 4800);
		touch(o.offset(1, 1, 0), false);
		press("supervision.graph");
		ModHost.tick(20);
		SupervisionMenu menu = screen().getMenu();
		// The sorted kinds show that the four chipped devices became nodes and the console did
		// not.
		assertEquals(List.of("door", "emitter", "emitter", "terminal"), menu.view.nodes().stream().map(NetworkView.Node::kind).sorted().toList());
		// a node dragged on the map keeps its place; clicked, it takes an alias
		var emitters = GraphLayout.page(menu.view, 0).points().stream().filter(p -> p.node().kind().equals("emitter")).toList();
		drag(emitters.get(0), 30, 20, null);
		UUID moved = emitters.get(0).node().id();
		// The stored x must match the dragged x within 2 units, to allow for scaling between map
		// and chart coordinates.
		assertEquals(emitters.get(0).x() + 30, menu.view.layout().get(moved).x(), 2);
		// A zero-length drag from the node's new place works as a click that selects it, so
		// device_name then renames it.
		drag(new GraphLayout.Point(emitters.get(0).node(), emitters.get(0).x() + 30, emitters.get(0).y() + 20, 0), 0, 0, null);
		type("device_name", "Gate");
		press("supervision.rename");
		assertTrue(menu.view.nodes().stream().anyMatch(n -> n.id().equals(moved) && n.name().equals("Gate")));
		// a route with a bend, a socket and a joined route, through their payloads
		var a = GraphRoutes.key(menu.view.wires().get(0));
		var b = GraphRoutes.key(menu.view.wires().get(1));
		var socket = GraphRoutes.from(a);
		// The three payloads go directly to the server, for the menu's sector and page 0; one tick
		// later the menu's view holds them.
		PacketDistributor.sendToServer(new SupervisionPackets.EditRoute(menu.containerId, menu.sector, 0, a, List.of(new GraphRoutes.Bend(160, 90))));
		PacketDistributor.sendToServer(new SupervisionPackets.EditSocket(menu.containerId, menu.sector, 0, socket, new GraphRoutes.Socket(GraphRoutes.Side.TOP, 4)));
		PacketDistributor.sendToServer(new SupervisionPackets.JoinRoutes(menu.containerId, menu.sector, 0, b, a));
		ModHost.tick(1);
		assertEquals(List.of(new GraphRoutes.Bend(160, 90)), menu.view.routes().get(a));
		assertEquals(GraphRoutes.Side.TOP, menu.view.sockets().get(socket).side());
		assertEquals(a, menu.view.joins().get(b));
		// in route mode, a trace through the bend is picked and dragged twice, the second time held over the tick that saves the first
		press("supervision.route_mode");
		double[] bend = onMap(160, 90);
		// In route mode, pressing and releasing at the bend's map position picks that trace.
		screen().mouseClicked(bend[0], bend[1], 0);
		screen().mouseReleased(bend[0], bend[1], 0);
		// Each pass presses where the previous drag ended, ticks with the button held, then drags
		// 12 units lower. The second drag is therefore in progress during the tick that stores the
		// first.
		for (int step = 1; step <= 2; step++) {
			screen().mouseClicked(bend[0], bend[1] + 12 * (step - 1), 0);
			ModHost.tick(1);
			screen().mouseDragged(bend[0], bend[1] + 12 * step, 0, 0, 12);
			screen().mouseReleased(bend[0], bend[1] + 12 * step, 0);
		}
		ModHost.tick(1);
		// The stored bend is expected at 163, 112 after both drags; on failure the full route map
		// is printed.
		assertTrue(menu.view.routes().values().stream().anyMatch(route -> route.contains(new GraphRoutes.Bend(163, 112))), menu.view.routes().toString());
		press("supervision.route_mode");
		// the door opens: a status change and an event
		ModHost.level().setBlock(door.getBlockPos().south(), Blocks.REDSTONE_BLOCK.defaultBlockState(), 3);
		ModHost.tick(120);
		assertTrue(menu.view.nodes().stream().anyMatch(n -> n.id().equals(door.doorInstanceId) && n.status().equals("open")));
		assertTrue(menu.view.events().stream().anyMatch(e -> e.node().id().equals(door.doorInstanceId)));
		ModHost.level().removeBlock(door.getBlockPos().south(), false);
		// signals run from the lockdown terminal while it is on
		touch(lockdown.getBlockPos(), false);
		ModHost.tick(10);
		assertEquals(3, menu.view.signals().size());
		touch(lockdown.getBlockPos(), false);
		ModHost.tick(20);
		assertEquals(List.of(), menu.view.signals());
		// a node dropped on the next arrow makes a second page, which the sneaking face click turns to
		drag(emitters.get(1), 0, 0, "›");
		ModHost.player().closeContainer();
		touch(o.offset(2, 0, 0), true);
		assertEquals(1, console(o).page());
	}

	@Test
	void afterARestartAConsoleKeepsItsSectorsLayoutAndDisplayLink() {
		BlockPos o = spot(6);
		BlockPos encoder = FrequencyTest.encoder(o.offset(-2, 0, 3));
		wall("supervision_console", o, 3, 3);
		BlockPos emitter = ModHost.place("signal_emitter", o.offset(9, -1, 0), Direction.UP);
		chip(encoder, emitter, 4801);
		chip(encoder, o.offset(1, 1, 0), 4801);
		SupervisionMenu menu = open(o);
		press("supervision.graph");
		ModHost.tick(20);
		drag(GraphLayout.page(menu.view, 0).points().getFirst(), 40, 0, null);
		// The layout captured here must equal the reloaded layout exactly after the restart.
		var layout = menu.view.layout();
		ItemStack portable = pairPortable();
		BlockPos d = o.offset(4, 0, 0);
		wall("supervision_display", d, 3, 3);
		sneakUse(portable, d);
		ModHost.restart();
		// Forty ticks pass after the restart before the sectors, layout and display link are
		// checked.
		ModHost.tick(40);
		assertEquals(List.of("RADIO"), console(o).sectors());
		assertEquals(layout, console(o).view().layout());
		assertEquals("RADIO", console(d).sector());
		assertEquals(1, console(d).view().nodes().size());
	}

	@Test
	void theWorldRendererAndEveryTabOfTheScreenDrawInTheHost() {
		BlockPos o = spot(7);
		BlockPos encoder = FrequencyTest.encoder(o.offset(-2, 0, 3));
		wall("supervision_console", o, 3, 3);
		chip(encoder, ModHost.place("signal_emitter", o.offset(5, -1, 0), Direction.UP), 4802);
		chip(encoder, o.offset(1, 1, 0), 4802);
		ModHost.tick(20);
		// Reads the client level's copy of the console entity; its one node shows the view reached
		// the client before it is rendered.
		var client = (SupervisionConsoleEntity) Minecraft.getInstance().level.getBlockEntity(console(o).getBlockPos());
		assertEquals(1, client.view().nodes().size());
		DoorsTest.render(client);
		open(o);
		// Each tab is pressed and drawn once. The screen ends on graph, whose drawn text must
		// include a block key.
		for (String tab : new String[] { "doors", "terminals", "events", "sectors", "display_links", "graph" }) {
			press("supervision." + tab);
			shown();
		}
		assertTrue(shown().stream().anyMatch(text -> text.startsWith("block.industrial_f")));
		ModHost.player().closeContainer();
	}

	@Test
	void sectorNamesAreCleanedAndInvalidTakenOrStaleRenamesAreRefused() {
		BlockPos o = spot(8);
		wall("supervision_console", o, 3, 3);
		SupervisionMenu menu = open(o, " north-2 ", "Bad!", "Dock", "north-2");
		// The names are trimmed and upper-cased, Bad! is refused, and the repeated north-2 is not
		// added twice. The menu's sector ends as NORTH-2, the name given last.
		assertEquals(List.of("NORTH-2", "DOCK"), menu.sectors);
		assertEquals("NORTH-2", menu.sector);
		press("supervision.sectors");
		// dock collides with DOCK once upper-cased, so the rename is refused with
		// sector_name_in_use.
		type("new_sector_name", "dock");
		press("rename_sector");
		assertEquals(UI + "sector_name_in_use", overlay());
		// Sent straight to the server, this RENAME_SECTOR request also leaves the sectors
		// unchanged.
		PacketDistributor.sendToServer(new SupervisionPackets.Action(menu.containerId, SupervisionMenu.RENAME_SECTOR, "Pier", "DOCK", null, 0, 0, 0));
		assertEquals(List.of("NORTH-2", "DOCK"), console(o).sectors());
		ModHost.player().closeContainer();
		// an unpaired portable console neither pairs a display nor opens
		BlockPos d = o.offset(4, 0, 0);
		wall("supervision_display", d, 3, 3);
		ItemStack portable = new ItemStack(ModHost.item("portable_console"));
		// A portable console that was never paired reports display_unpaired on a display and
		// unpaired when used in the air.
		sneakUse(portable, d);
		assertEquals(UI + "display_unpaired", overlay());
		ModHost.player().gameMode.rightClickAir();
		assertEquals(UI + "unpaired", overlay());
	}
}
