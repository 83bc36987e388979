/*
 * Integration tests for multiblock doors, classic and lift doors, blast doors and barriers, run
 * through the shared ModHost server and client. Each test gets its own iron floor slot 40 blocks
 * apart from x 1000 and builds blocks by having the player place them. It then ticks the server
 * and inspects block states, block entities, player health, client sounds and rendering.
 * Multiblock doors are built with ring, which places frames around one gap and then the
 * controller, and assembled with click, which returns the player's last overlay message. One test
 * edits the door motion config file and restores it in a finally block; another restarts the host
 * and checks that assembled doors persist.
 */
package fr.calvotia.industrialfacilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import com.mojang.blaze3d.vertex.PoseStack;

import fr.calvotia.industrialfacilities.access.ui.AccessMessages;
import fr.calvotia.industrialfacilities.alarm.AlarmBlockEntity;
import fr.calvotia.industrialfacilities.alarm.AlarmSettings;
import fr.calvotia.industrialfacilities.barrier.IndustrialBarrierBlock;
import fr.calvotia.industrialfacilities.door.DoorMotionConfig;
import fr.calvotia.industrialfacilities.door.IndustrialDoorBlock;
import fr.calvotia.industrialfacilities.door.IndustrialDoorEntity;
import fr.calvotia.industrialfacilities.door.IndustrialDoorPlane;
import fr.calvotia.industrialfacilities.door.IndustrialLiftDoorEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.WallBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.properties.WallSide;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Jobs 8-12: multiblock doors, classic metal and lift doors, blast doors, barriers (area x 1000). */
class DoorsTest {
	/**
	 * Runs before every test because the tests share one host player that they move, make sneak
	 * and use to open menus.
	 */
	@BeforeEach
	void resetPlayer() {
		ModHost.resetPlayer();
	}

	/**
	 * Slots start 40 apart and each floor spans -2..29, so a slot ends 8 blocks before the next
	 * begins.
	 */
	private static final int AREA_X = 1000;

	/** A fresh spot of the area for test number {@code n}: an iron floor at y 64, work from y 65. */
	static BlockPos spot(int n) {
		// For example, test 9 gets the corner (1360, 65, 10).
		BlockPos corner = new BlockPos(AREA_X + 40 * n, 65, 10);
		ServerLevel level = ModHost.level();
		for (int x = -2; x < 30; x++)
			for (int z = -2; z < 30; z++)
				level.setBlock(corner.offset(x, -1, z), Blocks.IRON_BLOCK.defaultBlockState(), 3);
		ServerPlayer player = ModHost.player();
		player.setShiftKeyDown(false);
		// 34 blocks south of the corner keeps the player out of the rings built near it; yaw 180
		// faces north.
		player.moveTo(corner.getX() + 0.5, 65, corner.getZ() + 34, 180F, 0F); // looks north
		return corner;
	}

	/** The player places {@code id} at {@code pos}, clicking a neighbour that is no controller. */
	static void put(String id, BlockPos pos) {
		// Tries the neighbours in this fixed order: DOWN, WEST, EAST, NORTH, SOUTH, UP. The first
		// non-air one that isn't a controller is clicked. On floor level that is always the floor
		// below, so DOWN wins.
		for (Direction side : new Direction[] { Direction.DOWN, Direction.WEST, Direction.EAST, Direction.NORTH, Direction.SOUTH, Direction.UP }) {
			BlockPos against = pos.relative(side);
			var state = ModHost.level().getBlockState(against);
			if (!state.isAir() && !(state.getBlock() instanceof IndustrialDoorBlock door && door.controller)) {
				// The opposite side is the face of the clicked block that points back at pos, so
				// the new block lands exactly at pos.
				ModHost.place(id, against, side.getOpposite());
				return;
			}
		}
		throw new AssertionError("nothing to place against at " + pos);
	}

