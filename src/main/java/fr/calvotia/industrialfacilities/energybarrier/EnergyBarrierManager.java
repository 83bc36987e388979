/*
 * Turns a floor row of barrier bases, closed by a pillar of equal height at each end, into field
 * blocks that fill the rectangle above the bases. update runs from a base and detects the row
 * along east and south. Only the row's first base (the anchor) then checks power and obstruction,
 * removes stale field blocks, updates the bases and places the field. Each field block records its
 * axis, column and row, so checkField can find its anchor and re-run the same checks.
 */
package fr.calvotia.industrialfacilities.energybarrier;

import fr.calvotia.industrialfacilities.block.EnergyBarrierBaseBlock;
import fr.calvotia.industrialfacilities.block.EnergyBarrierFieldBlock;
import fr.calvotia.industrialfacilities.init.IndustrialFacilitiesModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * Detects connected base modules on the floor and confines the field to the
 * rectangle they outline. The field never invents a position where the owned
 * floor connection is absent.
 */
public final class EnergyBarrierManager {
	public static final int MAX_WIDTH = 5;
	public static final int MAX_HEIGHT = 4;
	/**
	 * Only east and south are scanned, so every field lies on the X or Z axis, which
	 * fieldDirection maps back to one of these two directions.
	 */
	private static final Direction[] SCAN_DIRECTIONS = new Direction[] { Direction.EAST, Direction.SOUTH };

	private EnergyBarrierManager() {
	}

	/**
	 * Column 0 is the anchor base and columns grow along along; row 0 is floor level; columns -1
	 * and width are the pillars; rows 1 to height over columns 0 to width-1 hold the field.
	 */
	public record Structure(BlockPos anchor, Direction along, int width, int height) {
		public BlockPos at(int column, int row) {
			return anchor.relative(along, column).above(row);
		}

		public Direction.Axis axis() {
			return along.getAxis();
		}

		public BlockState field(int column, int row) {
			return IndustrialFacilitiesModBlocks.ENERGY_BARRIER_FIELD.get().defaultBlockState()
					.setValue(EnergyBarrierFieldBlock.AXIS, axis())
					.setValue(EnergyBarrierFieldBlock.COLUMN, column)
					.setValue(EnergyBarrierFieldBlock.ROW, row);
		}
	}

	/**
	 * Inverts Structure.at: it steps down ROW blocks and back COLUMN blocks along the field
	 * direction, so a field at (10, 65, 20) on axis X, column 2, row 3 gives (8, 62, 20).
	 */
	public static BlockPos owner(BlockPos pos, BlockState state) {
		Direction along = fieldDirection(state);
		return pos.below(state.getValue(EnergyBarrierFieldBlock.ROW))
				.relative(along, -state.getValue(EnergyBarrierFieldBlock.COLUMN));
	}

	private static Direction fieldDirection(BlockState state) {
		return state.getValue(EnergyBarrierFieldBlock.AXIS) == Direction.Axis.X ? Direction.EAST : Direction.SOUTH;
	}

	private static boolean isBase(BlockState state) {
		return state.is(IndustrialFacilitiesModBlocks.ENERGY_BARRIER_BASE.get());
	}

	private static boolean isPillar(BlockState state) {
		return state.is(IndustrialFacilitiesModBlocks.ENERGY_BARRIER_PILLAR.get());
	}

	private static boolean belongsToField(BlockPos pos, BlockState state, BlockPos anchor, Direction.Axis axis) {
		return state.is(IndustrialFacilitiesModBlocks.ENERGY_BARRIER_FIELD.get())
				&& owner(pos, state).equals(anchor)
				&& state.getValue(EnergyBarrierFieldBlock.AXIS) == axis;
	}

