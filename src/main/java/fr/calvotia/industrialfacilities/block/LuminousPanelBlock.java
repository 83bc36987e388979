/*
 * Light-emitting panel blocks, each backed by a PanelBlockEntity and grouped into structures by
 * PanelStructure. Placement and neighbour changes schedule a one-tick refresh of the structure
 * rather than refreshing inline. On placement the placing player becomes the automation owner, and
 * the new panel copies text and direction from the first matching neighbour. Removal unregisters
 * the position from FrequencyNetwork, and a click by a player allowed to build opens PanelMenu.
 */
package fr.calvotia.industrialfacilities.block;

import fr.calvotia.industrialfacilities.frequency.FrequencyNetwork;
import fr.calvotia.industrialfacilities.panel.PanelBlockEntity;
import fr.calvotia.industrialfacilities.panel.PanelMenu;
import fr.calvotia.industrialfacilities.panel.PanelStructure;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.BlockHitResult;

public class LuminousPanelBlock extends Block implements EntityBlock {
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
    /**
     * Ranges from 0 to 15 and defaults to 15.
     */
    public static final IntegerProperty EDGES = IntegerProperty.create("edges", 0, 15);

    public LuminousPanelBlock() {
        this(false);
    }

    /**
     * thin turns off occlusion; the surface subclass passes true.
     */
    protected LuminousPanelBlock(boolean thin) {
        super(housingProperties(thin));
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(EDGES, 15));
    }

    /**
     * Light level is a constant 8 whatever the state.
     */
    private static Properties housingProperties(boolean thin) {
        Properties p = Properties.of().strength(3, 6).sound(SoundType.METAL)
            .requiresCorrectToolForDrops().lightLevel(s -> 8);
        return thin ? p.noOcclusion() : p;
    }

    /**
     * Returns false for this full block; the surface subclass returns true.
     */
    public boolean halfDepth() {
        return false;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) {
        b.add(FACING, EDGES);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext c) {
        // Visible face looks back at the player.
        return defaultBlockState().setValue(FACING, c.getHorizontalDirection().getOpposite());
    }

    @Override
    protected BlockState rotate(BlockState s, Rotation r) {
        return s.setValue(FACING, r.rotate(s.getValue(FACING)));
    }

    /**
     * Mirroring is expressed as the rotation it causes on FACING.
     */
    @Override
    protected BlockState mirror(BlockState s, Mirror m) {
        return rotate(s, m.getRotation(s.getValue(FACING)));
    }

    @Override
    public PushReaction getPistonPushReaction(BlockState s) {
        return PushReaction.BLOCK;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos p, BlockState s) {
        return new PanelBlockEntity(p, s);
    }

    /**
     * The owner is set only when a player placed the block. Only the first neighbour that matches
     * the structure and has a panel entity is copied; the loop returns after it.
     */
    @Override
    public void setPlacedBy(Level l, BlockPos p, BlockState s, LivingEntity entity, ItemStack stack) {
        super.setPlacedBy(l, p, s, entity, stack);
        if (l.isClientSide) {
            return;
        }
        if (entity instanceof Player player && l.getBlockEntity(p) instanceof PanelBlockEntity be) {
            be.automationOwner = player.getUUID();
            be.setChanged();
        }
        for (Direction d : PanelStructure.directions(s)) {
            BlockPos next = p.relative(d);
            if (!PanelStructure.matches(l, next, s) || !(l.getBlockEntity(next) instanceof PanelBlockEntity old)) {
                continue;
            }
            if (l.getBlockEntity(p) instanceof PanelBlockEntity be) {
                be.configure(old.text(), old.toRight());
            }
            return;
        }
    }

    /**
     * Runs only when the block actually becomes a different block, not on a state change. The
     * group is looked up before super removes the block entity. The panel's own instance is
     * removed only when it is not the controller, which avoids removing the same instance twice.
     */
    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState next, boolean moving) {
        if (!state.is(next.getBlock()) && level instanceof ServerLevel server) {
            PanelStructure group = PanelStructure.find(level, pos);
            PanelBlockEntity controller = group.valid() ? group.controller(level) : null;
            if (controller != null) {
                FrequencyNetwork.remove(server, controller.automationInstanceId, pos);
            }
            if (level.getBlockEntity(pos) instanceof PanelBlockEntity panel && panel != controller) {
                FrequencyNetwork.remove(server, panel.automationInstanceId, pos);
            }
        }
        super.onRemove(state, level, pos, next, moving);
    }

    /**
     * Refreshes the structure one tick later through tick rather than right away.
     */
    @Override
    protected void onPlace(BlockState s, Level l, BlockPos p, BlockState old, boolean moving) {
        super.onPlace(s, l, p, old, moving);
        if (!l.isClientSide) {
            l.scheduleTick(p, this, 1);
        }
    }

    @Override
    protected void neighborChanged(BlockState s, Level l, BlockPos p, Block neighbor, BlockPos from, boolean moving) {
        if (!l.isClientSide) {
            l.scheduleTick(p, this, 1);
        }
    }

    @Override
    protected void tick(BlockState s, ServerLevel l, BlockPos p, RandomSource random) {
        PanelStructure.refresh(l, p);
    }

    /**
     * The menu opens only for a non-spectator server player who may build. writeMenu supplies the
     * extra data sent with the menu. Success is returned on both sides, so the click is consumed
     * even when no menu opens.
     */
    @Override
    protected InteractionResult useWithoutItem(BlockState s, Level l, BlockPos p, Player player, BlockHitResult hit) {
        if (player instanceof ServerPlayer server && player.mayBuild() && !player.isSpectator()
                && l.getBlockEntity(p) instanceof PanelBlockEntity be) {
            server.openMenu(new SimpleMenuProvider((id, inv, who) -> new PanelMenu(id, inv, be),
                Component.translatable(getDescriptionId())), be::writeMenu);
        }
        return InteractionResult.sidedSuccess(l.isClientSide);
    }
}
