/*
 * Floor base of an energy barrier. Placing it or changing a neighbour schedules a one-tick pass,
 * and removing it runs the pass at once. The pass, refresh, collects every base in the rows around
 * the changed spot and calls EnergyBarrierManager.update on each. The block itself only keeps AXIS
 * aligned with neighbouring parts, through connected, and lights up while ACTIVE.
 */
package fr.calvotia.industrialfacilities.block;

import fr.calvotia.industrialfacilities.energybarrier.EnergyBarrierManager;

import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.material.MapColor;

/**
 * Floor module of an energy barrier. A row of bases between two pillars of equal height carries
 * the field; ACTIVE and AXIS are written by EnergyBarrierManager, and any change to a base or a
 * pillar runs the manager again for the rows it touches.
 */
public class EnergyBarrierBaseBlock extends Block {
	public static final BooleanProperty ACTIVE = BooleanProperty.create("active");
	public static final EnumProperty<Direction.Axis> AXIS = BlockStateProperties.HORIZONTAL_AXIS;

	public EnergyBarrierBaseBlock() {
		super(Properties.of().mapColor(MapColor.METAL).strength(3.0F, 6.0F).sound(SoundType.METAL)
				.requiresCorrectToolForDrops().lightLevel(state -> state.getValue(ACTIVE) ? 7 : 0));
		registerDefaultState(stateDefinition.any().setValue(ACTIVE, false).setValue(AXIS, Direction.Axis.X));
	}

	@Override
	protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
		builder.add(ACTIVE, AXIS);
	}

	/**
	 * Turns AXIS towards the neighbouring bases or pillars. The current axis wins when both axes
	 * have some, so a running row keeps the axis the manager gave it.
	 */
	public static BlockState connected(BlockState state, BlockGetter level, BlockPos pos) {
		Direction.Axis axis = state.getValue(AXIS);
		// HORIZONTAL_AXIS has only X and Z, so the other axis is the remaining one.
		Direction.Axis other = axis == Direction.Axis.X ? Direction.Axis.Z : Direction.Axis.X;
		// Example: a base on X with parts to the north and south but none to the east or west
		// switches to Z; with parts along both axes it stays on X.
		return !links(level, pos, axis) && links(level, pos, other) ? state.setValue(AXIS, other) : state;
	}

	private static boolean links(BlockGetter level, BlockPos pos, Direction.Axis axis) {
		// Looks at both sides along the axis; a single neighbouring base or pillar is enough.
		Direction forward = axis == Direction.Axis.X ? Direction.EAST : Direction.SOUTH;
		return isPart(level.getBlockState(pos.relative(forward))) || isPart(level.getBlockState(pos.relative(forward.getOpposite())));
	}

	private static boolean isPart(BlockState state) {
		return state.getBlock() instanceof EnergyBarrierBaseBlock || state.getBlock() instanceof EnergyBarrierPillarBlock;
	}

	@Override
	public BlockState getStateForPlacement(BlockPlaceContext context) {
		// Without neighbours the row runs across the player's view.
		BlockState state = defaultBlockState().setValue(AXIS, context.getHorizontalDirection().getClockWise().getAxis());
		// Then snaps to any neighbours, so a base placed beside a row takes the row's axis even
		// against the player's view.
		return connected(state, context.getLevel(), context.getClickedPos());
	}

	@Override
	protected BlockState updateShape(BlockState state, Direction direction, BlockState neighbor, LevelAccessor level,
			BlockPos pos, BlockPos neighborPos) {
		// Runs on every neighbour shape update, so the axis follows parts placed or removed beside
		// the base.
		return connected(state, level, pos);
	}

	@Override
	protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState old, boolean moving) {
		super.onPlace(state, level, pos, old, moving);
		// The manager's own ACTIVE/AXIS rewrites keep the block and do not start a new pass.
		if (!level.isClientSide && !old.is(this))
			level.scheduleTick(pos, this, 1);
	}

	@Override
	protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighbor, BlockPos from, boolean moving) {
		// Redstone and neighbouring parts are read one tick later, outside the update chain.
		if (!level.isClientSide)
			level.scheduleTick(pos, this, 1);
	}

	@Override
	protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
		// false because this position is a base, so no walk down a pillar is needed.
		refresh(level, pos, false);
	}

	@Override
	protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean isMoving) {
		super.onRemove(state, level, pos, newState, isMoving);
		// The base is already gone here, so the rows on either side lose their field at once.
		if (!state.is(newState.getBlock()) && level instanceof ServerLevel serverLevel)
			refresh(serverLevel, pos, false);
	}

	/**
	 * Runs the manager for every base of each row the changed position may belong to, anchor
	 * first: the anchor rewrites the field and the other bases switch off when their row is gone.
	 * A pillar position is first followed down to its foot, which stands between the rows.
	 */
	static void refresh(ServerLevel level, BlockPos pos, boolean pillar) {
		// For a pillar, walks down while the block below is still a pillar, at most MAX_HEIGHT + 1
		// steps, to reach its foot.
		BlockPos foot = pos;
		for (int i = 0; pillar && i <= EnergyBarrierManager.MAX_HEIGHT
				&& level.getBlockState(foot.below()).getBlock() instanceof EnergyBarrierPillarBlock; i++)
			foot = foot.below();
		// The LinkedHashSet drops bases reached from several starts and keeps the order in which
		// they were found.
		Set<BlockPos> bases = new LinkedHashSet<>();
		// Rows run along X (EAST) or Z (SOUTH); both are scanned because the spot may touch either
		// kind.
		for (Direction along : new Direction[] { Direction.EAST, Direction.SOUTH }) {
			Direction back = along.getOpposite();
			// Example: after removing the middle of three bases in an east row, the foot is now
			// air; the starts west and east of it are bases, each is its own anchor, and each side
			// becomes a row of one.
			for (BlockPos start : new BlockPos[] { foot.relative(back), foot, foot.relative(along) }) {
				if (!isBase(level, start))
					continue;
				BlockPos anchor = start;
				// Walks back to the first base of the row, capped at MAX_WIDTH + 1 steps.
				for (int i = 0; i <= EnergyBarrierManager.MAX_WIDTH && isBase(level, anchor.relative(back)); i++)
					anchor = anchor.relative(back);
				// Collects at most MAX_WIDTH + 1 consecutive bases, counting the anchor at i = 0.
				for (int i = 0; i <= EnergyBarrierManager.MAX_WIDTH && isBase(level, anchor.relative(along, i)); i++)
					bases.add(anchor.relative(along, i));
			}
		}
		// Each base gets its own update, and a row's anchor comes before the rest of that row.
		for (BlockPos base : bases)
			EnergyBarrierManager.update(level, base);
	}

	private static boolean isBase(ServerLevel level, BlockPos pos) {
		// hasChunkAt keeps the scans inside loaded chunks; a position in an unloaded chunk counts
		// as no base, which ends a row there.
		return level.hasChunkAt(pos) && level.getBlockState(pos).getBlock() instanceof EnergyBarrierBaseBlock;
	}
}
