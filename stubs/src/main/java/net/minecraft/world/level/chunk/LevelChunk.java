// Stand-in for Minecraft's LevelChunk, written for this project from the way the mod calls it.
package net.minecraft.world.level.chunk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** A loaded chunk of a level: the non-air states and the block entities in it. */
public class LevelChunk extends ChunkAccess {
    private final Level level;
    private final Map<BlockPos, BlockState> states = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();

    public LevelChunk(Level level, ChunkPos pos) {
        super(pos);
        this.level = level;
    }

    public BlockState getBlockState(BlockPos pos) {
        BlockState state = states.get(pos);
        return state == null ? Blocks.AIR.defaultBlockState() : state;
    }

    /** Every non-air position of this chunk with its state. */
    public Map<BlockPos, BlockState> getBlockStates() { return Collections.unmodifiableMap(states); }

    /**
     * Stores the state and runs the block-change hooks (server: old onRemove, new onPlace; both
     * sides: block entity creation or state refresh). Returns the old state, or null when nothing
     * changed.
     */
    @Nullable
    public BlockState setBlockState(BlockPos pos, BlockState state, boolean moved) {
        // Only the state map and block entities change here; Minecraft's version also updates
        // heightmaps, lighting and section data and marks the chunk unsaved.
        pos = pos.immutable();
        BlockState old = getBlockState(pos);
        if (old == state) return null;
        store(pos, state);
        Block block = state.getBlock();
        if (!level.isClientSide) {
            old.onRemove(level, pos, state, moved);
        } else if (!old.is(block) && old.hasBlockEntity()) {
            removeBlockEntity(pos);
        }
        if (!getBlockState(pos).is(block)) return null;
        if (!level.isClientSide) state.onPlace(level, pos, old, moved);
        BlockState current = getBlockState(pos);
        if (current.hasBlockEntity()) {
            BlockEntity entity = getBlockEntity(pos, EntityCreationType.CHECK);
            if (entity != null && !entity.getType().isValid(current)) {
                removeBlockEntity(pos);
                entity = null;
            }
            if (entity == null) {
                createBlockEntity(pos, current);
            } else {
                entity.setBlockState(current);
            }
        }
        return old;
    }

    /** Puts a state without any hook (loading, client copies of server data). */
    public void store(BlockPos pos, BlockState state) {
        if (state.isAir()) {
            states.remove(pos);
        } else {
            states.put(pos.immutable(), state);
        }
    }

    @Nullable
    public BlockEntity getBlockEntity(BlockPos pos) { return getBlockEntity(pos, EntityCreationType.CHECK); }

    /** The entity at pos; IMMEDIATE builds it when the block should have one but does not. */
    @Nullable
    public BlockEntity getBlockEntity(BlockPos pos, EntityCreationType creation) {
        BlockEntity entity = blockEntities.get(pos);
        if (entity == null && creation != EntityCreationType.CHECK) {
            BlockState state = getBlockState(pos);
            if (state.hasBlockEntity()) entity = createBlockEntity(pos.immutable(), state);
        }
        return entity;
    }

    @Nullable
    private BlockEntity createBlockEntity(BlockPos pos, BlockState state) {
        BlockEntity entity = ((EntityBlock) state.getBlock()).newBlockEntity(pos, state);
        if (entity != null) addAndRegisterBlockEntity(entity);
        return entity;
    }

    public Map<BlockPos, BlockEntity> getBlockEntities() { return Collections.unmodifiableMap(blockEntities); }

    /** Adds the entity to this chunk and its level, then calls its onLoad. */
    public void addAndRegisterBlockEntity(BlockEntity entity) {
        setBlockEntity(entity);
        entity.onLoad();
    }

    /** Adds the entity without calling onLoad (used while loading a save). */
    public void setBlockEntity(BlockEntity entity) {
        // The entity is added even when the block at its position has no block entity, whereas
        // Minecraft's setBlockEntity skips it in that case.
        BlockPos pos = entity.getBlockPos();
        entity.setLevel(level);
        entity.clearRemoved();
        BlockEntity previous = blockEntities.put(pos, entity);
        if (previous != null && previous != entity) previous.setRemoved();
        level.onBlockEntityAdded(entity);
    }

    public void removeBlockEntity(BlockPos pos) {
        BlockEntity entity = blockEntities.remove(pos);
        if (entity != null) entity.setRemoved();
    }

    /** Calls output for every position whose state passes the filter. */
    public void findBlocks(Predicate<BlockState> filter, BiConsumer<BlockPos, BlockState> output) {
        for (Map.Entry<BlockPos, BlockState> e : new ArrayList<>(states.entrySet())) {
            if (filter.test(e.getValue())) output.accept(e.getKey(), e.getValue());
        }
    }

    public enum EntityCreationType { IMMEDIATE, CHECK }
}
