/*
 * Defines the invisible block that industrial door cells are made of. Each one carries a ticking
 * IndustrialDoorEntity, and the controller flag decides whether using it assembles or configures
 * the door. Block state holds facing, active, open, rail and vertical flags, plus a frame rotation
 * on states that declare it. facing(), plane() and withPlane() go through the block's own
 * facingProperty(), which a subclass may override. Removing a member breaks the whole door through
 * IndustrialDoorManager, while an unassembled controller only clears its access links. Hardness,
 * blast resistance, sound and light come from the style.
 */
package fr.calvotia.industrialfacilities.door;

import fr.calvotia.industrialfacilities.access.AccessDoorService;
import fr.calvotia.industrialfacilities.access.ui.AccessMenus;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.BlockHitResult;

/** Invisible block of an industrial door; controller variants assemble and configure the door. */
public class IndustrialDoorBlock extends Block implements EntityBlock {
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final BooleanProperty ACTIVE = BooleanProperty.create("active");
    public static final BooleanProperty OPEN = BooleanProperty.create("open");
    public static final BooleanProperty RAIL = BooleanProperty.create("rail");
    public static final BooleanProperty VERTICAL = BooleanProperty.create("vertical");
    // Optional frame rotation flag; only states that carry it store the plane's rotation (see withPlane).
    protected static final BooleanProperty FRAME_ROTATED = BooleanProperty.create("frame_rotated");

    /** Whether this block acts as the door's controller. */
    public final boolean controller;
    /**
     * True only for the DARK style. It is derived from style in the constructor.
     */
    public final boolean dark;
    public final IndustrialDoorStyle style;

    /**
     * Uses the LIGHT style.
     */
    public IndustrialDoorBlock(boolean controller) {
        this(controller, false);
    }

    public IndustrialDoorBlock(boolean controller, boolean dark) {
        this(controller, dark
                ? IndustrialDoorStyle.DARK
                : IndustrialDoorStyle.LIGHT);
    }

    public IndustrialDoorBlock(boolean controller, IndustrialDoorStyle style) {
        // Hardness is fixed at 4, and blast resistance comes from the style. IRIS sounds like
        // stone, every other style like metal. Light level is 12 only when a state is both ACTIVE
        // and RAIL.
        super(BlockBehaviour.Properties.of()
                .strength(4.0F, style.blastResistance())
                .sound(style == IndustrialDoorStyle.IRIS ? SoundType.STONE : SoundType.METAL)
                .requiresCorrectToolForDrops()
                .lightLevel(state -> state.getValue(ACTIVE) && state.getValue(RAIL) ? 12 : 0)
        );
        this.controller = controller;
        this.style = style;
        this.dark = style == IndustrialDoorStyle.DARK;
        // The default state faces south and is inactive, closed, not a rail, and vertical.
        // facingProperty() is virtual and runs during this constructor, before subclass fields are
        // set, so an override must not read them.
        registerDefaultState(stateDefinition.any()
                .setValue(facingProperty(), Direction.SOUTH)
                .setValue(ACTIVE, false)
                .setValue(OPEN, false)
                .setValue(RAIL, false)
                .setValue(VERTICAL, true));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(facingProperty(), ACTIVE, OPEN, RAIL, VERTICAL);
    }

    protected DirectionProperty facingProperty() { return FACING; }

    /** The facing of a door blockstate, read from the block's own facing property. */
    public static Direction facing(BlockState state) {
        // The cast requires the state's block to be an IndustrialDoorBlock or a subclass.
        return state.getValue(((IndustrialDoorBlock) state.getBlock()).facingProperty());
    }

    /** The panel plane: {@link #facing} plus the optional frame rotation flag. */
    public static IndustrialDoorPlane plane(BlockState state) {
        // States without FRAME_ROTATED read as unrotated.
        return IndustrialDoorPlane.of(facing(state), state.hasProperty(FRAME_ROTATED)
                && state.getValue(FRAME_ROTATED));
    }

