/*
 * Metal door blocks driven by redstone, whose motion is animated by a block entity on the lower
 * half. When a door is placed, it pairs with an adjacent unpaired door of the same facing by
 * giving the two doors mirrored hinges, forming a double door. After that, a signal at either door
 * drives both doors with one shared duration. A power change sets POWERED at once. Lifting styles
 * and zero-length motions also set OPEN at once, while swinging doors start the hinge entity and
 * leave OPEN to finishPivot. Doors that are IndustrialMetalDoorFireBlock instances stay unpowered
 * while FireAlarmControls blocks opening.
 */
package fr.calvotia.industrialfacilities.block;

import fr.calvotia.industrialfacilities.alarm.FireAlarmControls;
import fr.calvotia.industrialfacilities.door.DoorMotionConfig;
import fr.calvotia.industrialfacilities.door.IndustrialDoorSounds;
import fr.calvotia.industrialfacilities.door.IndustrialDoorStyle;
import fr.calvotia.industrialfacilities.door.IndustrialHingedDoorEntity;
import fr.calvotia.industrialfacilities.door.IndustrialMetalDoorContent;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockSetType;
import net.minecraft.world.level.block.state.properties.DoorHingeSide;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;

public class IndustrialMetalDoorBlock extends DoorBlock implements EntityBlock {
    /**
     * Chooses the motion duration, the sound and whether OPEN follows POWERED immediately (when
     * style.lifts() is true).
     */
    public final IndustrialDoorStyle style;

    /**
     * The plain door uses the LIGHT style.
     */
    public IndustrialMetalDoorBlock() {
        this(IndustrialDoorStyle.LIGHT);
    }

    /**
     * Only blast resistance comes from the style; the other properties are shared by every style.
     */
    protected IndustrialMetalDoorBlock(IndustrialDoorStyle style) {
        this(style, properties(style.blastResistance()));
    }

    protected IndustrialMetalDoorBlock(IndustrialDoorStyle style, Properties properties) {
        super(BlockSetType.IRON, properties);
        this.style = style;
    }

    /**
     * Only the lower half carries the block entity and the power logic, so these checks gate both.
     */
    public static boolean isMetalDoorBase(BlockState state) {
        return state.getBlock() instanceof IndustrialMetalDoorBlock
            && state.getValue(HALF) == DoubleBlockHalf.LOWER;
    }