	/**
	 * Checks 13 columns centred on anchor and rows 0 to MAX_HEIGHT + 1, which are the cells detect
	 * may read, so a partly loaded structure is skipped instead of being taken as broken.
	 */
	private static boolean isSearchAreaLoaded(ServerLevel level, BlockPos anchor, Direction along) {
		for (int column = -(MAX_WIDTH + 1); column <= MAX_WIDTH + 1; column++) {
			for (int row = 0; row <= MAX_HEIGHT + 1; row++) {
				if (!level.hasChunkAt(anchor.relative(along, column).above(row)))
					return false;
			}
		}
		return true;
	}

	/**
	 * Detects the row of bases containing {@code pos}, bounded by a pillar of
	 * the same height at each end.
	 */
	public static Structure detect(ServerLevel level, BlockPos pos, Direction along) {
		if (!isSearchAreaLoaded(level, pos, along) || !isBase(level.getBlockState(pos)))
			return null;
		Direction backward = along.getOpposite();
		BlockPos anchor = pos;
		// Walks back to the row's first base; basesBehind counts pos too, so a sixth base in the
		// row returns null.
		for (int basesBehind = 1; isBase(level.getBlockState(anchor.relative(backward))); anchor = anchor.relative(backward)) {
			if (++basesBehind > MAX_WIDTH)
				return null;
		}
		BlockPos firstPillar = anchor.relative(backward);
		if (!isPillar(level.getBlockState(firstPillar)))
			return null;
		// width ends between 1 and MAX_WIDTH.
		int width = 0;
		while (isBase(level.getBlockState(anchor.relative(along, width)))) {
			if (++width > MAX_WIDTH)
				return null;
		}
		BlockPos lastPillar = anchor.relative(along, width);
		if (!isPillar(level.getBlockState(lastPillar)))
			return null;
		// Both pillars need the same count of pillar blocks above the foot, 1 to MAX_HEIGHT, and
		// the top field row must stay below the build height.
		int firstHeight = pillarHeight(level, firstPillar);
		int lastHeight = pillarHeight(level, lastPillar);
		if (firstHeight < 1 || firstHeight > MAX_HEIGHT || firstHeight != lastHeight
				|| anchor.getY() + firstHeight >= level.getMaxBuildHeight()) {
			return null;
		}
		return new Structure(anchor.immutable(), along, width, firstHeight);
	}

	/**
	 * Counts pillar blocks above the foot, not the foot itself; it stops at MAX_HEIGHT + 1, which
	 * is enough for detect to reject taller pillars.
	 */
	private static int pillarHeight(ServerLevel level, BlockPos foot) {
		int height = 0;
		while (height <= MAX_HEIGHT && isPillar(level.getBlockState(foot.above(height + 1))))
			height++;
		return height;
	}

	/**
	 * True when any base or any pillar block, foot included, receives a redstone signal.
	 */
	public static boolean powered(ServerLevel level, Structure structure) {
		for (int column = 0; column < structure.width; column++) {
			if (level.hasNeighborSignal(structure.at(column, 0)))
				return true;
		}
		for (int row = 0; row <= structure.height; row++) {
			if (level.hasNeighborSignal(structure.at(-1, row))
					|| level.hasNeighborSignal(structure.at(structure.width, row)))
				return true;
		}
		return false;
	}

	/** Checks that the field rectangle holds only air or this structure's own field blocks. */
	public static boolean clear(ServerLevel level, Structure structure) {
		for (int column = 0; column < structure.width; column++) {
			for (int row = 1; row <= structure.height; row++) {
				BlockPos pos = structure.at(column, row);
				BlockState state = level.getBlockState(pos);
				// The structure's own field blocks count as clear, so an active barrier stays
				// active when it is checked again.
				if (!state.isAir() && !belongsToField(pos, state, structure.anchor, structure.axis()))
					return false;
			}
		}
		return true;
	}

