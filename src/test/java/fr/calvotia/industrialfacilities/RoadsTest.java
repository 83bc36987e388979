/*
 * Places sign, road-surface and road-marking blocks as the player and checks their block-state
 * properties: facing, rotation, and how text markings group into words. Each test lays its own
 * floor row at x 7000 on a separate z line (10, 20, 30, 40), then places blocks by clicking faces
 * through the host. Markings sit one block above the floor, and tests tick 10 times after placing
 * or removing cells so the neighbours can regroup before widths and parts are read.
 */
package fr.calvotia.industrialfacilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.calvotia.industrialfacilities.barrier.IndustrialBarrierBlock;
import fr.calvotia.industrialfacilities.block.EmptySignBlock;
import fr.calvotia.industrialfacilities.road.RoadMarkingBlock;
import fr.calvotia.industrialfacilities.road.RoadRotatableMarkingBlock;
import fr.calvotia.industrialfacilities.road.RoadTextMarkingBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Jobs 2-4: signs and road surfaces, road markings, barrier pliers (world area x 7000..7900). */
class RoadsTest {
	private static final int X = 7000;

	private static ServerLevel level() {
		return ModHost.level();
	}

	private static BlockState at(BlockPos pos) {
		return level().getBlockState(pos);
	}

	/** An iron floor row at y 64 from (x, z) along +x, the player standing north-west of it facing north (yaw 180). */
	private static BlockPos floor(int x, int z, int length) {
		// The row runs along +x at y 64; only these blocks are solid, so clicks on their sides can
		// land over air.
		for (int i = 0; i < length; i++)
			level().setBlock(new BlockPos(x + i, 64, z), Blocks.IRON_BLOCK.defaultBlockState(), 3);
		var player = ModHost.player();
		player.setShiftKeyDown(false);
		// The player stands three blocks south of the first block at pitch 30, looking down, with
		// yaw 180 facing north.
		player.moveTo(x + 0.5, 65, z + 3.5, 180, 30);
		return new BlockPos(x, 64, z);
	}

	@BeforeEach
	void resetPlayer() {
		ModHost.resetPlayer();
	}

	@Test
	void signsAndSurfacesPlaceWithFacing() {
		BlockPos wall = floor(X, 10, 3).above();
		// The wall block sits one above the first floor block.
		level().setBlock(wall, Blocks.IRON_BLOCK.defaultBlockState(), 3);
		// On the wall's south side the sign faces the player; on the floor it turns to him.
		BlockPos hung = ModHost.place("warning_sign", wall, Direction.SOUTH);
		assertEquals(Direction.SOUTH, at(hung).getValue(EmptySignBlock.FACING));
		BlockPos standing = ModHost.place("fire_sign", new BlockPos(X + 1, 64, 10), Direction.UP);
		assertEquals(ModHost.block("fire_sign"), at(standing).getBlock());
		// A sign placed on the floor turns to face the player, who stands to the south.
		assertEquals(Direction.SOUTH, at(standing).getValue(EmptySignBlock.FACING));
		BlockPos asphalt = ModHost.place("road_asphalt", new BlockPos(X + 2, 64, 10), Direction.UP);
		assertEquals(ModHost.block("road_asphalt"), at(asphalt).getBlock());
	}

