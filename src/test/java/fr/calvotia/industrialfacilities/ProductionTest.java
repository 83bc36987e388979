/*
 * Drives production stations through the game host: each test lays an iron floor in its own slice
 * of the x 6000 area, places or builds a station with the player's own clicks, then ticks the
 * server and reads screens, slots and block capabilities. The helpers build on one another: floor
 * places the player, placeAt and build place blocks by sneak-clicking a neighbour, open, click and
 * put drive the container screen, and port and formed query capabilities from the south side.
 * After changing a multiblock, tests wait 11 ticks before reading whether it formed, and 1 or 2
 * ticks after a click or a broken block.
 */
package fr.calvotia.industrialfacilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import fr.calvotia.industrialfacilities.production.ProductionRecipe;
import mezz.jei.api.JeiHost;
import net.createmod.ponder.foundation.PonderIndex;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.capabilities.BlockCapability;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.items.IItemHandler;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Production stations, their multiblocks and ports, JEI and Ponder (area x 6000..6900). */
class ProductionTest {
	@BeforeEach
	void resetPlayer() {
		// Each test starts from the host's reset player, because the helpers leave sneaking,
		// position, inventory slots and open containers changed.
		ModHost.resetPlayer();
	}

	/**
	 * Each test adds its own dx (0, 20, 40 … 160), and floors are at most 11 wide, so the test
	 * areas never overlap.
	 */
	static final int AREA_X = 6000;
	/**
	 * Rendered text is compared as raw translation keys, so this key appearing in shown() means
	 * the station reports an unformed shell.
	 */
	static final String INCOMPLETE = "production.industrial_facilities.incomplete";

	/** An iron floor at y 64, w wide, at x AREA_X+dx; the player stands at its south edge, facing north. Returns its centre. */
	static BlockPos floor(int dx, int w) {
		// Example: dx 0, w 9 covers x 6000..6008 and z 0..8.
		for (int x = 0; x < w; x++)
			for (int z = 0; z < w; z++)
				ModHost.level().setBlock(new BlockPos(AREA_X + dx + x, 64, z), Blocks.IRON_BLOCK.defaultBlockState(), 3);
		// Yaw 180 faces north (toward lower z); for w 9 the player stands at z 8.5 on the last
		// row, and the returned centre is (6004, 64, 4).
		ModHost.player().moveTo(AREA_X + dx + w / 2 + 0.5, 65, w - 0.5, 180, 0);
		return new BlockPos(AREA_X + dx + w / 2, 64, w / 2);
	}

	/** The player, sneaking, places {@code id} at an empty {@code target} against a neighbour (the one below first). */
	static void placeAt(String id, BlockPos target) {
		// An occupied target is left as it is, which lets two builds share blocks: the second
		// shell keeps the first one's shared column.
		if (!ModHost.level().getBlockState(target).isAir()) return;
		// Sneaking makes the click place the item instead of using the neighbour, which may be a
		// hatch or a controller that reacts to clicks.
		ModHost.player().setShiftKeyDown(true);
		// Below is tried first, then the four horizontal sides; if all five are air, nothing is
		// placed and nothing signals it.
		for (Direction side : new Direction[] { Direction.DOWN, Direction.NORTH, Direction.SOUTH, Direction.EAST, Direction.WEST })
			if (!ModHost.level().getBlockState(target.relative(side)).isAir()) {
				// The clicked face is the neighbour's side that points back at target, so the new
				// block lands exactly on target.
				ModHost.place(id, target.relative(side), side.getOpposite());
				break;
			}
		ModHost.player().setShiftKeyDown(false);
	}