	/** Builds a w x h ring of {@code style} frames in {@code plane} and its controller at column 1, row 0. */
	static BlockPos ring(String style, IndustrialDoorPlane plane, BlockPos origin, int w, int h) {
		// An empty style gives the plain ids, such as industrial_door_frame; "dark" gives
		// industrial_door_dark_frame and industrial_door_dark_controller.
		String prefix = style.isEmpty() ? "industrial_door_" : "industrial_door_" + style + "_";
		// Places every border cell except column 1, row 0. A 5 x 5 ring thus gets 15 of its 16
		// border cells as frames before the controller fills the gap.
		for (int row = 0; row < h; row++)
			for (int column = 0; column < w; column++)
				if ((column == 0 || column == w - 1 || row == 0 || row == h - 1) && !(column == 1 && row == 0))
					put(prefix + "frame", plane.at(origin, column, row));
		BlockPos controller = plane.at(origin, 1, 0);
		put(prefix + "controller", controller);
		return controller;
	}

	/**
	 * The cast fails if the block at pos has no IndustrialDoorEntity.
	 */
	static IndustrialDoorEntity door(BlockPos pos) {
		return (IndustrialDoorEntity) ModHost.level().getBlockEntity(pos);
	}

	/**
	 * Uses the block with an empty hand and returns the newest overlay message. The tests compare
	 * this text with translation keys, and it throws if no message was ever shown.
	 */
	static String click(BlockPos pos) {
		ModHost.use(ItemStack.EMPTY, pos, Direction.SOUTH);
		var messages = ModHost.player().getOverlayMessages();
		return messages.get(messages.size() - 1).getString();
	}

	@Test
	void aDoorOfEachStyleAssemblesWhenItsControllerIsClicked() {
		BlockPos o = spot(0);
		String[] styles = { "", "dark", "glass", "rusty", "restricted", "safe", "radiation", "fire", "blast", "mesh" };
		for (int i = 0; i < styles.length; i++) {
			// Ten SOUTH-plane rings stacked 2 blocks apart along z, from z + 0 to z + 18, one per
			// style.
			BlockPos controller = ring(styles[i], IndustrialDoorPlane.SOUTH, o.offset(0, 0, i * 2), 5, 5);
			assertTrue(click(controller).startsWith("door.industrial_facilities.assembled"), styles[i]);
			assertEquals(5, door(controller).size);
			// After assembly, the cell above the controller (column 1, row 1) is filled with an
			// industrial_door_part, and the corner frame turns ACTIVE.
			assertTrue(ModHost.level().getBlockState(controller.above()).is(ModHost.block("industrial_door_part")));
			assertTrue(ModHost.level().getBlockState(o.offset(0, 0, i * 2)).getValue(IndustrialDoorBlock.ACTIVE));
		}
		// iris on the floor; a jaw 5 (x) by 12 (z) on the floor only fits the rotated plane
		BlockPos iris = ring("iris", IndustrialDoorPlane.UP, o.offset(8, 0, 22), 5, 5);
		assertTrue(click(iris).startsWith("door.industrial_facilities.assembled"));
		assertEquals(IndustrialDoorPlane.UP, door(iris).plane());
		BlockPos jaw = ring("jaw", IndustrialDoorPlane.UP_ROTATED, o.offset(20, 0, 14), 12, 5);
		assertTrue(click(jaw).startsWith("door.industrial_facilities.assembled"));
		assertEquals(IndustrialDoorPlane.UP_ROTATED, door(jaw).plane());
		assertEquals(12, door(jaw).size);
		// a ring with a gap is refused
		BlockPos open = ring("", IndustrialDoorPlane.SOUTH, o.offset(8, 0, 0), 5, 5);
		// Relative to the controller at column 1, offset (3, 4) is column 4, row 4: the top right
		// corner frame.
		ModHost.player().gameMode.destroyBlock(open.offset(3, 4, 0));
		assertEquals("door.industrial_facilities.invalid", click(open));
		assertEquals(0, door(open).size);
	}

	/**
	 * Advances the server, then reads the controller entity's progress, where 0 is closed and 1 is
	 * open.
	 */
	static float progress(BlockPos controller, int ticks) {
		ModHost.tick(ticks);
		return door(controller).progress;
	}

