/*
 * Block half of the signal emitter: a POWERED state that outputs full redstone power, an entity
 * created per block, and a server ticker that refreshes POWERED from the entity each tick.
 * Placement records the placing player on the entity. Removal takes the entity's id out of the
 * frequency network while the entity still exists. Pistons cannot push it.
 */
package fr.calvotia.industrialfacilities.security;

import fr.calvotia.industrialfacilities.frequency.FrequencyNetwork;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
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
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.material.PushReaction;

/**
 * Redstone output driven by camera programs and lockdown terminals; its state lives in
 * {@link SignalEmitterEntity}, which writes POWERED.
 */
public class SignalEmitterBlock extends Block implements EntityBlock {
    /**
     * False in the default state, so a freshly placed emitter outputs nothing until its first
     * server tick decides otherwise.
     */
    public static final BooleanProperty POWERED = BooleanProperty.create("powered");

    public SignalEmitterBlock() {
        super(BlockBehaviour.Properties.of()
                .strength(3.0F, 15.0F)
                .sound(SoundType.METAL)
                .requiresCorrectToolForDrops());
        registerDefaultState(stateDefinition.any().setValue(POWERED, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(POWERED);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new SignalEmitterEntity(pos, state);
    }

    /**
     * Automation requests expire without any call, so the server re-reads the power every tick.
     */
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // No ticker on the client, so the client's POWERED only changes through the block updates
        // the server sends.
        return level.isClientSide ? null : (tickLevel, tickPos, tickState, entity) -> {
            // Entities of any other class are skipped without error.
            if (entity instanceof SignalEmitterEntity emitter) {
                emitter.updatePower();
            }
        };
    }

    @Override
    protected boolean isSignalSource(BlockState state) {
        // Always a signal source, so neighbours such as redstone dust connect to it even while
        // unpowered.
        return true;
    }

    /** Full strength on every side while POWERED. */
    @Override
    protected int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
        // getDirectSignal is not overridden, so the emitter gives no strong power through the
        // block it touches.
        return state.getValue(POWERED) ? 15 : 0;
    }

    @Override
    public PushReaction getPistonPushReaction(BlockState state) {
        // Lockdown links match the emitter by id and position, so pistons cannot move it.
        return PushReaction.BLOCK;
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // Server side only, and only players become creators.
        if (!level.isClientSide && placer instanceof Player player
                && level.getBlockEntity(pos) instanceof SignalEmitterEntity emitter) {
            // Server only; the client entity does not get the creator here.
            emitter.creator = player.getUUID();
            // setChanged marks the entity dirty so the new creator is saved with the chunk.
            emitter.setChanged();
        }
    }

    /**
     * Removes the emitter from its frequency network when the block is really replaced.
     */
    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean isMoving) {
        // Skipped on a state change such as POWERED; the entity is read before super removes it.
        if (!state.is(newState.getBlock()) && level instanceof ServerLevel serverLevel
                && level.getBlockEntity(pos) instanceof SignalEmitterEntity emitter) {
            // Uses the entity's instanceId, so the network entry is matched by both id and
            // position.
            FrequencyNetwork.remove(serverLevel, emitter.instanceId, pos);
        }
        super.onRemove(state, level, pos, newState, isMoving);
    }
}
