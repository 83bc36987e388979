/*
 * Keeps a lift door's opening fraction between 0 (closed) and 1 (open) and steps it each tick
 * toward the target given by the block's OPEN property. On the server a step only happens while
 * the matching upper half sits above. A closing door is held while an entity is in the panel's
 * path, and each change to progress or the paused flag is saved and sent to clients. Clients step
 * on their own but stop while the synced paused flag is set. On chunk load, metal door bases get a
 * tick scheduled so doors left mid-motion carry on.
 */
package fr.calvotia.industrialfacilities.door;

import fr.calvotia.industrialfacilities.block.IndustrialLiftDoorBlock;
import fr.calvotia.industrialfacilities.block.IndustrialMetalDoorBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.ChunkEvent;

/**
 * Tracks the opening progress of a metal lift door.
 *
 * <p>The progress is saved with the block entity and synced to clients. A closing door pauses while a
 * living, non-spectator entity stands in the path of its panel.</p>
 */
@EventBusSubscriber(modid = "industrial_facilities")
public final class IndustrialLiftDoorEntity extends BlockEntity {
    public float progress;
    public float previousProgress;
    private boolean paused;

    public IndustrialLiftDoorEntity(BlockPos pos, BlockState state) {
        super(IndustrialMetalDoorContent.LIFT_TYPE, pos, state);
        // Start at rest on whichever end matches OPEN, so a newly created entity shows no motion.
        progress = previousProgress = state.getValue(DoorBlock.OPEN) ? 1.0F : 0.0F;
    }

    /**
     * Schedules a tick for every metal door base in a freshly loaded server chunk.
     */
    @SubscribeEvent
    public static void loadExistingDoors(ChunkEvent.Load event) {
        // Only server levels with fully loaded chunks are scanned; other loads are ignored.
        if (!(event.getLevel() instanceof ServerLevel level) || !(event.getChunk() instanceof LevelChunk chunk)) {
            return;
        }

        // A one-tick delay wakes each door base soon after loading; immutable() gives the
        // scheduler a position it can keep.
        chunk.findBlocks(
                IndustrialMetalDoorBlock::isMetalDoorBase,
                (pos, state) -> level.scheduleTick(pos.immutable(), state.getBlock(), 1)
        );
    }

    public void tick(Level level, BlockState state) {
        // Snapshot before any step, so the value before the latest step is kept even when nothing
        // moves.
        previousProgress = progress;
        boolean opening = state.getValue(DoorBlock.OPEN);
        // A door at its target does nothing, but a paused one keeps ticking so it can notice when
        // the obstruction has cleared.
        if (progress == (opening ? 1 : 0) && !paused) {
            return;
        }

        int total = IndustrialMetalDoorBlock.motionTicks(level, worldPosition, state, opening);
        float expectedProgress = IndustrialDoorEntity.advance(progress, opening, total);
        if (level instanceof ServerLevel serverLevel) {
            // Only move while the upper half of this door is still in place.
            BlockState upperHalf = serverLevel.getBlockState(worldPosition.above());
            // Stop if the block above is not this door, or if it is this door's lower half, as
            // when doors are stacked.
            if (!upperHalf.is(state.getBlock()) || IndustrialLiftDoorBlock.isLower(upperHalf)) {
                return;
            }

            // An obstruction can only hold a closing door; opening is never blocked.
            boolean obstructed = expectedProgress < progress && obstructed(serverLevel, state, expectedProgress);
            // Act only when the paused flag flips or a free step really changes progress. A door
            // that stays blocked sends no further packets.
            if (obstructed != paused || (!obstructed && expectedProgress != progress)) {
                paused = obstructed;
                if (!paused) {
                    // While paused, progress stays where the blocked step found it.
                    progress = expectedProgress;
                }

                setChanged();
                // Same old and new state: this only asks for the block entity data to be resent to
                // clients.
                serverLevel.sendBlockUpdated(worldPosition, state, state, Block.UPDATE_CLIENTS);
            }
        } else if (!paused) {
            progress = expectedProgress;
        }
    }

    private boolean obstructed(ServerLevel level, BlockState state, float expectedProgress) {
        Direction facing = state.getValue(DoorBlock.FACING);
        // Progress spans two blocks, so the part inside the upper block is 2p - 1, clamped at 0.
        // For example, p = 0.75 gives 0.5 and p = 0.25 gives 0.
        VoxelShape upperShape = IndustrialLiftDoorBlock.panelShape(
                facing,
                Math.max(0.0F, 2.0F * expectedProgress - 1.0F)
        );
        AABB bounds = upperShape.bounds().move(worldPosition.above());
        // Sense only from the panel's bottom edge upward.
        double openingBottom = worldPosition.getY() + 2.0F * expectedProgress;
        bounds = bounds.setMinY(openingBottom);
        // Any living entity that is not a spectator counts; passing a null entity excludes none.
        return !level.getEntities((Entity) null, bounds, entity -> entity.isAlive() && !entity.isSpectator()).isEmpty();
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putFloat("Progress", progress);
        tag.putBoolean("Paused", paused);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // Keep the old value first, so a client receiving a sync goes from where it was to the new
        // value.
        previousProgress = progress;
        if (tag.contains("Progress")) {
            // Clamped to [0, 1]; without the key, the value from the block state in the
            // constructor stays.
            progress = Math.clamp(tag.getFloat("Progress"), 0.0F, 1.0F);
        }
        // A missing key reads as false, so older saves load unpaused.
        paused = tag.getBoolean("Paused");
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Sends the full tag, Progress and Paused included, when clients receive chunk data.
        return saveWithoutMetadata(registries);
    }

    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        // The packet carries getUpdateTag, which is what sendBlockUpdated in tick causes to be
        // sent.
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