	/**
	 * Builds a multiblock station on {@code ground} as Shell reads it, the player facing north (the
	 * controller faces south): hatches beside the controller, an FE input at the rear centre, an empty
	 * core, casings elsewhere. Returns the controller.
	 */
	static BlockPos build(String controller, int height, BlockPos ground) {
		// c is the block above ground; the shell spans x −1..1, z 0..2 (going north) and y
		// 0..height−1 from it.
		BlockPos c = ground.above();
		for (int y = 0; y < height; y++)
			for (int z = 0; z < 3; z++)
				for (int x = -1; x <= 1; x++) {
					// Only the core column (x 0, z 1) is skipped, and only between the bottom and
					// top layers: for height 3 that is y 1, for height 7 y 1..5.
					if (x == 0 && z == 1 && y > 0 && y < height - 1) continue;
					// Bottom front row: controller at x 0, hatches at x ±1; bottom rear centre:
					// the FE input; all else is casing. The y, z, x loop order means every block
					// has a placed block below or beside it when its turn comes. west(−1) is one
					// block east.
					String id = y == 0 && z == 0 ? (x == 0 ? controller : "machine_hatch")
							: x == 0 && y == 0 && z == 2 ? "machine_energy_input" : "steel_machine_casing";
					placeAt(id, c.west(x).north(z).above(y));
				}
		return c;
	}

	static void rightClick(BlockPos pos) {
		// Sneaking is cleared so the click uses the block (opens it or toggles a hatch) instead of
		// being skipped.
		ModHost.player().setShiftKeyDown(false);
		ModHost.use(ItemStack.EMPTY, pos, Direction.SOUTH);
	}

	static AbstractContainerScreen<?> open(BlockPos pos) {
		rightClick(pos);
		// The cast holds only if the click opened a container screen; otherwise it throws or
		// returns null.
		return (AbstractContainerScreen<?>) Minecraft.getInstance().screen;
	}

	/** Clicks the screen at (x, y) of its panel, then lets the server handle it. */
	static void click(AbstractContainerScreen<?> screen, int x, int y) {
		// The +1 puts the point inside the widget rather than on its top-left edge; button 0 is
		// the left button.
		screen.mouseClicked(screen.getGuiLeft() + x + 1, screen.getGuiTop() + y + 1, 0);
		// One tick lets the server handle the click that the client menu sent.
		ModHost.tick(1);
	}

	static void clickSlot(AbstractContainerScreen<?> screen, int index) {
		var slot = screen.getMenu().getSlot(index);
		click(screen, slot.x, slot.y);
	}

	/** Moves the stack of hotbar slot {@code hotbar} into machine slot {@code to} with two clicks. */
	static void put(AbstractContainerScreen<?> screen, int hotbar, int to) {
		// 31 + hotbar matches four station slots (three materials, output 3) followed by 27
		// main-inventory slots, so hotbar slot 1 is menu slot 32. The first click picks up the
		// stack and the second drops it into slot to.
		clickSlot(screen, 31 + hotbar);
		clickSlot(screen, to);
	}

	static ItemStack output(AbstractContainerScreen<?> screen) {
		// Slot 3 is the station's output slot.
		return screen.getMenu().getSlot(3).getItem();
	}

	static List<String> shown(AbstractContainerScreen<?> screen) {
		// The graphics object has no buffer; rendering into it only collects the strings drawn in
		// this pass, which drawnText returns for exact-match checks.
		GuiGraphics g = new GuiGraphics(Minecraft.getInstance(), null);
		screen.render(g, 0, 0, 0);
		return g.drawnText();
	}

	static <T> T port(BlockCapability<T, Direction> capability, BlockPos pos) {
		// Passing null state and block entity makes the lookup read them from the level; the
		// context side is SOUTH.
		return capability.getCapability(ModHost.level(), pos, null, null, Direction.SOUTH);
	}

	/** A multiblock's FE input answers with the controller's capacity only while the shell is formed and owns it. */
	static boolean formed(BlockPos energyInput) {
		// Throws if the block has no energy capability there; a max of 0 means the input is not
		// part of a formed shell.
		return port(Capabilities.EnergyStorage.BLOCK, energyInput).getMaxEnergyStored() > 0;
	}