	/**
	 * Removes field blocks owned by anchor on this axis across the largest possible rectangle,
	 * except inside keep; with keep null, all of them go. Cells in unloaded chunks are skipped.
	 */
	private static void clearOwned(ServerLevel level, BlockPos anchor, Direction along, Structure keep) {
		for (int column = 0; column < MAX_WIDTH; column++) {
			for (int row = 1; row <= MAX_HEIGHT; row++) {
				BlockPos pos = anchor.relative(along, column).above(row);
				if (!level.hasChunkAt(pos))
					continue;
				BlockState state = level.getBlockState(pos);
				if (belongsToField(pos, state, anchor, along.getAxis())
						&& (keep == null || column >= keep.width || row > keep.height)) {
					level.removeBlock(pos, false);
				}
			}
		}
	}

	/**
	 * Block states are shared instances, so the identity check writes only bases whose ACTIVE,
	 * AXIS or connection state changed.
	 */
	private static void setActive(ServerLevel level, Structure structure, boolean active) {
		for (int column = 0; column < structure.width; column++) {
			BlockPos pos = structure.at(column, 0);
			BlockState before = level.getBlockState(pos);
			BlockState after = before.setValue(EnergyBarrierBaseBlock.ACTIVE, active)
					.setValue(EnergyBarrierBaseBlock.AXIS, structure.axis());
			after = EnergyBarrierBaseBlock.connected(after, level, pos);
			if (before != after)
				level.setBlock(pos, after, Block.UPDATE_CLIENTS | Block.UPDATE_NEIGHBORS);
		}
	}

	public static void update(ServerLevel level, BlockPos pos) {
		boolean foundStructure = false;
		for (Direction along : SCAN_DIRECTIONS) {
			if (!isSearchAreaLoaded(level, pos, along))
				continue;
			Structure structure = detect(level, pos, along);
			if (structure == null) {
				// No row starts here in this direction, so any field this position still owns is
				// removed.
				clearOwned(level, pos, along, null);
				continue;
			}
			foundStructure = true;
			// A base inside the row but not at its start does nothing more; the anchor handles the
			// structure.
			if (!structure.anchor.equals(pos))
				continue;
			boolean active = powered(level, structure) && clear(level, structure);
			// Stale blocks outside the new rectangle go before placing; an inactive barrier loses
			// all its field blocks.
			clearOwned(level, pos, along, active ? structure : null);
			setActive(level, structure, active);
			if (active)
				placeField(level, structure);
		}
		if (!foundStructure) {
			BlockState state = level.getBlockState(pos);
			if (isBase(state) && state.getValue(EnergyBarrierBaseBlock.ACTIVE)) {
				level.setBlock(pos, state.setValue(EnergyBarrierBaseBlock.ACTIVE, false), Block.UPDATE_CLIENTS | Block.UPDATE_NEIGHBORS);
			}
		}
	}

	private static void placeField(ServerLevel level, Structure structure) {
		for (int column = 0; column < structure.width; column++) {
			for (int row = 1; row <= structure.height; row++) {
				BlockPos pos = structure.at(column, row);
				BlockState desired = structure.field(column, row);
				if (level.getBlockState(pos) != desired)
					level.setBlock(pos, desired, Block.UPDATE_CLIENTS | Block.UPDATE_NEIGHBORS);
			}
		}
	}

	/**
	 * Does nothing while the anchor's area is unloaded. Otherwise the block is removed when the
	 * row no longer starts at its anchor, its cell lies outside the rectangle, or the barrier is
	 * unpowered or obstructed.
	 */
	public static void checkField(ServerLevel level, BlockPos pos, BlockState state) {
		BlockPos anchor = owner(pos, state);
		Direction along = fieldDirection(state);
		if (!isSearchAreaLoaded(level, anchor, along))
			return;
		Structure structure = detect(level, anchor, along);
		int column = state.getValue(EnergyBarrierFieldBlock.COLUMN);
		int row = state.getValue(EnergyBarrierFieldBlock.ROW);
		if (structure == null || !structure.anchor.equals(anchor) || column >= structure.width || row > structure.height
				|| !powered(level, structure) || !clear(level, structure)) {
			level.removeBlock(pos, false);
		}
	}
}
