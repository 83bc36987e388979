/*
 * Road text marking that joins up to three adjacent blocks with the same facing into one group,
 * laid out toward the facing's clockwise side. WIDTH holds the group size and PART each block's
 * index. Placing or removing a block schedules one-tick updates on it and its two side neighbours.
 * Each tick validates the block's declared group, repairs it from neighbours that still agree,
 * then merges it with an adjoining group on either side when the total stays within three. Every
 * write that changes a state schedules the cells just past the group's ends, so fixes spread along
 * a row.
 */
package fr.calvotia.industrialfacilities.road;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

public class RoadTextMarkingBlock extends RoadMarkingBlock {

	public static final IntegerProperty WIDTH = IntegerProperty.create("width", 1, 3);
	public static final IntegerProperty PART = IntegerProperty.create("part", 0, 2);

	/**
	 * A run of size cells beginning at start (PART 0); at(i) steps i cells right, so -1 and size
	 * name the cells just outside the run.
	 */
	private record Group(BlockPos start, int size, Direction facing) {
		Direction right() {
			return facing.getClockWise();
		}

		BlockPos at(int index) {
			return start.relative(right(), index);
		}
	}

	public RoadTextMarkingBlock() {
		registerDefaultState(defaultBlockState().setValue(WIDTH, 1).setValue(PART, 0));
	}

	@Override
	protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
		super.createBlockStateDefinition(builder);
		builder.add(WIDTH, PART);
	}

	/**
	 * A cell counts only if its chunk is loaded, it is this block and it faces the same way, so
	 * groups never span facings or unloaded chunks.
	 */
	private boolean compatible(ServerLevel level, BlockPos position, Direction facing) {
		if (!level.hasChunkAt(position))
			return false;

		BlockState state = level.getBlockState(position);
		return state.is(this) && state.getValue(FACING) == facing;
	}

	private void schedule(Level level, BlockPos position) {
		if (!level.isClientSide && level.hasChunkAt(position) && level.getBlockState(position).is(this))
			level.scheduleTick(position, this, 1);
	}

	private void wake(Level level, BlockPos position, Direction facing) {
		schedule(level, position);
		schedule(level, position.relative(facing.getClockWise()));
		schedule(level, position.relative(facing.getCounterClockWise()));
	}

	@Override
	public void onPlace(BlockState state, Level level, BlockPos position, BlockState old, boolean moving) {
		super.onPlace(state, level, position, old, moving);
		if (!level.isClientSide)
			wake(level, position, state.getValue(FACING));
	}

	@Override
	public void onRemove(BlockState state, Level level, BlockPos position, BlockState replacement, boolean moving) {
		// Only a real removal wakes the row; a state change to this same block, such as write()
		// rewriting WIDTH and PART, does not.
		if (!replacement.is(this))
			wake(level, position, state.getValue(FACING));
		super.onRemove(state, level, position, replacement, moving);
	}

	/**
	 * Sets WIDTH and PART on whatever state each cell holds, so every cell must already be this
	 * block; unchanged cells are skipped so a settled row stops rescheduling.
	 */
	private void write(ServerLevel level, Group group) {
		boolean changed = false;
		for (int part = 0; part < group.size(); part++) {
			BlockPos position = group.at(part);
			BlockState old = level.getBlockState(position);
			BlockState state = old.setValue(WIDTH, group.size()).setValue(PART, part);
			if (old != state) {
				level.setBlock(position, state, Block.UPDATE_CLIENTS);
				changed = true;
			}
		}
		if (changed) {
			schedule(level, group.at(-1));
			schedule(level, group.at(group.size()));
		}
	}

	/**
	 * True when the cell is a compatible block of the same width whose own PART points back to
	 * root, meaning it still claims the same group.
	 */
	private boolean hasRoot(ServerLevel level, BlockPos position, Direction facing, BlockPos root, int width) {
		if (!compatible(level, position, facing))
			return false;
		BlockState state = level.getBlockState(position);
		return state.getValue(WIDTH) == width && position.relative(facing.getClockWise(), -state.getValue(PART)).equals(root);
	}

	private Group normalize(ServerLevel level, BlockPos position) {
		BlockState state = level.getBlockState(position);
		Direction facing = state.getValue(FACING);
		Direction right = facing.getClockWise();
		int width = state.getValue(WIDTH);
		int part = state.getValue(PART);
		BlockPos root = position.relative(right, -part);
		Group declared = new Group(root, width, facing);
		boolean valid = part < width;
		for (int i = 0; valid && i < width; i++) {
			if (!compatible(level, declared.at(i), facing)) {
				valid = false;
				continue;
			}
			BlockState member = level.getBlockState(declared.at(i));
			valid = member.getValue(WIDTH) == width && member.getValue(PART) == i;
		}
		if (valid)
			return declared;

		// Repair keeps the side cells that still claim the same root and width, three cells at
		// most. Example: a width-3 part-1 block whose part-2 neighbour is gone finds part 0 on its
		// left (left = 1) and nothing on its right, so it becomes a width-2 group from the old
		// root.
		int left = 0;
		int rightCells = 0;
		while (left < 2 && hasRoot(level, position.relative(right, -left - 1), facing, root, width))
			left++;
		while (left + rightCells < 2 && hasRoot(level, position.relative(right, rightCells + 1), facing, root, width))
			rightCells++;
		Group repaired = new Group(position.relative(right, -left), left + rightCells + 1, facing);
		write(level, repaired);
		return repaired;
	}

	@Override
	public void tick(BlockState state, ServerLevel level, BlockPos position, RandomSource random) {
		// The block may have been replaced between scheduling and this tick.
		if (!level.getBlockState(position).is(this))
			return;
		Group group = normalize(level, position);
		BlockPos left = group.at(-1);
		if (compatible(level, left, group.facing())) {
			Group other = normalize(level, left);
			// Merges only when the left group ends exactly where this one starts; for example
			// sizes 1 and 2 become one width-3 group from the left group's start.
			if (other.at(other.size()).equals(group.start()) && other.size() + group.size() <= 3) {
				group = new Group(other.start(), other.size() + group.size(), group.facing());
				write(level, group);
			}
		}
		BlockPos right = group.at(group.size());
		if (compatible(level, right, group.facing())) {
			Group other = normalize(level, right);
			// The group here may already be widened by the left merge, so the size limit covers
			// both merges together.
			if (other.start().equals(group.at(group.size())) && group.size() + other.size() <= 3) {
				group = new Group(group.start(), group.size() + other.size(), group.facing());
				write(level, group);
			}
		}
	}

	@Override
	public BlockState mirror(BlockState state, Mirror mirror) {
		BlockState result = super.mirror(state, mirror);
		if (mirror == Mirror.NONE)
			return result;
		// Reverses the index within the group, so width 3 part 0 becomes part 2.
		return result.setValue(PART, Math.max(0, state.getValue(WIDTH) - 1 - state.getValue(PART)));
	}
}