	@Test
	void theDoorMovesOnRedstoneOverTheConfiguredTicksAndPausesOrCrushes() throws Exception {
		Path file = FMLPaths.CONFIGDIR.get().resolve(DoorMotionConfig.FILE);
		String toml = Files.readString(file);
		// The lazy [^\[]* stays inside the [multiblock.rusty] section, so only its open_ticks 40
		// becomes 10. In "$110", $1 is the captured prefix and 10 is literal text.
		Files.writeString(file, toml.replaceFirst("(\\[multiblock\\.rusty\\][^\\[]*?open_ticks = )40", "$110"));
		DoorMotionConfig.SPEC.load(file); // what the config watcher does when the file changes
		// The finally block writes the original text back and reloads it, so later tests see 40
		// ticks again.
		try {
			BlockPos o = spot(1);
			BlockPos controller = ring("rusty", IndustrialDoorPlane.SOUTH, o, 5, 5);
			click(controller);
			// Column 2, row 1: a cell inside the 5 x 5 ring that the door panel occupies when
			// closed.
			BlockPos cell = o.offset(2, 1, 0);
			ServerLevel level = ModHost.level();
			assertFalse(level.getBlockState(cell).getCollisionShape(level, cell).isEmpty());
			level.setBlock(controller.south(), Blocks.REDSTONE_BLOCK.defaultBlockState(), 3);
			// With 10 ticks per full travel, 5 ticks give about 0.5; the 0.11 tolerance allows one
			// tick either way. Six more ticks (11 in all) reach 1.
			assertEquals(0.5F, progress(controller, 5), 0.11F);
			assertEquals(1F, progress(controller, 6));
			assertTrue(level.getBlockState(controller).getValue(IndustrialDoorBlock.OPEN));
			assertTrue(level.getBlockState(cell).getCollisionShape(level, cell).isEmpty());
			// a player in the doorway holds the closing door (40 ticks)
			ServerPlayer player = ModHost.player();
			// The player stands in the doorway cell just before the power is cut. Ten ticks later
			// the door is still fully open and flagged paused.
			player.moveTo(cell.getX() + 0.5, cell.getY(), cell.getZ() + 0.5, 180F, 0F);
			level.removeBlock(controller.south(), false);
			assertEquals(1F, progress(controller, 10));
			assertTrue(door(controller).paused);
			// forced closing, set from the door settings menu, crushes instead
			player.setShiftKeyDown(true);
			ModHost.use(ItemStack.EMPTY, controller, Direction.SOUTH);
			player.setShiftKeyDown(false);
			// Sends a menu action with the open menu's id, code 14 and value 1; forcedClosing is
			// checked afterwards.
			PacketDistributor.sendToServer(new AccessMessages.Action(player.containerMenu.containerId, 14, "", 1));
			ModHost.tick(2);
			assertTrue(door(controller).forcedClosing);
			// Below the full 20 health and caused by the mod's door_crush damage type, so forced
			// closing hurt the player.
			assertTrue(player.getHealth() < 20F);
			assertTrue(player.getLastDamageSource().is(ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.fromNamespaceAndPath("industrial_facilities", "door_crush"))));
			// Forty-five more ticks bring the door fully shut despite the player. The menu is then
			// closed and health restored for later tests.
			assertEquals(0F, progress(controller, 45));
			player.closeContainer();
			player.setHealth(20F);
		} finally {
			Files.writeString(file, toml);
			DoorMotionConfig.SPEC.load(file);
		}
	}

	@Test
	void breakingAFrameDismantlesTheDoorAndAnAssembledDoorSurvivesARestart() {
		BlockPos o = spot(2);
		BlockPos kept = ring("dark", IndustrialDoorPlane.SOUTH, o, 5, 5);
		BlockPos broken = ring("dark", IndustrialDoorPlane.SOUTH, o.offset(8, 0, 0), 5, 5);
		click(kept);
		click(broken);
		// Column 0, row 2 of the second ring: a side frame. Breaking it resets size to 0, clears
		// the interior and drops ACTIVE.
		ModHost.player().gameMode.destroyBlock(broken.offset(-1, 2, 0));
		assertEquals(0, door(broken).size);
		assertTrue(ModHost.level().getBlockState(broken.above()).isAir());
		assertFalse(ModHost.level().getBlockState(broken).getValue(IndustrialDoorBlock.ACTIVE));
		ModHost.restart();
		// Twenty-five ticks after the restart. The kept door's size, its interior cell (column 2,
		// row 2) pointing back to the controller as owner, and ACTIVE must all be restored.
		ModHost.tick(25);
		assertEquals(5, door(kept).size);
		assertEquals(kept, door(kept.offset(1, 2, 0)).owner);
		assertTrue(ModHost.level().getBlockState(kept.above()).is(ModHost.block("industrial_door_part")));
		assertTrue(ModHost.level().getBlockState(kept).getValue(IndustrialDoorBlock.ACTIVE));
	}

	/**
	 * Throws if the block at pos lacks DoorBlock.OPEN, so only call it on door blocks.
	 */
	static boolean open(BlockPos pos) {
		return ModHost.level().getBlockState(pos).getValue(DoorBlock.OPEN);
	}

	@Test
	void classicDoorsPairAndOpenOnRedstoneButTheFireDoorStaysShutUnderAFireAlarm() {
		BlockPos o = spot(3);
		ServerLevel level = ModHost.level();
		BlockPos left = ModHost.place("industrial_metal_door", o.below(), Direction.UP);
		// Placed one block east of the first, in a different style. Powering only the left door
		// opens the right one, upper half included, so they pair.
		BlockPos right = ModHost.place("industrial_metal_door_dark", o.offset(1, -1, 0), Direction.UP);
		level.setBlock(left.west(), Blocks.REDSTONE_BLOCK.defaultBlockState(), 3);
		ModHost.tick(2);
		assertTrue(open(left) && open(right) && open(right.above()));
		level.removeBlock(left.west(), false);
		ModHost.tick(2);
		assertFalse(open(left) || open(right));
		// a powered fire alarm within its range keeps the fire door shut
		BlockPos fire = ModHost.place("industrial_metal_door_fire", o.offset(6, -1, 0), Direction.UP);
		// The alarm sits 4 blocks south of the fire door, inside the range of 8 set below.
		BlockPos alarm = ModHost.place("alarm", o.offset(6, -1, 4), Direction.UP);
		ModHost.player().moveTo(alarm.getX() + 0.5, 65, alarm.getZ() + 3.5, 180F, 0F);
		// Using the alarm opens its menu on the server. The AlarmSettings packet needs that menu's
		// containerId and carries the current sound, range 8 and fire mode on.
		ModHost.use(ItemStack.EMPTY, alarm, Direction.UP);
		String sound = ((AlarmBlockEntity) level.getBlockEntity(alarm)).soundId();
		PacketDistributor.sendToServer(new AlarmSettings(ModHost.player().containerMenu.containerId, sound, 8, true));
		level.setBlock(alarm.east(), Blocks.REDSTONE_BLOCK.defaultBlockState(), 3);
		level.setBlock(fire.west(), Blocks.REDSTONE_BLOCK.defaultBlockState(), 3);
		ModHost.tick(5);
		// Both are powered, yet the fire door stays shut under the fire alarm.
		assertFalse(open(fire));
		// Once the alarm is unpowered, the door's redstone block is removed and placed again. Flag
		// 3 gives the door a fresh neighbour update, and it now opens.
		level.removeBlock(alarm.east(), false);
		level.removeBlock(fire.west(), false);
		level.setBlock(fire.west(), Blocks.REDSTONE_BLOCK.defaultBlockState(), 3);
		ModHost.tick(5);
		assertTrue(open(fire));
	}

	@Test
	void aLiftDoorSlidesOverItsTicksAndPausesOnAPlayer() {
		BlockPos o = spot(4);
		ServerLevel level = ModHost.level();
		// The radiation-style metal door is a lift door, as the cast to IndustrialLiftDoorEntity
		// requires.
		BlockPos lift = ModHost.place("industrial_metal_door_radiation", o.below(), Direction.UP);
		IndustrialLiftDoorEntity entity = (IndustrialLiftDoorEntity) level.getBlockEntity(lift);
		level.setBlock(lift.west(), Blocks.REDSTONE_BLOCK.defaultBlockState(), 3);
		ModHost.tick(20);
		// Twenty ticks give about 0.5; after 45 ticks in total the panel is fully up and the cell
		// has no collision.
		assertEquals(0.5F, entity.progress, 0.05F);
		ModHost.tick(25);
		assertEquals(1F, entity.progress);
		assertTrue(level.getBlockState(lift).getCollisionShape(level, lift).isEmpty());
		// the panel comes down on the player standing under it and stops there
		ModHost.player().moveTo(lift.getX() + 0.5, lift.getY(), lift.getZ() + 0.75, 180F, 0F);
		level.removeBlock(lift.west(), false);
		ModHost.tick(20);
		assertEquals(0.9F, entity.progress, 0.05F);
		// Moving the player back to the slot's standing spot lets the panel finish closing within
		// 45 ticks, and the cell collides again.
		ModHost.player().moveTo(o.getX() + 0.5, 65, o.getZ() + 34, 180F, 0F);
		ModHost.tick(45);
		assertEquals(0F, entity.progress);
		assertFalse(level.getBlockState(lift).getCollisionShape(level, lift).isEmpty());
	}

	@Test
	void blastAndRadiationDoorsResistAnExplosionAndShieldWhatIsBehind() {
		BlockPos o = spot(5);
		ServerLevel level = ModHost.level();
		BlockPos blast = ring("blast", IndustrialDoorPlane.SOUTH, o, 5, 5);
		click(blast);
		BlockPos lift = ModHost.place("industrial_metal_door_radiation", o.offset(10, -1, 0), Direction.UP);
		ServerPlayer player = ModHost.player();
		for (BlockPos door : new BlockPos[] { o.offset(2, 1, 0), lift }) {
			// For each door, the player stands 1.5 blocks north facing south. A power 3 TNT-style
			// blast then goes off 2.5 blocks south of the door cell.
			player.moveTo(door.getX() + 0.5, door.getY(), door.getZ() - 1.5, 0F, 0F);
			level.explode(null, door.getX() + 0.5, door.getY() + 0.5, door.getZ() + 2.5, 3F, Level.ExplosionInteraction.TNT);
			// Full health after the blast means the door shielded the player; the label names the
			// door position if it fails.
			assertEquals(20F, player.getHealth(), door.toString());
		}
		// After both blasts the multiblock keeps size 5 and its interior part, and the lift door
		// is still in place.
		assertEquals(5, door(blast).size);
		assertTrue(level.getBlockState(o.offset(2, 1, 0)).is(ModHost.block("industrial_door_part")));
		assertTrue(level.getBlockState(lift).is(ModHost.block("industrial_metal_door_radiation")));
	}

	@Test
	void barriersJoinWallsAndEachOtherDiagonallyAndStack() {
		BlockPos o = spot(6);
		ServerLevel level = ModHost.level();
		BlockPos a = ModHost.place("industrial_barrier_yellow", o.below(), Direction.UP);
		BlockPos b = ModHost.place("industrial_barrier_white", o.offset(1, -1, 0), Direction.UP);
		// Barrier a sits at o, b is east of a, and c is diagonal to a at one west, one south. A
		// fourth barrier is placed on top of a.
		BlockPos c = ModHost.place("industrial_barrier_dark_gray", o.offset(-1, -1, 1), Direction.UP);
		ModHost.place("industrial_barrier_yellow", a, Direction.UP);
		var state = level.getBlockState(a);
		assertEquals(WallSide.LOW, state.getValue(WallBlock.EAST_WALL));
		// Only the diagonal toward c is linked. Only the upper barrier of the stack is STACKED,
		// the lower one isn't.
		assertTrue(state.getValue(IndustrialBarrierBlock.SOUTH_WEST) && !state.getValue(IndustrialBarrierBlock.NORTH_WEST));
		assertTrue(level.getBlockState(c).getValue(IndustrialBarrierBlock.NORTH_EAST));
		assertEquals(WallSide.LOW, level.getBlockState(b).getValue(WallBlock.WEST_WALL));
		assertTrue(level.getBlockState(a.above()).getValue(IndustrialBarrierBlock.STACKED));
		assertFalse(state.getValue(IndustrialBarrierBlock.STACKED));
		// a barrier beside the corner cell cuts the diagonal link
		ModHost.place("industrial_barrier_yellow_hazard", o.offset(0, -1, 1), Direction.UP);
		assertFalse(level.getBlockState(c).getValue(IndustrialBarrierBlock.NORTH_EAST));
	}

	@SuppressWarnings("unchecked")
	static void render(BlockEntity entity) {
		// The unchecked cast lets any block entity be rendered. It uses partial tick 0.5, a new
		// PoseStack and the client's buffer source, with 0xF000F0 and 0 passed as packed light and
		// overlay.
		var renderer = Minecraft.getInstance().getBlockEntityRenderDispatcher().getRenderer(entity);
		((BlockEntityRenderer<BlockEntity>) renderer).render(entity, 0.5F,
				new PoseStack(), Minecraft.getInstance().renderBuffers().bufferSource(), 0xF000F0, 0);
	}

	static long doorSounds(Minecraft mc) {
		// Counts the client sounds now playing whose path is the mesh multiblock's open sound.
		return mc.getSoundManager().playing().stream().filter(sound -> sound.getLocation().getPath().equals("industrial_door_multiblock_mesh_open")).count();
	}

	@Test
	void theClientDrawsAndSoundsMovingDoorsAndTintsBarriers() {
		BlockPos o = spot(7);
		ServerLevel level = ModHost.level();
		BlockPos controller = ring("mesh", IndustrialDoorPlane.SOUTH, o, 5, 5);
		click(controller);
		BlockPos lift = ModHost.place("industrial_metal_door_blast", o.offset(8, -1, 0), Direction.UP);
		BlockPos iris = ring("iris", IndustrialDoorPlane.UP, o.offset(0, 0, 12), 5, 5);
		BlockPos jaw = ring("jaw", IndustrialDoorPlane.SOUTH, o.offset(12, 0, 0), 7, 5);
		click(iris);
		click(jaw);
		Minecraft mc = Minecraft.getInstance();
		// Only the client player's copy is moved, to the mesh door's front two blocks south of the
		// corner.
		mc.player.setPos(o.getX() + 2.5, 65, o.getZ() + 5);
		for (BlockPos beside : new BlockPos[] { controller.south(), lift.west(), iris.above(), jaw.south() })
			level.setBlock(beside, Blocks.REDSTONE_BLOCK.defaultBlockState(), 3);
		// Ten ticks in, the mesh door is mid-travel, and exactly one of its open sounds plays.
		ModHost.tick(10);
		var door = (IndustrialDoorEntity) mc.level.getBlockEntity(controller);
		assertTrue(door.progress > 0F && door.progress < 1F);
		assertEquals(1, doorSounds(mc));
		// Rendering has no asserts: the check is that drawing each moving door throws nothing.
		// This covers the lift, iris and jaw controllers and the jaw's neighbour at column 0.
		render(door);
		for (BlockPos drawn : new BlockPos[] { lift, iris, jaw, jaw.west() })
			render(mc.level.getBlockEntity(drawn));
		// Forty more ticks finish the mesh door's travel, and its sound has ended.
		ModHost.tick(40);
		assertEquals(0, doorSounds(mc));
		// Reads the block colour of the white barrier's default state at o for tint index 1.
		assertEquals(0xFFD4DBCC, mc.getBlockColors().getColor(ModHost.block("industrial_barrier_white").defaultBlockState(), mc.level, o, 1));
	}

	@Test
	void assemblyRefusesRingsOutsideTheFrameRules() {
		BlockPos o = spot(8);
		ServerLevel level = ModHost.level();
		// too small; not square for a plain style (a jaw takes it); a foreign style; a block inside
		BlockPos small = ring("", IndustrialDoorPlane.SOUTH, o, 4, 4);
		BlockPos tall = ring("", IndustrialDoorPlane.SOUTH, o.offset(6, 0, 0), 5, 7);
		BlockPos jaw = ring("jaw", IndustrialDoorPlane.SOUTH, o.offset(12, 0, 0), 5, 7);
		BlockPos mixed = ring("", IndustrialDoorPlane.SOUTH, o.offset(18, 0, 0), 5, 5);
		// Column 0, row 2 of the mixed ring is replaced with a dark frame, mixing two styles.
		ModHost.player().gameMode.destroyBlock(mixed.offset(-1, 2, 0));
		put("industrial_door_dark_frame", mixed.offset(-1, 2, 0));
		BlockPos filled = ring("", IndustrialDoorPlane.SOUTH, o.offset(0, 0, 4), 5, 5);
		// An iron block in the interior at column 2, row 2 blocks the filled ring.
		level.setBlock(filled.offset(1, 2, 0), Blocks.IRON_BLOCK.defaultBlockState(), 3);
		for (BlockPos refused : new BlockPos[] { small, tall, mixed, filled }) {
			assertEquals("door.industrial_facilities.invalid", click(refused));
			assertEquals(0, door(refused).size);
		}
		assertTrue(click(jaw).startsWith("door.industrial_facilities.assembled"));
		// height() is 7 for this 5 wide, 7 high jaw.
		assertEquals(7, door(jaw).height());
		// a second click reports the door as assembled; a frame of that door can't serve another ring
		assertTrue(click(jaw).startsWith("door.industrial_facilities.busy"));
		// This ring spans x + 16..20, and its column 0 at x + 16 is the assembled jaw's right
		// frame. The loop therefore only places columns 1 to 4 and reuses that frame, which the
		// controller click then refuses as jaw_invalid.
		BlockPos shared = o.offset(16, 0, 0);
		for (int row = 0; row < 7; row++)
			for (int column = 0; column < 5; column++)
				if ((column == 4 || row == 0 || row == 6) && column > 0 && !(column == 1 && row == 0))
					put("industrial_door_jaw_frame", shared.offset(column, row, 0));
		put("industrial_door_jaw_controller", shared.offset(1, 0, 0));
		assertEquals("door.industrial_facilities.jaw_invalid", click(shared.offset(1, 0, 0)));
	}

	@Test
	void aDoorPlacedOnTheHingeSideStillPairsButACrossedDoorDoesNot() {
		BlockPos o = spot(9);
		ServerLevel level = ModHost.level();
		// The first door sits at x + 2. The glass door goes one west of it, on its hinge side, and
		// still pairs.
		BlockPos first = ModHost.place("industrial_metal_door", o.offset(2, -1, 0), Direction.UP);
		BlockPos hingeSide = ModHost.place("industrial_metal_door_glass", o.offset(1, -1, 0), Direction.UP);
		// The rusty door east of the first is placed while looking west, so it faces another way
		// and must not pair.
		ModHost.player().setYRot(90F); // looks west
		BlockPos crossed = ModHost.place("industrial_metal_door_rusty", o.offset(3, -1, 0), Direction.UP);
		// Only the glass door is powered. It and the first door open, while the crossed door stays
		// shut.
		level.setBlock(hingeSide.west(), Blocks.REDSTONE_BLOCK.defaultBlockState(), 3);
		ModHost.tick(2);
		assertTrue(open(first) && open(hingeSide));
		assertFalse(open(crossed));
	}
}