	static String lastOverlay() {
		var messages = ModHost.player().getOverlayMessages();
		// Reads the newest action-bar message; fails if none was sent.
		return messages.get(messages.size() - 1).getString();
	}

	@Test
	void alloySmelterProducesWithEnergyOnly() {
		// The 9-wide floor starts at x 6000.
		BlockPos centre = floor(0, 9);
		ModHost.player().getInventory().setItem(1, new ItemStack(Items.IRON_INGOT));
		ModHost.player().getInventory().setItem(2, new ItemStack(ModHost.item("carbon_mix")));
		BlockPos smelter = ModHost.place("alloy_smelter", centre, Direction.UP);
		var screen = open(smelter);
		// (32, 33) is where the first recipe button sits in the panel.
		click(screen, 32, 33); // the first recipe button
		put(screen, 1, 0);
		put(screen, 2, 1);
		// 200 ticks with materials but no FE must yield nothing, showing that energy alone gates
		// production.
		ModHost.tick(200);
		assertTrue(output(screen).isEmpty());
		// The generator beside the smelter powers it; 145 ticks then yield one steel ingot and
		// empty material slot 0.
		ModHost.place("creative_energy_generator", centre.east(), Direction.UP);
		ModHost.tick(145);
		assertEquals(ModHost.item("steel_ingot"), output(screen).getItem());
		assertEquals(1, output(screen).getCount());
		assertTrue(screen.getMenu().getSlot(0).getItem().isEmpty());
		ModHost.player().closeContainer();
	}

	@Test
	void arcFurnaceAndRoadMixerFormProduceAndUnform() {
		// Each row: controller, shell height, floor dx, materials in slot order, result, result
		// count, ticks to wait. The mixer is 3 high at dx 20, the arc furnace 7 high at dx 40.
		Object[][] cases = { { "road_mixer_controller", 3, 20, new Item[] { Items.GRAY_CONCRETE_POWDER, Items.GRAVEL, Items.BLACK_DYE }, "road_asphalt", 4, 65 },
				{ "arc_furnace_controller", 7, 40, new Item[] { ModHost.item("wolframite_chunk") }, "tungsten_ingot", 1, 205 } };
		for (Object[] station : cases) {
			BlockPos centre = floor((int) station[2], 9);
			BlockPos c = build((String) station[0], (int) station[1], centre);
			// Both hatches start as inputs, and a shell with two inputs never forms, so the east
			// one is switched to output.
			rightClick(c.east()); // one hatch to output
			// centre.north(3) is the floor block just behind the rear wall, so the generator sits
			// directly behind the FE input at c.north(2).
			ModHost.place("creative_energy_generator", centre.north(3), Direction.UP);
			Item[] materials = (Item[]) station[3];
			for (int i = 0; i < materials.length; i++)
				ModHost.player().getInventory().setItem(1 + i, new ItemStack(materials[i]));
			var screen = open(c);
			// 11 ticks let the shell form before the screen is read.
			ModHost.tick(11);
			assertFalse(shown(screen).contains(INCOMPLETE), (String) station[0]);
			click(screen, 32, 33);
			for (int i = 0; i < materials.length; i++)
				put(screen, 1 + i, i);
			ModHost.tick((int) station[6]);
			assertEquals(ModHost.item((String) station[4]), output(screen).getItem());
			assertEquals((int) station[5], output(screen).getCount());
			// c.above(height − 1) is the top front casing above the controller; breaking it
			// unforms the shell, and the open screen shows INCOMPLETE again.
			ModHost.player().gameMode.destroyBlock(c.above((int) station[1] - 1));
			ModHost.tick(2);
			assertTrue(shown(screen).contains(INCOMPLETE), (String) station[0]);
			ModHost.player().closeContainer();
		}
	}

