/*
 * Floors the coordinates to a block position and hands the IndustrialDoorEntity found there to
 * IndustrialDoorManager.tick, returning at once on client levels.
 */
package fr.calvotia.industrialfacilities.procedures;

import fr.calvotia.industrialfacilities.door.IndustrialDoorEntity;
import fr.calvotia.industrialfacilities.door.IndustrialDoorManager;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.LevelAccessor;

/** Server-side tick driver for an industrial door. */
public class IndustrialDoorRedstoneTickProcedure {
	public static void execute(LevelAccessor world, double x, double y, double z) {
		if (!(world instanceof ServerLevel level))
			return;
		// Any other block entity, or none at all, is skipped without error.
		if (level.getBlockEntity(BlockPos.containing(x, y, z)) instanceof IndustrialDoorEntity door)
			IndustrialDoorManager.tick(level, door);
	}
}
