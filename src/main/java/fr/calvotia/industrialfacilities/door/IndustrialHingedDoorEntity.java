/*
 * Runs a server-side countdown for a hinged door. Each tick compares the POWERED target with the
 * OPEN state and starts or restarts a timed motion through begin. Once the count runs down, it
 * asks IndustrialMetalDoorBlock to commit the pivot. The countdown and direction are saved so that
 * a reload resumes the motion.
 */
package fr.calvotia.industrialfacilities.door;

import fr.calvotia.industrialfacilities.block.IndustrialMetalDoorBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public final class IndustrialHingedDoorEntity extends BlockEntity {
    /**
     * -1 means no motion in progress.
     */
    private int remaining = -1;
    private boolean requestedOpen;

    public IndustrialHingedDoorEntity(BlockPos pos, BlockState state) {
        super(IndustrialMetalDoorContent.HINGE_TYPE, pos, state);
    }

    public void begin(boolean opening, int ticks) {
        requestedOpen = opening;
        remaining = ticks;
        setChanged();
    }

    public void tick(ServerLevel level, BlockState state) {
        boolean open = state.getValue(DoorBlock.POWERED);
        // The door already matches its power, so any pending countdown is dropped.
        if (open == state.getValue(DoorBlock.OPEN)) {
            if (remaining != -1) {
                remaining = -1;
                setChanged();
            }
            return;
        }

        // Starts when idle or when power reverses mid-motion, taking a fresh duration from
        // motionTicks. Example: 3 ticks counts 3, 2, 1 and commits on the third tick, while 0
        // commits on the first.
        if (remaining < 0 || requestedOpen != open) {
            begin(open, IndustrialMetalDoorBlock.motionTicks(level, worldPosition, state, open));
        }

        // Commit the pivot on the final tick; otherwise keep counting down.
        if (remaining <= 1 && IndustrialMetalDoorBlock.finishPivot(level, worldPosition, open)) {
            remaining = -1;
        } else if (remaining > 1) {
            remaining--;
        }
        setChanged();
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider lookup) {
        super.saveAdditional(tag, lookup);
        tag.putInt("Remaining", remaining);
        tag.putBoolean("RequestedOpen", requestedOpen);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider lookup) {
        super.loadAdditional(tag, lookup);
        // Clamping keeps a stored count between -1 and MAX_TICKS; a missing tag means idle.
        remaining = tag.contains("Remaining") ? Math.clamp(tag.getInt("Remaining"), -1, DoorMotionConfig.MAX_TICKS) : -1;
        requestedOpen = tag.getBoolean("RequestedOpen");
    }
}
