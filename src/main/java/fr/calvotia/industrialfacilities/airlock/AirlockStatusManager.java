/*
 * Works out an airlock controller's status from its block entity's saved data and the detected
 * frame, and mirrors whether that status counts as valid onto the controller block. evaluate
 * returns MISSING when the chunk isn't loaded or the position holds no controller block entity.
 * When the controller isn't flagged closed, only the frame is checked. When it is closed, the
 * saved panel positions must match the interior, and each interior cell must hold a seal block.
 * updateAppearance runs evaluate and writes the block state only when the flag differs.
 */
package fr.calvotia.industrialfacilities.airlock;

import fr.calvotia.industrialfacilities.block.AirlockControllerBlock;
import fr.calvotia.industrialfacilities.block.entity.AirlockControllerBlockEntity;
import fr.calvotia.industrialfacilities.init.IndustrialFacilitiesModBlocks;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public final class AirlockStatusManager {
    public enum Status {
        /**
         * The controller screen compares its status text against the OPEN and CLOSED strings to
         * pick a color, so changing those texts changes its coloring; valid is the flag
         * updateAppearance stores on the block.
         */
        OPEN("Air Lock Open", true), CLOSED("Air Lock Closed", true), INVALID("Invalid Frame / Obstructed", false), INCOMPLETE("Incomplete Air Lock", false), MISSING("No controller", false);
        private final String text; private final boolean valid;
        Status(String text, boolean valid) { this.text = text; this.valid = valid; }
        public String text() { return text; }
        public boolean valid() { return valid; }
    }

    private AirlockStatusManager() {}

    public static Status evaluate(Level world, BlockPos pos) {
        if (!world.hasChunkAt(pos) || !(world.getBlockEntity(pos) instanceof AirlockControllerBlockEntity controller))
            return Status.MISSING;
        CompoundTag data = controller.getPersistentData();
        if (!data.getBoolean("IFAirlockClosed"))
            return AirlockStructureManager.detect(world, pos) == null ? Status.INVALID : Status.OPEN;

        AirlockStructureManager.AirlockStructure structure = AirlockStructureManager.detectForStatus(world, pos);
        if (structure == null)
            return Status.INVALID;

        // A set collapses duplicate saved entries, so the size check below counts distinct
        // positions; for a 3 by 2 interior, six distinct positions are needed.
        Set<Long> saved = new HashSet<>();
        for (long value : data.getLongArray("IFAirlockPanels"))
            saved.add(value);
        if (saved.size() != structure.getInteriorWidth() * structure.getInteriorHeight())
            return Status.INCOMPLETE;
        // Starting at 1 and stopping before width - 1 and height - 1 skips the frame border; with
        // width 5, a runs 1 to 3.
        for (int a = 1; a < structure.width() - 1; a++)
            for (int b = 1; b < structure.height() - 1; b++) {
                BlockPos seal = structure.getPosition(a, b);
                if (!saved.contains(seal.asLong())
                        || !world.getBlockState(seal).is(IndustrialFacilitiesModBlocks.AIRLOCK_SEAL.get()))
                    return Status.INCOMPLETE;
            }
        return Status.CLOSED;
    }

    public static void updateAppearance(ServerLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        if (!(state.getBlock() instanceof AirlockControllerBlock))
            return;
        boolean valid = evaluate(level, pos).valid();
        // Writing only on change avoids a block update every call, and UPDATE_CLIENTS syncs the
        // new state to clients.
        if (state.getValue(AirlockControllerBlock.STRUCTURE_VALID) != valid)
            level.setBlock(pos, state.setValue(AirlockControllerBlock.STRUCTURE_VALID, valid), Block.UPDATE_CLIENTS);
    }
}
