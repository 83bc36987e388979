/*
 * Defines a metal, wall-like barrier that links to the inherited north, east, south and west sides
 * and also to barriers on its four diagonal cells, but only when both cells between them have no
 * collision. Placement and face updates go through connectedState, which sets STACKED from the
 * block below, the four diagonal flags and the post. onPlace and onRemove also refresh the
 * diagonal neighbours, because face updates never reach them. Outline and collision both come from
 * connectedShape, which uses precomputed arrays when no diagonal is set and a shared cache of
 * combined shapes otherwise. STACKED switches every shape to the thinner grid set.
 */
package fr.calvotia.industrialfacilities.barrier;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.WallBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.WallSide;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class IndustrialBarrierBlock extends WallBlock {
	public static final BooleanProperty STACKED = BooleanProperty.create("stacked");
	public static final BooleanProperty PANELLED = BooleanProperty.create("panelled");

	private static final VoxelShape[] SHAPES = makeBarrierShapes();
	private static final VoxelShape[] GRID_SHAPES = makeGridShapes();

	public IndustrialBarrierBlock(MapColor color) {
		// dynamicShape makes shape lookups call getShape rather than a per-state cache. The
		// default state clears every property this class adds, so a fresh barrier starts unstacked
		// with no diagonals.
		super(BlockBehaviour.Properties.of().mapColor(color).strength(3.0F, 6.0F).sound(SoundType.METAL)
				.requiresCorrectToolForDrops().dynamicShape().noOcclusion());
		this.registerDefaultState(this.defaultBlockState().setValue(STACKED, false).setValue(PANELLED, false)
				.setValue(NORTH_EAST, false).setValue(SOUTH_EAST, false).setValue(SOUTH_WEST, false)
				.setValue(NORTH_WEST, false));
	}

	// Mask bit 4 is the post, bits 0-3 are the north, east, south and west arms
	private static VoxelShape[] makeBarrierShapes() {
		// Builds all 32 combinations up front so getShape is an array lookup; for example, mask 21
		// (16|4|1) is the post plus the north and south arms. The post is a plus-shaped foot, a
		// slimmer column from 3 to 14 and a matching cap from 14 to 16, and each arm is a 3-high
		// foot strip under an upright rib reaching the top.
		VoxelShape[] shapes = new VoxelShape[32];
		VoxelShape post = Shapes.or(Block.box(3, 0, 5, 13, 3, 11), Block.box(5, 0, 3, 11, 3, 13),
				Block.box(4, 3, 5.6, 12, 14, 10.4), Block.box(5.6, 3, 4, 10.4, 14, 12), Block.box(3, 14, 5, 13, 16, 11),
				Block.box(5, 14, 3, 11, 16, 13));
		VoxelShape north = Shapes.or(Block.box(4.75, 0, 0, 11.25, 3, 8), Block.box(6.12, 3, 0, 9.88, 16, 8));
		VoxelShape east = Shapes.or(Block.box(8, 0, 4.75, 16, 3, 11.25), Block.box(8, 3, 6.12, 16, 16, 9.88));
		VoxelShape south = Shapes.or(Block.box(4.75, 0, 8, 11.25, 3, 16), Block.box(6.12, 3, 8, 9.88, 16, 16));
		VoxelShape west = Shapes.or(Block.box(0, 0, 4.75, 8, 3, 11.25), Block.box(0, 3, 6.12, 8, 16, 9.88));
		for (int mask = 0; mask < shapes.length; mask++) {
			VoxelShape shape = (mask & 16) != 0 ? post : Shapes.empty();
			if ((mask & 1) != 0)
				shape = Shapes.or(shape, north);
			if ((mask & 2) != 0)
				shape = Shapes.or(shape, east);
			if ((mask & 4) != 0)
				shape = Shapes.or(shape, south);
			if ((mask & 8) != 0)
				shape = Shapes.or(shape, west);
			shapes[mask] = shape.optimize();
		}
		return shapes;
	}

	private static VoxelShape gridArm(Direction direction) {
		VoxelShape shape;
		switch (direction) {
			case NORTH -> shape = Block.box(7.25, 0, 0, 8.75, 16, 8);
			case EAST -> shape = Block.box(8, 0, 7.25, 16, 16, 8.75);
			case SOUTH -> shape = Block.box(7.25, 0, 8, 8.75, 16, 16);
			case WEST -> shape = Block.box(0, 0, 7.25, 8, 16, 8.75);
			// Only horizontal directions are passed in; any other direction falls back to the
			// north arm.
			default -> shape = Block.box(7.25, 0, 0, 8.75, 16, 8);
		}
		return shape;
	}

	private static VoxelShape[] makeGridShapes() {
		// Used when STACKED is set: the post lacks the wide foot, and each arm is a 1.5-wide slab
		// over the full height, indexed with the same 5-bit mask as SHAPES.
		VoxelShape[] shapes = new VoxelShape[32];
		VoxelShape post = Shapes.or(Block.box(4, 0, 5.6, 12, 14, 10.4), Block.box(5.6, 0, 4, 10.4, 14, 12),
				Block.box(3, 14, 5, 13, 16, 11), Block.box(5, 14, 3, 11, 16, 13));
		VoxelShape north = gridArm(Direction.NORTH);
		VoxelShape east = gridArm(Direction.EAST);
		VoxelShape south = gridArm(Direction.SOUTH);
		VoxelShape west = gridArm(Direction.WEST);
		for (int mask = 0; mask < shapes.length; mask++) {
			VoxelShape shape = (mask & 16) != 0 ? post : Shapes.empty();
			if ((mask & 1) != 0)
				shape = Shapes.or(shape, north);
			if ((mask & 2) != 0)
				shape = Shapes.or(shape, east);
			if ((mask & 4) != 0)
				shape = Shapes.or(shape, south);
			if ((mask & 8) != 0)
				shape = Shapes.or(shape, west);
			shapes[mask] = shape.optimize();
		}
		return shapes;
	}

	public static final BooleanProperty NORTH_EAST = BooleanProperty.create("north_east");
	public static final BooleanProperty SOUTH_EAST = BooleanProperty.create("south_east");
	public static final BooleanProperty SOUTH_WEST = BooleanProperty.create("south_west");
	public static final BooleanProperty NORTH_WEST = BooleanProperty.create("north_west");

	/**
	 * DIAGONALS[i] pairs with DIAGONAL_OFFSETS[i] as (x, z) steps, and negative z is north, so
	 * index 0 is north-east; rotate and mirror rely on this clockwise order when they shift
	 * indices.
	 */
	private static final BooleanProperty[] DIAGONALS = {NORTH_EAST, SOUTH_EAST, SOUTH_WEST, NORTH_WEST};
	private static final int[][] DIAGONAL_OFFSETS = {{1, -1}, {1, 1}, {-1, 1}, {-1, -1}};
	private static final VoxelShape[] DIAGONAL_SOLID = makeDiagonalShapes(false);
	private static final VoxelShape[] DIAGONAL_GRID = makeDiagonalShapes(true);

	// Staircase of small boxes running from the center towards a corner
	private static VoxelShape diagonalRibbon(int dx, int dz, int width) {
		// For a positive step the four squares are centred at 9, 11, 13 and 15 (7, 5, 3 and 1 for
		// a negative step), so with width 6 the last square on the east side spans x 12 to 18 and
		// reaches into the neighbouring cell.
		VoxelShape result = Shapes.empty();
		var half = width / 2.0;
		for (int i = 0; i < 4; i++) {
			var x = 8 + dx * (1 + i * 2);
			var z = 8 + dz * (1 + i * 2);
			result = Shapes.or(result, Block.box(x - half, 0, z - half, x + half, 16, z + half));
		}
		return result.optimize();
	}

	private static VoxelShape[] makeDiagonalShapes(boolean mesh) {
		var result = new VoxelShape[4];
		for (int i = 0; i < 4; i++)
			result[i] = diagonalRibbon(DIAGONAL_OFFSETS[i][0], DIAGONAL_OFFSETS[i][1], mesh ? 4 : 6);
		return result;
	}

	private static VoxelShape simpleDiagonalCore(int cardinal, boolean grid) {
		// In the diagonal case this replaces the detailed shapes of SHAPES and GRID_SHAPES with a
		// plain 10x10 post and flat arms that are 2 wide (7 to 9) for grid or 6 wide (5 to 11) for
		// solid.
		VoxelShape shape = (cardinal & 16) != 0 ? Block.box(3, 0, 3, 13, 16, 13) : Shapes.empty();
		var low = grid ? 7 : 5;
		var high = 16 - low;
		if ((cardinal & 1) != 0)
			shape = Shapes.or(shape, Block.box(low, 0, 0, high, 16, 8));
		if ((cardinal & 2) != 0)
			shape = Shapes.or(shape, Block.box(8, 0, low, 16, 16, high));
		if ((cardinal & 4) != 0)
			shape = Shapes.or(shape, Block.box(low, 0, 8, high, 16, 16
			));
		if ((cardinal & 8) != 0)
			shape = Shapes.or(shape, Block.box(0, 0, low, 8, 16, high));
		return shape;
	}

	private static int diagonalMask(BlockState state) {
		// Bit i mirrors DIAGONALS[i], so north-east plus south-west gives 0b0101 = 5.
		var mask = 0;
		for (int i = 0; i < DIAGONALS.length; i++)
			if (state.getValue(DIAGONALS[i]))
				mask |= 1 << i;
		return mask;
	}

	@Override
	protected BlockState rotate(BlockState state, Rotation rotation) {
		// The inherited rotate handles the cardinal sides; the diagonals then move steps places
		// clockwise, so CLOCKWISE_90 copies north-east into south-east and north-west into
		// north-east.
		var result = super.rotate(state, rotation);
		var steps = switch (rotation) {
			case CLOCKWISE_90 -> 1;
			case CLOCKWISE_180 -> 2;
			case COUNTERCLOCKWISE_90 -> 3;
			default -> 0;
		};
		for (int i = 0; i < 4; i++)
			result = result.setValue(DIAGONALS[(i + steps) % 4], state.getValue(DIAGONALS[i]));
		return result;
	}

	@Override
	protected BlockState mirror(BlockState state, Mirror mirror) {
		// LEFT_RIGHT swaps index pairs 0/1 and 2/3 (north-east with south-east), FRONT_BACK maps i
		// to 3 - i (north-east with north-west), and NONE leaves them in place.
		var result = super.mirror(state, mirror);
		for (int i = 0; i < 4; i++) {
			var index = switch (mirror) {
				case LEFT_RIGHT -> i ^ 1;
				case FRONT_BACK -> 3 - i;
				default -> i;
			};
			result = result.setValue(DIAGONALS[index], state.getValue(DIAGONALS[i]));
		}
		return result;
	}

	/**
	 * Caches shapes that include diagonals, keyed as in connectedShape; with cardinal 0-31,
	 * diagonal 1-15 and the grid flag it holds at most 960 entries.
	 */
	private static final ConcurrentMap<Integer, VoxelShape> CONNECTED_SHAPES = new ConcurrentHashMap<>();

	private static boolean clearForDiagonal(LevelAccessor level, BlockPos pos) {
		// An unloaded cell counts as blocked, so no block lookup is made in an unloaded chunk and
		// no link forms across one.
		return level.hasChunkAt(pos) && level.getBlockState(pos).getCollisionShape(level, pos).isEmpty();
	}

	private static boolean connectsDiagonally(LevelAccessor level, BlockPos pos, int dx, int dz) {
		var other = pos.offset(dx, 0, dz);
		// Links to a barrier of any variant (an instanceof test, unlike STACKED's same-block
		// test), but only when both corner cells between the two have an empty collision shape, so
		// a solid block in either corner breaks the link.
		return level.hasChunkAt(other) && level.getBlockState(other).getBlock() instanceof IndustrialBarrierBlock
				&& clearForDiagonal(level, pos.offset(dx, 0, 0)) && clearForDiagonal(level, pos.offset(0, 0, dz));
	}

	private BlockState connectedState(BlockState state, LevelAccessor level, BlockPos pos) {
		// STACKED needs this exact block below, so a different barrier variant underneath does not
		// count.
		state = state.setValue(STACKED, level.getBlockState(pos.below()).is(this));
		for (int i = 0; i < DIAGONALS.length; i++) {
			var offset = DIAGONAL_OFFSETS[i];
			state = state.setValue(DIAGONALS[i], connectsDiagonally(level, pos, offset[0], offset[1]));
		}
		var diagonals = diagonalMask(state);
		// With no diagonals the inherited post rule stands, except that a four-arm junction always
		// gets a post.
		if (diagonals == 0)
			return junctionPost(state);
		var cardinalArms = shapeIndex(state) & 15;
		// Masks 5 (north-east + south-west) and 10 (south-east + north-west) form a straight
		// diagonal line. Such a line with no cardinal arms drops the post unless the wall above
		// has one, while every other diagonal layout keeps it.
		var oppositeDiagonals = diagonals == ((1 << 0) | (1 << 2)) || diagonals == ((1 << 1) | (1 << 3));
		var straight = cardinalArms == 0 && oppositeDiagonals;
		var above = level.getBlockState(pos.above());
		var supportsPost = above.getBlock() instanceof WallBlock && above.getValue(UP);
		return state.setValue(UP, !straight || supportsPost);
	}

	public void refreshConnections(Level level, BlockPos pos, BlockState state) {
		if (!state.is(this))
			return;
		// Runs the inherited update against the block above to re-derive the inherited state from
		// the current world before applying the diagonal rules, since diagonal changes produce no
		// face update here.
		var vanilla = super.updateShape(state, Direction.UP, level.getBlockState(pos.above()), level, pos,
				pos.above());
		var updated = connectedState(vanilla, level, pos);
		// Block states are shared instances, so an identity check tells whether anything changed.
		if (state != updated)
			level.setBlock(pos, updated, Block.UPDATE_ALL);
	}

	public static void refreshDiagonalNeighbors(Level level, BlockPos pos) {
		// Placing or removing a barrier refreshes these cells explicitly. Each refreshed
		// neighbour's setBlock reaches its onPlace with an old state of the same block, so the
		// refresh does not cascade further.
		for (var offset : DIAGONAL_OFFSETS) {
			var other = pos.offset(offset[0], 0, offset[1]);
			if (!level.hasChunkAt(other))
				continue;
			var neighbor = level.getBlockState(other);
			if (neighbor.getBlock() instanceof IndustrialBarrierBlock barrier)
				barrier.refreshConnections(level, other, neighbor);
		}
	}

	@Override
	protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean moving) {
		super.onPlace(state, level, pos, oldState, moving);
		// Skipped on the client and when the old state is this block; the second check covers
		// state changes made by refreshConnections itself and keeps them from recursing.
		if (!level.isClientSide() && !oldState.is(this)) {
			refreshConnections(level, pos, level.getBlockState(pos));
			refreshDiagonalNeighbors(level, pos);
		}
	}

	@Override
	protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moving) {
		super.onRemove(state, level, pos, newState, moving);
		// Runs only when the barrier is gone or replaced by another block, so its diagonal
		// neighbours can drop the link.
		if (!level.isClientSide() && !newState.is(this))
			refreshDiagonalNeighbors(level, pos);
	}

	private static VoxelShape connectedShape(BlockState state) {
		var diagonal = diagonalMask(state);
		var cardinal = shapeIndex(state);
		var grid = state.getValue(STACKED);
		// Without diagonals the cardinal mask indexes the precomputed arrays directly.
		if (diagonal == 0)
			return (grid ? GRID_SHAPES : SHAPES)[cardinal];
		// Cardinal mask in bits 0-4, diagonal mask in bits 5-8, grid flag in bit 9
		var key = cardinal | (diagonal << 5) | (grid ? 1 << 9 : 0);
		// For example, post only (16) plus north-east and south-west (5 << 5 = 160), not stacked,
		// gives key 176. computeIfAbsent builds the core plus those two ribbons once and returns
		// the cached shape afterwards.
		return CONNECTED_SHAPES.computeIfAbsent(key, ignored -> {
			VoxelShape shape = simpleDiagonalCore(cardinal, grid);
			var diagonalShapes = grid ? DIAGONAL_GRID : DIAGONAL_SOLID;
			for (int i = 0; i < DIAGONALS.length; i++)
				if ((diagonal & (1 << i)) != 0)
					shape = Shapes.or(shape, diagonalShapes[i]);
			return shape.optimize();
		});
	}

	@Override
	protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
		super.createBlockStateDefinition(builder);
		builder.add(STACKED, PANELLED, NORTH_EAST, SOUTH_EAST, SOUTH_WEST, NORTH_WEST);
	}

	private static int shapeIndex(BlockState state) {
		// Any side other than NONE counts as an arm, so LOW and TALL sides give the same shape; UP
		// adds 16.
		return (state.getValue(UP) ? 16 : 0) | (state.getValue(WallBlock.NORTH_WALL) != WallSide.NONE ? 1 : 0)
				| (state.getValue(WallBlock.EAST_WALL) != WallSide.NONE ? 2 : 0)
				| (state.getValue(WallBlock.SOUTH_WALL) != WallSide.NONE ? 4 : 0)
				| (state.getValue(WallBlock.WEST_WALL) != WallSide.NONE ? 8 : 0);
	}

	private static BlockState junctionPost(BlockState state) {
		// Only a full cross (arms mask 15) is forced to have a post; other states keep the
		// inherited post value.
		return (shapeIndex(state) & 15) == 15 ? state.setValue(UP, true) : state;
	}

	@Override
	public BlockState getStateForPlacement(BlockPlaceContext context) {
		var state = super.getStateForPlacement(context);
		// A null from the inherited placement means placement is refused, and it is passed on
		// unchanged.
		return state == null ? null : connectedState(state, context.getLevel(), context.getClickedPos());
	}

	@Override
	protected BlockState updateShape(BlockState state, Direction direction, BlockState neighbor, LevelAccessor level,
			BlockPos pos, BlockPos neighborPos) {
		// Every face update also re-derives the diagonals, so a block placed in or removed from
		// one of the corner cells checked by connectsDiagonally updates this barrier's link at
		// once.
		return connectedState(super.updateShape(state, direction, neighbor, level, pos, neighborPos), level, pos);
	}

	@Override
	protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
		// Outline and collision share this shape, so collision is only as high as the 16-unit
		// boxes built here.
		return connectedShape(state);
	}

	@Override
	protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
		return connectedShape(state);
	}
}