    /**
     * Writes a plane into the state; the rotation is dropped when the state has no frame flag.
     */
    static BlockState withPlane(BlockState state, IndustrialDoorPlane plane) {
        // Same cast requirement as facing(). Setting facing first means the rotation flag is
        // written on the updated state.
        state = state.setValue(((IndustrialDoorBlock) state.getBlock()).facingProperty(),
                plane.facing());
        return state.hasProperty(FRAME_ROTATED)
                ? state.setValue(FRAME_ROTATED, plane.rotated())
                : state;
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The door faces the placing player: placing while looking north gives a south-facing
        // block.
        return defaultBlockState()
                .setValue(facingProperty(), context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) { return RenderShape.INVISIBLE; }

    @Override public BlockEntity newBlockEntity(
            BlockPos pos, BlockState state) { return new IndustrialDoorEntity(pos, state); }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity entity, ItemStack stack) {
        super.setPlacedBy(level, pos, state, entity, stack);
        // The placer's UUID is recorded only on the server and only for players. setChanged marks
        // the entity for saving.
        if (!level.isClientSide && entity instanceof Player player
                && level.getBlockEntity(pos) instanceof IndustrialDoorEntity door) {
            door.placedBy = player.getUUID();
            door.setChanged();
        }
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(
            Level level, BlockState state, BlockEntityType<T> type) {
        // A ticker is given only for the door entity type; any other type gets none.
        return type == IndustrialDoorContent.TYPE
                ? (world, pos, blockState, door) -> IndustrialDoorEntity.tick(world, pos, blockState, (IndustrialDoorEntity) door)
                : null;
    }

    @Override protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (controller && !level.isClientSide
                && level.getBlockEntity(pos) instanceof IndustrialDoorEntity door) {
            // size > 0 marks an assembled door. Sneaking on it opens the access menu when
            // AccessDoorService allows, and otherwise shows a refusal message in the action bar.
            if (door.size > 0 && player.isShiftKeyDown()) {
                if (AccessDoorService.canConfigure(player, door)) {
                    AccessMenus.openDoor(player, door);
                } else {
                    player.displayClientMessage(Component.literal(
                            "Seul le créateur des terminaux liés peut configurer cette porte."), true);
                }
                return InteractionResult.CONSUME;
            }
            int previousSize = door.size;
            // An already assembled controller is not reassembled; otherwise the result of assemble
            // decides.
            boolean assembled = previousSize > 0 || IndustrialDoorManager.assemble((ServerLevel) level, pos);
            // Previously assembled gives "busy". An unassembled door that assembles gives
            // "assembled". A failed assembly gives "jaw_invalid" for JAW and "invalid" for any
            // other style. The message key is door.industrial_facilities.<status>, with size and
            // height read after assembly.
            String status = previousSize > 0 ? "busy"
                    : assembled ? "assembled"
                    : style == IndustrialDoorStyle.JAW ? "jaw_invalid" : "invalid";
            player.displayClientMessage(Component.translatable("door.industrial_facilities." + status,
                    door.size, door.height()), true);
        }
        // Controllers report success on both sides, including after a status message.
        // Non-controller blocks pass, leaving the interaction to other handlers.
        return controller ? InteractionResult.sidedSuccess(level.isClientSide) : InteractionResult.PASS;
    }

    /**
     * An unassembled controller only clears its access links; any other door block breaks the
     * door it belongs to.
     */
    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // State changes within the same block, such as toggling OPEN, are skipped, and teardown
        // runs only on the server.
        if (!state.is(newState.getBlock()) && level instanceof ServerLevel server) {
            BlockEntity blockEntity = level.getBlockEntity(pos);
            // A controller with no door entity or size 0 counts as unassembled; any other member,
            // or an assembled controller, breaks the door.
            if (controller && (!(blockEntity instanceof IndustrialDoorEntity door) || door.size == 0)) {
                // Passes the entity's instance id when a door entity exists, and null otherwise.
                AccessDoorService.clearControllerLinks(server, pos, blockEntity instanceof IndustrialDoorEntity old ? old.doorInstanceId : null);
            } else if (blockEntity instanceof IndustrialDoorEntity door) {
                IndustrialDoorManager.breakMember(server, door);
            }
        }
        // super runs after the teardown, so the block entity can still be read above.
        super.onRemove(state, level, pos, newState, movedByPiston);
    }

    /** Pistons cannot push door blocks. */
    @Override
    public PushReaction getPistonPushReaction(BlockState state) {
        return PushReaction.BLOCK;
    }

    /**
     * Only controller blocks connect to redstone.
     */
    @Override public boolean canConnectRedstone(BlockState state, BlockGetter level, BlockPos pos, Direction side) { return controller; }
}