	@Test
	void roadMarkingsPlaceTurnAndJoin() {
		BlockPos ground = floor(X, 20, 6);
		BlockPos line = ModHost.place("road_line", ground, Direction.UP);
		// The marking takes the player's facing, north.
		assertEquals(Direction.NORTH, at(line).getValue(RoadMarkingBlock.FACING));
		// Clicking the side of the floating floor puts the marking over air: refused.
		BlockPos overAir = ModHost.place("road_line", new BlockPos(X + 5, 64, 20), Direction.EAST);
		assertTrue(at(overAir).isAir());

		BlockPos chevron = ModHost.place("road_chevron", ground.east(), Direction.UP);
		int placed = at(chevron).getValue(RoadRotatableMarkingBlock.ROTATION);
		ModHost.use(ItemStack.EMPTY, chevron, Direction.UP);
		// Rotation has 16 steps and wraps; a plain use adds one.
		assertEquals((placed + 1) % 16, at(chevron).getValue(RoadRotatableMarkingBlock.ROTATION));
		ModHost.player().setShiftKeyDown(true);
		ModHost.use(ItemStack.EMPTY, chevron, Direction.UP);
		ModHost.use(ItemStack.EMPTY, chevron, Direction.UP);
		// Each sneaking use steps back one, so one up and two down give placed − 1. Example:
		// placed 0 gives 1, then 15.
		assertEquals(Math.floorMod(placed - 1, 16), at(chevron).getValue(RoadRotatableMarkingBlock.ROTATION));
		ModHost.player().setShiftKeyDown(false);

		ModHost.use(new ItemStack(ModHost.item("road_brush")), line, Direction.UP);
		// The brush turns a line marking from north to east.
		assertEquals(Direction.EAST, at(line).getValue(RoadMarkingBlock.FACING));

		for (int i = 2; i < 5; i++)
			ModHost.place("road_keep_clear", ground.east(i), Direction.UP);
		ModHost.tick(10);
		for (int i = 0; i < 3; i++) {
			BlockState cell = at(ground.east(2 + i).above());
			// Three adjacent keep-clear cells form one word of width 3 with parts 0, 1, 2 from
			// west to east.
			assertEquals(3, cell.getValue(RoadTextMarkingBlock.WIDTH));
			assertEquals(i, cell.getValue(RoadTextMarkingBlock.PART));
		}
	}

	@Test
	void textMarkingsGroupByThreeAtMostSplitWhenACellGoesAndMarkingsFallWithTheirSupport() {
		BlockPos ground = floor(X, 40, 7);
		// Cells are placed from east to west.
		for (int i = 6; i >= 0; i--)
			ModHost.place("road_restricted", ground.east(i), Direction.UP);
		ModHost.tick(10);
		// Groups form from the east end: cells 4–6 and 1–3 make words of three, and cell 0 is left
		// alone.
		int[] widths = { 1, 3, 3, 3, 3, 3, 3 };
		for (int i = 0; i < 7; i++)
			assertEquals(widths[i], at(ground.east(i).above()).getValue(RoadTextMarkingBlock.WIDTH), "cell " + i);
		ModHost.player().gameMode.destroyBlock(ground.east(2).above());
		ModHost.tick(10);
		// The lone first cell joins what is left on its right; the cell right of the gap stands alone.
		assertEquals(2, at(ground.east(1).above()).getValue(RoadTextMarkingBlock.WIDTH));
		assertEquals(1, at(ground.east(1).above()).getValue(RoadTextMarkingBlock.PART));
		assertEquals(1, at(ground.east(3).above()).getValue(RoadTextMarkingBlock.WIDTH));
		// Removing the floor under cell 6 removes that marking at once, before any tick.
		level().setBlock(ground.east(6), Blocks.AIR.defaultBlockState(), 3);
		assertTrue(at(ground.east(6).above()).isAir());
		// The two cells left of it now fit with the lone one: 3, 4, 5 form a word.
		ModHost.tick(10);
		assertEquals(3, at(ground.east(3).above()).getValue(RoadTextMarkingBlock.WIDTH));
		assertEquals(2, at(ground.east(5).above()).getValue(RoadTextMarkingBlock.PART));
	}

	@Test
	void barrierPliersTogglePanelledOnStackedBarrier() {
		BlockPos ground = floor(X, 30, 1);
		BlockPos lower = ModHost.place("industrial_barrier_yellow", ground, Direction.UP);
		// Clicking the top of the lower barrier puts a second one on it, which becomes stacked.
		BlockPos upper = ModHost.place("industrial_barrier_yellow", lower, Direction.UP);
		assertTrue(at(upper).getValue(IndustrialBarrierBlock.STACKED));
		ItemStack pliers = new ItemStack(ModHost.item("barrier_pliers"));
		ModHost.use(pliers, upper, Direction.NORTH);
		assertTrue(at(upper).getValue(IndustrialBarrierBlock.PANELLED));
		ModHost.use(pliers, upper, Direction.NORTH);
		assertFalse(at(upper).getValue(IndustrialBarrierBlock.PANELLED));
		// The lower barrier is not stacked: the pliers leave it alone.
		ModHost.use(pliers, lower, Direction.NORTH);
		assertFalse(at(lower).getValue(IndustrialBarrierBlock.PANELLED));
	}
}