	@Test
	void hatchesToggleAndPortsReachTheController() {
		BlockPos centre = floor(60, 9);
		BlockPos c = build("road_mixer_controller", 3, centre);
		rightClick(c.east());
		// The first click on a hatch switches it from input to output and reports so on the action
		// bar.
		assertEquals("production.industrial_facilities.hatch_output", lastOverlay());
		ModHost.tick(11);
		// c.north(2) is the FE input; once formed it takes all 1000 FE.
		assertEquals(1000, port(Capabilities.EnergyStorage.BLOCK, c.north(2)).receiveEnergy(1000, false));
		IItemHandler input = port(Capabilities.ItemHandler.BLOCK, c.west()), out = port(Capabilities.ItemHandler.BLOCK, c.east());
		// The input hatch exposes one slot per material (three for the mixer), the output hatch
		// one slot.
		assertEquals(3, input.getSlots());
		assertEquals(1, out.getSlots());
		Item[] materials = { Items.GRAY_CONCRETE_POWDER, Items.GRAVEL, Items.BLACK_DYE };
		for (int i = 0; i < 3; i++)
			assertTrue(input.insertItem(i, new ItemStack(materials[i]), false).isEmpty());
		var screen = open(c);
		ModHost.tick(1);
		// After one tick the screen shows the stored FE and the mixer's draw per tick, in this
		// exact format.
		assertTrue(shown(screen).contains("1,000 FE  ·  5,000 FE/t"));
		for (int i = 0; i < 3; i++)
			assertEquals(materials[i], screen.getMenu().getSlot(i).getItem().getItem());
		ModHost.player().closeContainer();
		ModHost.place("creative_energy_generator", centre.north(3), Direction.UP);
		ModHost.tick(65);
		// After 65 powered ticks, the output hatch yields the recipe's four asphalt.
		ItemStack taken = out.extractItem(0, 64, false);
		assertEquals(ModHost.item("road_asphalt"), taken.getItem());
		assertEquals(4, taken.getCount());
		rightClick(c.east());
		assertEquals("production.industrial_facilities.hatch_input", lastOverlay());
		// The same handler object, queried again after the toggle, now reports three slots; the
		// hatch answers by its current mode, not by the mode it had when the handler was taken.
		assertEquals(3, out.getSlots());
	}

	@Test
	void breakingAStationDropsItsSlots() {
		BlockPos centre = floor(80, 5);
		ModHost.player().getInventory().setItem(1, new ItemStack(Items.IRON_INGOT, 5));
		BlockPos smelter = ModHost.place("alloy_smelter", centre, Direction.UP);
		// Five ingots go into material slot 0 before the block is broken.
		put(open(smelter), 1, 0);
		ModHost.player().closeContainer();
		ModHost.player().gameMode.destroyBlock(smelter);
		// Null means no entity is excluded; the box reaches one block past the smelter on every
		// side.
		var drops = ModHost.level().getEntities((net.minecraft.world.entity.Entity) null, new AABB(smelter).inflate(1), e -> e instanceof ItemEntity);
		// Exactly one item entity is expected: the five ingots as a single stack.
		assertEquals(1, drops.size());
		assertEquals(Items.IRON_INGOT, ((ItemEntity) drops.get(0)).getItem().getItem());
		assertEquals(5, ((ItemEntity) drops.get(0)).getItem().getCount());
	}

	@Test
	void jeiListsTheFabricatorAndStationCategories() {
		ModHost.server();
		var categories = List.copyOf(JeiHost.categories());
		// The categories, in this order, are the fabricator and the five stations.
		assertEquals(List.of("fabricator", "alloy_smelter", "arc_furnace_controller", "road_mixer_controller", "sign_designer", "road_decorator"),
				categories.stream().map(c -> c.getRecipeType().getUid().getPath()).toList());
		for (var category : categories) {
			String id = category.getRecipeType().getUid().getPath();
			List<?> recipes = JeiHost.recipes(category.getRecipeType());
			assertFalse(recipes.isEmpty(), id);
			for (Object recipe : recipes)
				assertFalse(((RecipeHolder<?>) recipe).value().getResultItem(null).isEmpty(), id);
			// The only catalyst of each category is the item named like the category's id path.
			assertEquals(List.of(ModHost.item(id)), JeiHost.catalysts(category.getRecipeType()).stream().map(ItemStack::getItem).toList());
			assertEquals("block.industrial_facilities." + id, category.getTitle().getString());
		}
		// Index 2 is the arc furnace by the order asserted above; its first recipe has this id.
		assertEquals("industrial_facilities:production_tungsten_ingot", ((RecipeHolder<?>) JeiHost.recipes(categories.get(2).getRecipeType()).get(0)).id().toString());
	}

