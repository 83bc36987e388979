/*
 * Tests the extinguisher item on a live server. It is crafted with an empty tank, filled by a
 * command that needs permission and an extinguisher in hand, sprays while the player keeps using
 * it, and hangs on a wall as a block that keeps its tank. The tank and the spray animation live as
 * doubles in the stack's custom data: tank reads "tank", and the tests write it directly to skip
 * the command. standWithExtinguisher builds the floor and hands over the item. letGo undoes what
 * the tests change on the player, so a failing test doesn't carry state into the next.
 */
package fr.calvotia.industrialfacilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.client.ItemDecoratorHandler;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Jobs 5, 34 and 7: the extinguisher, its refill command, the creative tab (world area x 7000..7900). */
class ExtinguisherTest {
	@BeforeEach
	void resetPlayer() {
		ModHost.resetPlayer();
	}

	/**
	 * Every test here builds at this x and picks its own z (100, 110, 120, 130) so their floors
	 * and blocks don't meet.
	 */
	private static final int X = 7000;
	private static final String REFILL = "/industrialfacilitiescommand extinguisher refill";

	private static double tank(ItemStack stack) {
		// A stack with no custom data reads as an empty tag, and a missing key gives 0, so a fresh
		// extinguisher reads as an empty tank.
		return stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag().getDouble("tank");
	}

	/** The player stands on an iron floor at (X, z) looking north, holding a freshly crafted extinguisher. */
	private static ItemStack standWithExtinguisher(int z) {
		ServerPlayer player = ModHost.player();
		// The floor runs seven blocks, from z-6 up to the player's own block, under the stretch
		// the spray travels.
		for (int dz = -6; dz <= 0; dz++)
			ModHost.level().setBlock(new BlockPos(X, 64, z + dz), Blocks.IRON_BLOCK.defaultBlockState(), 3);
		// Yaw 180 faces north, toward smaller z, which is where every test puts its fire, snow or
		// wall. Pitch 0 keeps the aim level.
		player.moveTo(X + 0.5, 65, z + 0.5, 180, 0);
		player.setShiftKeyDown(false);
		// Level 0, so the refill is refused until a test raises the level.
		player.setPermissionLevel(0);
		ItemStack stack = new ItemStack(ModHost.item("extinguisher"));
		// onCraftedBy runs the item's crafting hook, so the stack starts in the state a crafted
		// one has: tank 0.
		stack.onCraftedBy(ModHost.level(), player, 1);
		player.setItemInHand(InteractionHand.MAIN_HAND, stack);
		return stack;
	}

	private static int runAsPlayer(String command) {
		ServerPlayer player = ModHost.player();
		// The source carries the player as entity, with the player's position, level and
		// permission level; its output goes to the player's messages.
		var source = new CommandSourceStack(player::sendSystemMessage, player.position(), player.serverLevel(),
				player.getPermissionLevel(), player.getName().getString(), ModHost.server(), player);
		return ModHost.server().getCommands().performPrefixedCommand(source, command);
	}

	@AfterEach
	void letGo() {
		ModHost.player().releaseUsingItem();
		ModHost.player().setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
		ModHost.player().setShiftKeyDown(false);
		ModHost.player().setPermissionLevel(0);
	}

	@Test
	void craftedEmptyRefilledThenSpraysOutFireUntilReleased() {
		ItemStack stack = standWithExtinguisher(100);
		assertEquals(0, tank(stack));
		ModHost.player().setPermissionLevel(2);
		runAsPlayer(REFILL);
		// A refill at permission level 2 fills the tank to 6400.
		assertEquals(6400, tank(stack));

		// The fire stands two blocks north of the player at y 66, on the line the spray takes.
		BlockPos fire = new BlockPos(X, 66, 98);
		ModHost.level().setBlock(fire, Blocks.FIRE.defaultBlockState(), 3);
		ModHost.player().gameMode.rightClickAir();
		assertTrue(ModHost.player().isUsingItem());
		ModHost.tick(5);
		assertTrue(ModHost.level().getBlockState(fire).isAir());
		// Five ticks of spraying put the fire out and take 64 from the tank.
		assertEquals(6400 - 64, tank(stack));

		ModHost.player().releaseUsingItem();
		// Releasing the item resets animTick to 0, and the next ten ticks leave the tank
		// unchanged.
		assertEquals(0, stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag().getDouble("animTick"));
		ModHost.tick(10);
		assertEquals(6400 - 64, tank(stack));
	}

