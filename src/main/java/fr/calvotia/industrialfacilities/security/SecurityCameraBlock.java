/*
 * Mounts a security camera on a wall, floor or ceiling, with two state properties: the horizontal
 * facing and the attached surface. Placement derives both from the clicked face, and setPlacedBy
 * then stores the placer as creator and sets a starting pitch for the mount. Each block gets a
 * SecurityCameraEntity, which ticks only on the server. Replacing the block removes the camera
 * from its frequency network, and using it opens the camera menu for players the entity allows to
 * configure.
 */
package fr.calvotia.industrialfacilities.security;

import fr.calvotia.industrialfacilities.camera.ui.CameraMenus;
import fr.calvotia.industrialfacilities.frequency.FrequencyNetwork;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.AttachFace;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The security camera block; its state lives in {@link SecurityCameraEntity}.
 */
public class SecurityCameraBlock extends Block implements EntityBlock {

    /**
     * Horizontal direction the camera points.
     */
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;

    /** The surface the camera was mounted on. */
    public static final EnumProperty<AttachFace> FACE = BlockStateProperties.ATTACH_FACE;

    public SecurityCameraBlock() {
        // Hardness 3 and blast resistance 15. noOcclusion is needed because the shape is smaller
        // than a full block and must not hide neighbouring faces.
        super(BlockBehaviour.Properties.of()
                .strength(3.0F, 15.0F)
                .sound(SoundType.METAL)
                .noOcclusion()
                .requiresCorrectToolForDrops());
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(FACE, AttachFace.WALL));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, FACE);
    }

    /**
     * Wall units face out of the clicked face; floor and ceiling units face the player.
     */
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Clicking the east face of a wall gives facing EAST with WALL. Clicking the top of a
        // block while looking south gives facing NORTH with FLOOR, so the camera points back
        // toward the player.
        Direction clicked = context.getClickedFace();
        Direction facing = clicked.getAxis().isHorizontal()
                ? clicked : context.getHorizontalDirection().getOpposite();
        AttachFace attach = clicked == Direction.UP ? AttachFace.FLOOR
                : clicked == Direction.DOWN ? AttachFace.CEILING : AttachFace.WALL;
        return defaultBlockState().setValue(FACING, facing).setValue(FACE, attach);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new SecurityCameraEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Returns no ticker on the client, so only the server instance runs tickServer.
        return level.isClientSide ? null : (tickLevel, tickPos, tickState, entity) -> {
            if (entity instanceof SecurityCameraEntity camera) {
                camera.tickServer();
            }
        };
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        // Only FACING turns; FACE stays as mounted.
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // Mirroring becomes the rotation that the mirror implies for the current facing.
        return rotate(state, mirror.getRotation(state.getValue(FACING)));
    }

    /** A centered box, the same for every orientation. */
    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Spans 2.9 to 13.1 pixels of 16 on each axis, a cube about 10.2 pixels wide.
        return Block.box(2.9D, 2.9D, 2.9D, 13.1D, 13.1D, 13.1D);
    }

    @Override
    public PushReaction getPistonPushReaction(BlockState state) {
        // Pistons cannot move the camera.
        return PushReaction.BLOCK;
    }

    /**
     * Removes the camera from its frequency network when the block is really replaced.
     */
    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean isMoving) {
        // Only a change to a different block unregisters the camera, so a state change such as
        // rotation keeps network membership. The entity is read before super.onRemove, which
        // removes the block entity.
        if (!state.is(newState.getBlock()) && level instanceof ServerLevel serverLevel
                && level.getBlockEntity(pos) instanceof SecurityCameraEntity camera) {
            FrequencyNetwork.remove(serverLevel, camera.instanceId, pos);
        }
        super.onRemove(state, level, pos, newState, isMoving);
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // Runs only on the server and only for players, so other placers leave creator unset. The
        // sweep epoch starts at the current game time.
        if (!level.isClientSide && placer instanceof Player player
                && level.getBlockEntity(pos) instanceof SecurityCameraEntity camera) {
            camera.creator = player.getUUID();
            camera.sweepEpoch = level.getGameTime();
            // Ceiling units start tilted down, floor units tilted up.
            camera.pitch = state.getValue(FACE) == AttachFace.CEILING ? 30.0F
                    : state.getValue(FACE) == AttachFace.FLOOR ? -15.0F : 0.0F;
            camera.sync();
        }
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // Players the camera rejects get no menu but still receive a success result, so the hand
        // swings either way.
        if (player instanceof ServerPlayer serverPlayer
                && level.getBlockEntity(pos) instanceof SecurityCameraEntity camera
                && camera.canConfigure(serverPlayer)) {
            CameraMenus.openCamera(serverPlayer, camera);
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }
}