	@Test
	void ponderStoryboardsRegisterForTheirItems() {
		ModHost.server();
		var scenes = PonderIndex.scenes().stream().filter(s -> s.modId().equals("industrial_facilities")).toList();
		// Only the arc furnace and road mixer have scenes from this mod.
		assertEquals(List.of("arc_furnace", "road_mixer"), scenes.stream().map(PonderIndex.Scene::id).toList());
		for (var scene : scenes) {
			// Each scene lists its controller, then casing, hatch and FE input.
			assertEquals(List.of(scene.id() + "_controller", "steel_machine_casing", "machine_hatch", "machine_energy_input"),
					scene.components().stream().map(id -> id.getPath()).toList());
			assertEquals("finished", scene.steps().get(scene.steps().size() - 1));
		}
		// Scene 0 is the arc furnace; its steps mention the single ingot that the arc furnace case
		// above produces.
		assertTrue(String.join("\n", scenes.get(0).steps()).contains("one tungsten ingot"));
	}

	/** One input and one output hatch, an empty core, FE inputs on the rear centre column (the whole rear wall for the arc furnace). */
	@Test
	void shellFormsOnlyAsShellChecks() {
		BlockPos centre = floor(100, 9);
		BlockPos c = build("road_mixer_controller", 3, centre), energy = c.north(2);
		ModHost.tick(11);
		// Straight from build, both hatches are inputs, so the shell does not form.
		assertFalse(formed(energy)); // two input hatches
		rightClick(c.east());
		ModHost.tick(11);
		assertTrue(formed(energy));
		// The core's lower neighbour is a bottom-layer casing, so placeAt can put a casing in the
		// core, which unforms the shell.
		placeAt("steel_machine_casing", c.north().above()); // fills the core
		ModHost.tick(2);
		assertFalse(formed(energy));
		ModHost.player().gameMode.destroyBlock(c.north().above());
		// The core is emptied again, and the rear-left corner casing is swapped for an FE input;
		// that alone keeps the mixer unformed.
		ModHost.player().gameMode.destroyBlock(energy.west());
		placeAt("machine_energy_input", energy.west());
		ModHost.tick(11);
		assertFalse(formed(energy)); // the mixer takes no FE input at a rear corner

		BlockPos arc = build("arc_furnace_controller", 7, floor(120, 9));
		rightClick(arc.east());
		// For the arc furnace an FE input anywhere on the rear wall is accepted: here one block
		// east, three up.
		ModHost.player().gameMode.destroyBlock(arc.north(2).east().above(3));
		placeAt("machine_energy_input", arc.north(2).east().above(3));
		ModHost.tick(11);
		assertTrue(formed(arc.north(2)));
		// FE fed into that side input shows up in the centre input's stored energy, so all inputs
		// fill one shared store.
		assertEquals(1000, port(Capabilities.EnergyStorage.BLOCK, arc.north(2).east().above(3)).receiveEnergy(1000, false));
		assertEquals(1000, port(Capabilities.EnergyStorage.BLOCK, arc.north(2)).getEnergyStored());
	}