    /**
     * The upper half gets no block entity.
     */
    @Override public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return isMetalDoorBase(state) ? new IndustrialHingedDoorEntity(pos, state) : null;
    }

    /**
     * The ticker runs only on the server, for the hinge entity type on a lower half; that type
     * check is what makes the cast below valid.
     */
    @Override public <T extends BlockEntity> BlockEntityTicker<T> getTicker(
            Level level,
            BlockState state,
            BlockEntityType<T> type) {
        if (level instanceof ServerLevel server
            && type == IndustrialMetalDoorContent.HINGE_TYPE
            && isMetalDoorBase(state)) {
            return (world, pos, current, be) -> ((IndustrialHingedDoorEntity) be).tick(server, current);
        }
        return null;
    }

    /**
     * Fetching with IMMEDIATE creates the lower half's block entity if it does not exist yet.
     */
    @Override protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        if (isMetalDoorBase(state)) {
            level.getChunkAt(pos).getBlockEntity(pos, LevelChunk.EntityCreationType.IMMEDIATE);
        }
    }

    /**
     * The door is always placed closed and unpowered, even if super saw a signal. The updatePower
     * call in setPlacedBy then opens it through applyPower with sound and animation. Null means
     * super rejected the placement.
     */
    @Override public BlockState getStateForPlacement(BlockPlaceContext context) {
        BlockState state = super.getStateForPlacement(context);
        return state == null ? null : state.setValue(OPEN, false).setValue(POWERED, false);
    }

    /**
     * Hardness is fixed at 5, and a piston push destroys the door.
     */
    protected static Properties properties(float blastResistance) {
        return Properties.of()
            .mapColor(MapColor.METAL)
            .strength(5.0F, blastResistance)
            .sound(SoundType.METAL)
            .requiresCorrectToolForDrops()
            .noOcclusion()
            .pushReaction(PushReaction.DESTROY);
    }

    /**
     * Pairing and power run on the server after super has placed the upper half. The door first
     * tries the neighbour on its opening side. If that fails it tries the opposite side, which
     * flips its own hinge when the join succeeds.
     */
    @Override
    public void setPlacedBy(
        Level level,
        BlockPos pos,
        BlockState state,
        @Nullable LivingEntity placer,
        ItemStack stack
    ) {
        super.setPlacedBy(level, pos, state, placer, stack);
        if (level.isClientSide()) {
            return;
        }
        BlockState lower = lowerHalf(level, pos);
        if (lower == null) {
            return;
        }
        if (partner(level, pos, lower) == null) {
            Direction side = openingSide(lower);
            if (!join(level, pos, lower, side)) {
                join(level, pos, lower, side.getOpposite());
            }
        }
        updatePower(level, pos);
    }

    /**
     * Replaces the inherited neighbour handling entirely: either half routes to the lower half's
     * updatePower, and vanilla's own toggle never runs.
     */
    @Override
    protected void neighborChanged(
        BlockState state,
        Level level,
        BlockPos pos,
        Block neighbor,
        BlockPos fromPos,
        boolean moving
    ) {
        if (!level.isClientSide()) {
            updatePower(level, state.getValue(HALF) == DoubleBlockHalf.LOWER ? pos : pos.below());
        }
    }

    /**
     * Returns the lower-half state only when the chunk is loaded, pos holds a metal door's lower
     * half, and the block above is the same block's upper half. In every other case it returns
     * null, which callers treat as "no complete door here".
     */
    @Nullable private static BlockState lowerHalf(Level level, BlockPos pos) {
        if (!level.hasChunkAt(pos)) {
            return null;
        }
        BlockState lower = level.getBlockState(pos);
        if (!(lower.getBlock() instanceof IndustrialMetalDoorBlock)
                || lower.getValue(HALF) != DoubleBlockHalf.LOWER) {
            return null;
        }
        BlockState upper = level.getBlockState(pos.above());
        return upper.is(lower.getBlock()) && upper.getValue(HALF) == DoubleBlockHalf.UPPER ? lower : null;
    }

    /**
     * Gives the side away from the hinge. Example: facing north, hinge LEFT gives east (north
     * turned clockwise).
     */
    private static Direction openingSide(BlockState lower) {
        Direction facing = lower.getValue(FACING);
        return lower.getValue(HINGE) == DoorHingeSide.LEFT
            ? facing.getClockWise()
            : facing.getCounterClockWise();
    }

    /**
     * A partner sits on this door's opening side, has the same facing, and has its own opening
     * side pointing back. Example: a north-facing LEFT door at x and a north-facing RIGHT door at
     * x+1 are partners of each other.
     */
    @Nullable private static BlockPos partner(Level level, BlockPos pos, BlockState lower) {
        Direction side = openingSide(lower);
        BlockPos adjacent = pos.relative(side);
        BlockState other = lowerHalf(level, adjacent);
        return other != null
            && other.getValue(FACING) == lower.getValue(FACING)
            && openingSide(other) == side.getOpposite()
            ? adjacent
            : null;
    }

    /**
     * Fails if the neighbour is not a complete door, faces another way, or already has a partner.
     * The hinge is chosen so that side becomes this door's opening side, and the neighbour gets
     * the opposite hinge so its opening side points back. Example: facing north, side east gives
     * LEFT here and RIGHT there.
     */
    private static boolean join(Level level, BlockPos pos, BlockState lower, Direction side) {
        BlockPos adjacent = pos.relative(side);
        BlockState other = lowerHalf(level, adjacent);
        Direction facing = lower.getValue(FACING);
        if (other == null || other.getValue(FACING) != facing || partner(level, adjacent, other) != null) {
            return false;
        }
        DoorHingeSide hinge = side == facing.getClockWise()
            ? DoorHingeSide.LEFT
            : DoorHingeSide.RIGHT;
        level.setBlock(pos, lower.setValue(HINGE, hinge), Block.UPDATE_CLIENTS);
        level.setBlock(adjacent, other.setValue(
            HINGE,
            hinge == DoorHingeSide.LEFT ? DoorHingeSide.RIGHT : DoorHingeSide.LEFT
        ), Block.UPDATE_CLIENTS);
        return true;
    }

    /**
     * The pair counts as powered if any of the four halves sees a signal, unless either door is
     * alarm-locked. Both doors get the same target and the same tick count so they move together.
     */
    protected static void updatePower(Level level, BlockPos pos) {
        BlockState lower = lowerHalf(level, pos);
        if (lower == null) {
            return;
        }
        BlockPos other = partner(level, pos, lower);
        boolean powered = receivesSignal(level, pos) || other != null && receivesSignal(level, other);
        if (powered
            && level instanceof ServerLevel server
            && (lockedByAlarm(server, pos, lower)
                || other != null && lockedByAlarm(server, other, level.getBlockState(other)))) {
            powered = false;
        }
        int ticks = motionTicks(level, pos, lower, powered);
        applyPower(level, pos, powered, ticks);
        if (other != null) {
            applyPower(level, other, powered, ticks);
        }
    }

    /**
     * Uses the longer duration of the pair so both doors finish together. The cast requires state
     * to be a metal door.
     */
    public static int motionTicks(Level level, BlockPos pos, BlockState state, boolean opening) {
        IndustrialMetalDoorBlock block = (IndustrialMetalDoorBlock) state.getBlock();
        int own = DoorMotionConfig.ticks(block.style, true, opening);
        BlockPos adjacent = partner(level, pos, state);
        if (adjacent == null) {
            return own;
        }
        IndustrialMetalDoorBlock other = (IndustrialMetalDoorBlock) level.getBlockState(adjacent).getBlock();
        return Math.max(own, DoorMotionConfig.ticks(other.style, true, opening));
    }

    /**
     * Commits OPEN at the end of a swing only if POWERED still equals the target. It returns false
     * if the power flipped mid-motion, the door is gone, or setBlock fails.
     */
    public static boolean finishPivot(Level level, BlockPos pos, boolean opening) {
        BlockState lower = lowerHalf(level, pos);
        if (lower == null || lower.getValue(POWERED) != opening) {
            return false;
        }
        BlockState updated = lower.setValue(OPEN, opening);
        if (!level.setBlock(pos, updated, Block.UPDATE_CLIENTS)) {
            return false;
        }
        doorGameEvent(level, pos, updated, opening);
        return true;
    }

    /**
     * Only fire doors can be locked. Both the lower and upper positions are checked.
     */
    private static boolean lockedByAlarm(ServerLevel level, BlockPos pos, BlockState state) {
        return state.getBlock() instanceof IndustrialMetalDoorFireBlock
            && FireAlarmControls.blocksOpening(level, pos, pos.above());
    }

    /**
     * A signal next to either half powers the door.
     */
    private static boolean receivesSignal(Level level, BlockPos pos) {
        return level.hasNeighborSignal(pos) || level.hasNeighborSignal(pos.above());
    }

    /**
     * Does nothing when POWERED already matches, so repeated updates do not restart motion. moved
     * is read before the update. Example: a swinging door that was still opening (POWERED true,
     * OPEN false) loses power, so moved is false and it gets no sound or animation. Game events
     * fire here only when OPEN already reached the target; otherwise finishPivot sends them.
     */
    private static void applyPower(Level level, BlockPos pos, boolean powered, int ticks) {
        BlockState lower = level.getBlockState(pos);
        if (!(lower.getBlock() instanceof IndustrialMetalDoorBlock door)
                || lower.getValue(HALF) != DoubleBlockHalf.LOWER) {
            return;
        }
        boolean moved = lower.getValue(OPEN) != powered;
        boolean changesTarget = lower.getValue(POWERED) != powered;
        if (!changesTarget) {
            return;
        }
        BlockState updated = lower.setValue(POWERED, powered);
        if (door.style.lifts() || ticks == 0) {
            updated = updated.setValue(OPEN, powered);
        }
        if (!level.setBlock(pos, updated, Block.UPDATE_CLIENTS) || !moved) {
            return;
        }
        if (ticks > 0 && level.getBlockEntity(pos) instanceof IndustrialHingedDoorEntity hinge) {
            hinge.begin(powered, ticks);
        }
        level.playSound(null, pos, IndustrialDoorSounds.event(door.style, true, powered), SoundSource.BLOCKS, 0.80F, 1.0F);
        if (updated.getValue(OPEN) == powered) {
            doorGameEvent(level, pos, updated, powered);
        }
    }

    private static void doorGameEvent(Level level, BlockPos pos, BlockState state, boolean opening) {
        level.gameEvent(opening ? GameEvent.BLOCK_OPEN : GameEvent.BLOCK_CLOSE, pos, GameEvent.Context.of(state));
    }
}