	@Test
	void refillNeedsPermissionAndAnExtinguisherInHandAndFromTheConsoleDoesNoHarm() {
		ItemStack stack = standWithExtinguisher(110);
		// Crafted empty, it sprays nothing.
		BlockPos fire = new BlockPos(X, 66, 108);
		ModHost.level().setBlock(fire, Blocks.FIRE.defaultBlockState(), 3);
		ModHost.player().gameMode.rightClickAir();
		ModHost.tick(5);
		// With an empty tank the fire survives. After that, a refill at level 0, one from the
		// console with no player, and one at level 2 with pliers in hand all change nothing.
		assertTrue(ModHost.level().getBlockState(fire).is(Blocks.FIRE));
		runAsPlayer(REFILL);
		assertEquals(0, tank(stack));
		ModHost.server().runConsoleCommand(REFILL);
		assertEquals(0, tank(stack));
		ModHost.player().setPermissionLevel(2);
		ItemStack pliers = new ItemStack(ModHost.item("barrier_pliers"));
		ModHost.player().setItemInHand(InteractionHand.MAIN_HAND, pliers);
		runAsPlayer(REFILL);
		assertTrue(pliers.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).isEmpty());
	}

	@Test
	void sprayingStopsAtSnowOrWallsAndLeavesSnowThere() {
		ItemStack stack = standWithExtinguisher(120);
		// CustomData.update writes the tank directly, without the command.
		CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> tag.putDouble("tank", 6400));
		BlockPos snow = new BlockPos(X, 66, 118);
		ModHost.level().setBlock(snow.below(), Blocks.IRON_BLOCK.defaultBlockState(), 3);
		ModHost.level().setBlock(snow, Blocks.SNOW.defaultBlockState(), 3);
		BlockPos fireBehind = new BlockPos(X, 66, 116);
		ModHost.level().setBlock(fireBehind, Blocks.FIRE.defaultBlockState(), 3);
		ModHost.player().gameMode.rightClickAir();
		// Sixty ticks of spraying add snow layers to the block in the way and leave the fire
		// behind it burning.
		ModHost.tick(60);
		assertTrue(ModHost.level().getBlockState(snow).getValue(BlockStateProperties.LAYERS) > 1);
		assertFalse(ModHost.level().getBlockState(fireBehind).isAir(), "the spray stops at the snow");

		// A wall: the spray stops in front of it and snow settles on the floor there.
		ModHost.level().setBlock(snow, Blocks.IRON_BLOCK.defaultBlockState(), 3);
		// Iron now fills the snow block and the block above it. The floor is at y 64, so snow that
		// settles in front of the wall appears at y 65, z 119, between the player and the wall.
		ModHost.level().setBlock(snow.above(), Blocks.IRON_BLOCK.defaultBlockState(), 3);
		ModHost.tick(60);
		assertTrue(ModHost.level().getBlockState(new BlockPos(X, 65, 119)).is(Blocks.SNOW));

		// Sneaking sprays nothing.
		double left = tank(stack);
		// The item is still in use, but sneaking stops the spray, so ten more ticks leave the tank
		// as it was.
		ModHost.player().setShiftKeyDown(true);
		ModHost.tick(10);
		assertEquals(left, tank(stack));
	}

	@Test
	void wallMountedExtinguisherKeepsItsTankAndDropsIt() {
		ItemStack stack = standWithExtinguisher(130);
		// The tank is set to an arbitrary 1234 so the dropped item can be shown to keep it.
		CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> tag.putDouble("tank", 1234));
		BlockPos wall = new BlockPos(X, 65, 127);
		ModHost.level().setBlock(wall, Blocks.IRON_BLOCK.defaultBlockState(), 3);
		// Sneaking while using the stack on the wall's south face hangs the extinguisher on the
		// block south of the wall and empties the hand.
		ModHost.player().setShiftKeyDown(true);
		ModHost.use(stack, wall, Direction.SOUTH);
		BlockPos hung = wall.south();
		assertEquals(ModHost.block("extinguisher_placed"), ModHost.level().getBlockState(hung).getBlock());
		assertTrue(ModHost.player().getMainHandItem().isEmpty());

		ModHost.player().gameMode.destroyBlock(hung);
		assertTrue(ModHost.level().getBlockState(hung).isAir());
		// Exactly one item entity must lie within one block of the spot: an extinguisher still
		// holding 1234. It is discarded so it doesn't linger in the world.
		List<ItemEntity> drops = ModHost.level().getEntitiesOfClass(ItemEntity.class, new AABB(hung).inflate(1), e -> true);
		assertEquals(1, drops.size());
		assertEquals(ModHost.item("extinguisher"), drops.get(0).getItem().getItem());
		assertEquals(1234, tank(drops.get(0).getItem()));
		drops.get(0).discard();
	}

	@Test
	void creativeTabTankBarAndSprayPropertyAreRegistered() {
		var tab = BuiltInRegistries.CREATIVE_MODE_TAB.get(ResourceLocation.fromNamespaceAndPath("industrial_facilities", "industrial_facilities"));
		assertNotNull(tab);
		List<net.minecraft.world.item.Item> items = tab.getDisplayItems().stream().map(ItemStack::getItem).toList();
		for (String id : new String[] { "extinguisher", "warning_sign", "road_chevron", "road_brush", "barrier_pliers", "airlock_controller", "fabricator" })
			assertTrue(items.contains(ModHost.item(id)), id);

		ItemStack stack = new ItemStack(ModHost.item("extinguisher"));
		CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> tag.putDouble("tank", 6400));
		// With no buffer source, GuiGraphics only records its fills. For a full tank the item
		// decorator must draw a fill of this colour that is 13 pixels wide.
		GuiGraphics graphics = new GuiGraphics(Minecraft.getInstance(), null);
		ItemDecoratorHandler.render(graphics, Minecraft.getInstance().font, stack, 0, 0);
		assertTrue(graphics.fills().stream().anyMatch(f -> f.color() == 0xFF55FF55 && f.x2() - f.x1() == 13));

		var spray = ItemProperties.getProperty(stack, ResourceLocation.fromNamespaceAndPath("industrial_facilities", "extinguisher_spray_anim"));
		// The spray animation property gives 1.0 while animTick is 0 and 0.0 once animTick is 2.
		assertEquals(1.0F, spray.call(stack, null, null, 0));
		CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> tag.putDouble("animTick", 2));
		assertEquals(0.0F, spray.call(stack, null, null, 0));
	}
}
