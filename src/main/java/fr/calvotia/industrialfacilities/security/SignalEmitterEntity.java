/*
 * Stores the emitter's instance id and creator, saves both, and on the server computes POWERED
 * from two sources: the terminal control data and the automation outputs. The block's ticker calls
 * updatePower every tick. The block reads instanceId when it removes the emitter from the
 * frequency network.
 */
package fr.calvotia.industrialfacilities.security;

import fr.calvotia.industrialfacilities.access.TerminalControlData;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Signal emitter block entity. It keeps the id that links, programs and the frequency network
 * know it by, and its creator.
 */
public class SignalEmitterEntity extends BlockEntity {
    /**
     * Random at construction; a loaded tag replaces it, so a saved emitter keeps the same id
     * across reloads.
     */
    public UUID instanceId = UUID.randomUUID();
    /**
     * Stays null unless a player placed the block, and then nothing is saved under Creator.
     */
    public UUID creator;

    public SignalEmitterEntity(BlockPos pos, BlockState state) {
        super(SecurityContent.EMITTER_TYPE, pos, state);
    }

    /**
     * Powered while a lockdown circuit powers this emitter or a camera program's "emitter" output
     * request is unexpired. Server only.
     */
    public void updatePower() {
        if (!(level instanceof ServerLevel server)) return;
        // Either source is enough. Because of the short-circuit, the automation lookup is skipped
        // whenever the terminal control data already powers the emitter.
        boolean active = TerminalControlData.get(server).powers(this)
                || AutomationOutputs.active(server, worldPosition, "emitter", instanceId);
        // Flag 3 notifies neighbours and sends the change to clients. The state is only written
        // when it actually differs.
        if (getBlockState().getValue(SignalEmitterBlock.POWERED) != active)
            level.setBlock(worldPosition, getBlockState().setValue(SignalEmitterBlock.POWERED, active), 3);
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putUUID("InstanceId", instanceId);
        if (creator != null) tag.putUUID("Creator", creator);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // A missing instance id gets a fresh random one.
        instanceId = tag.hasUUID("InstanceId") ? tag.getUUID("InstanceId") : UUID.randomUUID();
        // A tag without Creator clears any creator the entity held before loading.
        creator = tag.hasUUID("Creator") ? tag.getUUID("Creator") : null;
    }
}
