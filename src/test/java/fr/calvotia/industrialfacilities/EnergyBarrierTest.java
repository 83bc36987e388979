/*
 * Builds small energy barriers from pillars and bases on a floor, switches power under one base
 * between a redstone block and an iron block, and counts the field blocks that then stand above
 * the bases. barrier lays out one barrier and returns its westmost base. fieldCells and power both
 * take that base as their reference. Each test passes its own index n, so its barrier stands at
 * its own spot, and resetPlayer runs before every test.
 */
package fr.calvotia.industrialfacilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.calvotia.industrialfacilities.block.EnergyBarrierBaseBlock;
import fr.calvotia.industrialfacilities.block.EnergyBarrierFieldBlock;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Job 33: the energy barrier (area x 5600..5800). */
class EnergyBarrierTest {
	@BeforeEach
	void resetPlayer() {
		ModHost.resetPlayer();
	}

	/**
	 * The player builds, west to east on the floor, a pillar with {@code left} blocks on its foot,
	 * {@code width} bases, and a pillar with {@code right} blocks; gives the first base.
	 */
	static BlockPos barrier(int n, int left, int width, int right) {
		// The corner is the foot of the west pillar. Its index 15 + n picks the spot, and the
		// tests here use n from 0 to 4.
		BlockPos corner = AlarmTest.spot(15 + n);
		pillar(corner, left);
		// Each base is placed by clicking the top of the block one below the corner row, so it
		// lands on the corner row at x 1..width. That leaves x 0 and x width+1 for the two
		// pillars.
		for (int x = 1; x <= width; x++)
			ModHost.place("energy_barrier_base", corner.offset(x, -1, 0), Direction.UP);
		pillar(corner.offset(width + 1, 0, 0), right);
		// Two ticks let the placed blocks settle before any test reads the field.
		ModHost.tick(2);
		return corner.east();
	}

	static void pillar(BlockPos foot, int height) {
		BlockPos below = foot.below();
		// The loop runs height+1 times and each placement returns the block above the last one, so
		// pillar(foot, 2) stacks three blocks: the foot and two above it.
		for (int y = 0; y <= height; y++)
			below = ModHost.place("energy_barrier_pillar", below, Direction.UP);
	}

	/** The field cells standing on the {@code width} bases from {@code first}, rows 1..4. */
	static int fieldCells(BlockPos first, int width) {
		int cells = 0;
		for (int x = 0; x < width; x++)
			for (int row = 1; row <= 5; row++) {
				BlockState state = ModHost.level().getBlockState(first.offset(x, row, 0));
				if (state.getBlock() instanceof EnergyBarrierFieldBlock) {
					// Each field cell must carry its column offset from first and its height as
					// its state values; a wrong value fails the test instead of counting.
					assertEquals(x, state.getValue(EnergyBarrierFieldBlock.COLUMN));
					assertEquals(row, state.getValue(EnergyBarrierFieldBlock.ROW));
					cells++;
				}
			}
		return cells;
	}

	static void power(BlockPos base, boolean on) {
		// Flag 3 makes the base see the change. The iron block keeps the floor solid when power is
		// off, and three ticks let the field update.
		ModHost.level().setBlock(base.below(), (on ? Blocks.REDSTONE_BLOCK : Blocks.IRON_BLOCK).defaultBlockState(), 3);
		ModHost.tick(3);
	}

	@Test
	void aFieldRisesBetweenTwoPillarsOnRedstoneAndFallsWithoutIt() {
		// Each pillar has two blocks over its foot, so three powered bases give 3 columns x 2 rows
		// = 6 cells. Powering only the middle base is enough to raise the whole field and set
		// ACTIVE on the first base.
		BlockPos first = barrier(0, 2, 3, 2);
		assertEquals(0, fieldCells(first, 3));
		power(first.east(), true);
		assertEquals(6, fieldCells(first, 3));
		assertTrue(ModHost.level().getBlockState(first).getValue(EnergyBarrierBaseBlock.ACTIVE));
		power(first.east(), false);
		assertEquals(0, fieldCells(first, 3));
		assertFalse(ModHost.level().getBlockState(first).getValue(EnergyBarrierBaseBlock.ACTIVE));
	}

	@Test
	void aBrokenBaseOrABlockedSpaceDropsTheField() {
		// Pillars with one block over the foot give one row: 3 cells.
		BlockPos first = barrier(1, 1, 3, 1);
		power(first, true);
		assertEquals(3, fieldCells(first, 3));
		// first.offset(2, 0, 0) is the eastmost base; breaking it must drop every cell, not only
		// its own column.
		ModHost.player().gameMode.destroyBlock(first.offset(2, 0, 0));
		ModHost.tick(3);
		assertEquals(0, fieldCells(first, 3), "a broken base");
		ModHost.place("energy_barrier_base", first.offset(2, -1, 0), Direction.UP);
		ModHost.tick(3);
		assertEquals(3, fieldCells(first, 3), "rebuilt while powered");
		// The iron block fills the field space above the middle base.
		ModHost.level().setBlock(first.offset(1, 1, 0), Blocks.IRON_BLOCK.defaultBlockState(), 3);
		ModHost.tick(3);
		assertEquals(0, fieldCells(first, 3), "a block in the space");
		ModHost.level().removeBlock(first.offset(1, 1, 0), false);
		ModHost.tick(3);
		assertEquals(3, fieldCells(first, 3), "cleared again");
	}

	@Test
	void unequalPillarsOrTooWideARowRaiseNoField() {
		// Pillars of unequal height (2 and 1), a row of six bases, and pillars of five blocks over
		// a single base all raise nothing, while the settings above did.
		BlockPos uneven = barrier(2, 2, 2, 1);
		power(uneven, true);
		assertEquals(0, fieldCells(uneven, 2));
		BlockPos wide = barrier(3, 1, 6, 1);
		power(wide, true);
		assertEquals(0, fieldCells(wide, 6));
		BlockPos tall = barrier(4, 5, 1, 5);
		power(tall, true);
		assertEquals(0, fieldCells(tall, 1));
	}
}
