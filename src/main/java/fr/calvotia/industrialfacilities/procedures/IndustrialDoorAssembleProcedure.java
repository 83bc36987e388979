/*
 * On a server level, passes the block position (coordinates floored by BlockPos.containing) to
 * IndustrialDoorManager.assemble; on a client level it does nothing.
 */
package fr.calvotia.industrialfacilities.procedures;

import fr.calvotia.industrialfacilities.door.IndustrialDoorManager;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.LevelAccessor;

public class IndustrialDoorAssembleProcedure {
	public static void execute(LevelAccessor world, double x, double y, double z) {
		if (world instanceof ServerLevel level)
			IndustrialDoorManager.assemble(level, BlockPos.containing(x, y, z));
	}
}