	/** Two mixers side by side share a hatch: the first to form keeps it until it unforms. */
	@Test
	void aSharedHatchServesOneControllerAtATime() {
		// An 11-wide floor; the shells at centre.west() and centre.east() both span the centre
		// column, so the second build keeps the first's blocks there.
		BlockPos centre = floor(140, 11);
		BlockPos a = build("road_mixer_controller", 3, centre.west()), b = build("road_mixer_controller", 3, centre.east());
		// centre.above() is the hatch both shells use: east of a's controller and west of b's.
		rightClick(centre.above()); // the shared hatch, output for both
		ModHost.tick(11);
		boolean aFirst = formed(a.north(2));
		// Exactly one of the two forms; which one is not fixed, so the test finds out.
		assertNotEquals(aFirst, formed(b.north(2)));
		BlockPos first = aFirst ? a : b, second = aFirst ? b : a;
		// first.above(2) is the top front casing above the first controller; breaking it frees the
		// hatch for the other shell.
		ModHost.player().gameMode.destroyBlock(first.above(2));
		ModHost.tick(11);
		assertFalse(formed(first.north(2)));
		assertTrue(formed(second.north(2)));
	}

	/** Ports of an unformed shell answer nothing; inputs take only recipe materials and never give back; energy stops at capacity. */
	@Test
	void portsKeepToTheirRules() {
		BlockPos centre = floor(160, 9);
		BlockPos c = build("road_mixer_controller", 3, centre);
		IItemHandler input = port(Capabilities.ItemHandler.BLOCK, c.west()), out = port(Capabilities.ItemHandler.BLOCK, c.east());
		IEnergyStorage energy = port(Capabilities.EnergyStorage.BLOCK, c.north(2));
		ItemStack powder = new ItemStack(Items.GRAY_CONCRETE_POWDER);
		// Unformed: the stack comes back whole and no FE is taken.
		assertEquals(powder, input.insertItem(0, powder, false));
		assertEquals(0, energy.receiveEnergy(1000, false));
		rightClick(c.east());
		ModHost.tick(11);
		// Powder is only accepted in slot 0, the first material's slot, so slot 1 returns it.
		assertEquals(1, input.insertItem(1, powder.copy(), false).getCount()); // powder is the first material
		assertTrue(input.insertItem(0, powder.copy(), false).isEmpty());
		// Input hatches never give items back.
		assertTrue(input.extractItem(0, 1, false).isEmpty());
		// The output hatch refuses inserted items.
		assertEquals(1, out.insertItem(0, powder.copy(), false).getCount());
		// Of 150,000 FE offered, 100,000 is taken, the store's capacity; one more FE is then
		// refused.
		assertEquals(100_000, energy.receiveEnergy(150_000, false));
		assertEquals(0, energy.receiveEnergy(1, false));
	}

	/** A production recipe has at most three materials, each within one stack, and a station as category. */
	@Test
	void productionRecipesOutsideTheRulesFailToDecode() {
		ModHost.server();
		String result = "\"result\": {\"id\": \"industrial_facilities:steel_ingot\"}";
		String good = "{\"category\": \"alloy_smelter\", \"materials\": [{\"item\": \"minecraft:iron_ingot\", \"count\": 64}], " + result + "}";
		// The three bad cases: a count of 65, an unknown category, and four materials.
		String[] bad = { good.replace("64", "65"), good.replace("alloy_smelter", "machines"),
				good.replace("{\"item\": \"minecraft:iron_ingot\", \"count\": 64}", "{\"item\": \"minecraft:gravel\"}, {\"item\": \"minecraft:gravel\"}, {\"item\": \"minecraft:gravel\"}, {\"item\": \"minecraft:gravel\"}") };
		// SERIALIZER.codec() is a map codec; its codec() gives a plain Codec that parses the JSON
		// tree.
		assertTrue(ProductionRecipe.SERIALIZER.codec().codec().parse(JsonOps.INSTANCE, JsonParser.parseString(good)).isSuccess());
		for (String json : bad)
			assertTrue(ProductionRecipe.SERIALIZER.codec().codec().parse(JsonOps.INSTANCE, JsonParser.parseString(json)).isError(), json);
	}
}
