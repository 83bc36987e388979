/*
 * Block used for every part of a multi-block supervision console, and also the base of the display
 * variant. FACING, ROW and COLUMN describe each part's place in the grid, and each part gets its
 * own SupervisionConsoleEntity, ticked only on the server. Placing or clicking a part tries to
 * assemble the structure around it. Clicking an assembled console opens its menu, or steps through
 * pages or sectors on the front of the bottom row's end columns. Removing a part of an assembled
 * console asks its root to dismantle.
 */
package fr.calvotia.industrialfacilities.supervision;

import fr.calvotia.industrialfacilities.access.TerminalLinks;
import fr.calvotia.industrialfacilities.block.SupervisionDisplayBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.BlockHitResult;

/** All physical parts of one horizontal supervision console. */
public class SupervisionConsoleBlock extends Block implements EntityBlock {
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
    /**
     * A part state can hold rows 0 to 4 and columns 0 to 3.
     */
    public static final IntegerProperty ROW = IntegerProperty.create("row", 0, 4);
    public static final IntegerProperty COLUMN = IntegerProperty.create("column", 0, 3);

    public SupervisionConsoleBlock() {
        super(BlockBehaviour.Properties.of().strength(4f, 15f).sound(SoundType.METAL)
                .requiresCorrectToolForDrops().noOcclusion());
        // The default is row 0, column 1, facing north; placement changes only the facing.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH)
                .setValue(ROW, 0).setValue(COLUMN, 1));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, ROW, COLUMN);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext placement) {
        // The front faces the player who places it.
        return defaultBlockState().setValue(FACING, placement.getHorizontalDirection().getOpposite());
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new SupervisionConsoleEntity(pos, state);
    }

    @Override
    public PushReaction getPistonPushReaction(BlockState state) {
        return PushReaction.BLOCK;
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state,
                                                                  BlockEntityType<T> type) {
        // There is no ticker on the client. On the server only block entities of
        // SupervisionContent.TYPE are ticked, and the cast relies on that type check.
        return !level.isClientSide && type == SupervisionContent.TYPE
                ? (l, p, s, be) -> ((SupervisionConsoleEntity) be).tick((ServerLevel) l) : null;
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state,
                            LivingEntity placer, ItemStack stack) {
        // The placer is stored and synced first, then assembly is attempted with the placer as
        // owner.
        if (level instanceof ServerLevel server && placer instanceof Player player
                && level.getBlockEntity(pos) instanceof SupervisionConsoleEntity part) {
            part.placedBy = player.getUUID();
            part.sync();
            SupervisionConsoleEntity.assemble(server, pos, player.getUUID(), state.getValue(FACING));
        }
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        if (player instanceof ServerPlayer server) {
            // resolve finds the assembled console this part belongs to. If there is none, the
            // click itself attempts assembly with the clicking player as owner.
            SupervisionConsoleEntity console = SupervisionConsoleEntity.resolve(level, pos);
            if (console == null) {
                console = SupervisionConsoleEntity.assemble(server.serverLevel(), pos, player.getUUID(),
                        state.getValue(FACING));
                if (console == null) {
                    // The failure message key depends on whether this block is the display
                    // variant.
                    player.displayClientMessage(Component.translatable(
                            "gui.industrial_facilities.supervision." +
                                    (this instanceof SupervisionDisplayBlock ? "display_assemble" : "assemble")), true);
                    return InteractionResult.CONSUME;
                }
            }
            // The console is updated before any menu or page action, so those actions see current
            // data.
            console.update(server.serverLevel());
            if (console.isDisplay()) {
                SupervisionMenu.openDisplay(server, console);
                return InteractionResult.CONSUME;
            }
            BlockPos root = console.getBlockPos();
            // Columns are counted from the root along the console's right-hand side, which is
            // FACING turned counter-clockwise. For example, facing north the right side is west
            // (step x -1), so a part two blocks west of the root gives column (-2)(-1) = 2.
            Direction right = console.getBlockState().getValue(FACING).getCounterClockWise();
            int column = (pos.getX() - root.getX()) * right.getStepX()
                    + (pos.getZ() - root.getZ()) * right.getStepZ();
            // Only the front face of the bottom row at the first or last column works as a page or
            // sector button; any other click opens the console menu.
            if (root.getY() + console.bottomRow() == pos.getY()
                    && hit.getDirection() == state.getValue(FACING)
                    && (column == console.firstColumn() || column == console.lastColumn())) {
                // The first column steps back and the last steps forward. Sneaking turns pages;
                // otherwise the sector changes.
                int direction = column == console.firstColumn() ? -1 : 1;
                if (player.isShiftKeyDown()) console.turnPage(direction);
                else console.turnSector(server.serverLevel(), direction);
            } else {
                SupervisionMenu.openConsole(server, console);
            }
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState next, boolean moving) {
        // Only a real block change counts, not a state change of the same block. The root entity
        // is read only if its position is loaded, and only a root with a consoleId is dismantled,
        // given the removed position.
        if (!state.is(next.getBlock()) && level instanceof ServerLevel server
                && level.getBlockEntity(pos) instanceof SupervisionConsoleEntity part) {
            BlockEntity base = part.root != null && TerminalLinks.loaded(server, part.root)
                    ? level.getBlockEntity(part.root) : null;
            if (base instanceof SupervisionConsoleEntity console && console.consoleId != null) {
                console.dismantle(server, pos);
            }
        }
        // The parent call removes this block entity when the block changes, so the part has to be
        // read before it.
        super.onRemove(state, level, pos, next, moving);
    }
}
