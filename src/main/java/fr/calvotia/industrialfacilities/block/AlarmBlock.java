/*
 * Alarm block that delegates its behaviour to AlarmBlockEntity. It forwards neighbour changes to
 * updatePower and runs the entity's tick on the server only. It also records the placing player as
 * automationOwner and opens AlarmMenu for players who may build. When the block is really
 * replaced, the entity's automation id and position are taken out of the FrequencyNetwork while
 * the entity still exists.
 */
package fr.calvotia.industrialfacilities.block;

import fr.calvotia.industrialfacilities.alarm.AlarmBlockEntity;
import fr.calvotia.industrialfacilities.alarm.AlarmMenu;
import fr.calvotia.industrialfacilities.frequency.FrequencyNetwork;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;

/**
 * Alarm block; sound, range and fire mode live in {@link AlarmBlockEntity}. POWERED mirrors the
 * entity's power and lights the block.
 */
public class AlarmBlock extends Block implements EntityBlock {
    public static final BooleanProperty POWERED = BooleanProperty.create("powered");

    public AlarmBlock() {
        // The light follows the POWERED state: level 10 when on and 0 when off, so every change of
        // that property relights the block.
        super(Properties.of().strength(3.0F, 6.0F).sound(SoundType.METAL).requiresCorrectToolForDrops()
                .lightLevel(state -> state.getValue(POWERED) ? 10 : 0));
        registerDefaultState(stateDefinition.any().setValue(POWERED, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(POWERED);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new AlarmBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Server only: the entity refreshes its power and listeners every few ticks.
        return level.isClientSide ? null : (tickLevel, tickPos, tickState, entity) -> {
            // The instanceof guard skips any other entity the ticker might be handed.
            if (entity instanceof AlarmBlockEntity alarm) {
                alarm.tick();
            }
        };
    }

    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighbor, BlockPos from, boolean moving) {
        // Any neighbour change re-reads power through the entity; the block keeps no power logic
        // of its own.
        if (level.getBlockEntity(pos) instanceof AlarmBlockEntity alarm) {
            alarm.updatePower();
        }
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // The placing player owns the alarm for camera automation.
        if (!level.isClientSide && placer instanceof Player player
                && level.getBlockEntity(pos) instanceof AlarmBlockEntity alarm) {
            alarm.automationOwner = player.getUUID();
            // setChanged marks the entity dirty so the new owner is saved with the chunk.
            alarm.setChanged();
        }
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // Spectators and players who may not build get no menu, but the click is still reported as
        // handled.
        if (player instanceof ServerPlayer server && player.mayBuild() && !player.isSpectator()
                && level.getBlockEntity(pos) instanceof AlarmBlockEntity alarm) {
            // alarm::writeMenu writes the extra data that travels with the open-menu packet to the
            // client's AlarmMenu.
            server.openMenu(new SimpleMenuProvider((id, inv, who) -> new AlarmMenu(id, inv, alarm),
                    Component.translatable(getDescriptionId())), alarm::writeMenu);
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean isMoving) {
        // A POWERED change keeps the block; only a real replacement leaves the frequency network.
        if (!state.is(newState.getBlock()) && level instanceof ServerLevel server
                && level.getBlockEntity(pos) instanceof AlarmBlockEntity alarm) {
            // Reads automationInstanceId from the entity, which is why this runs before
            // super.onRemove removes it.
            FrequencyNetwork.remove(server, alarm.automationInstanceId, pos);
        }
        super.onRemove(state, level, pos, newState, isMoving);
    }
}
