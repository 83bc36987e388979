/*
 * Per-tick hook for an airlock controller that hands server-side ticks to
 * AirlockAutomationManager.tick at the controller's block position.
 */
package fr.calvotia.industrialfacilities.procedures;

import fr.calvotia.industrialfacilities.airlock.AirlockAutomationManager;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.LevelAccessor;

public class AirlockAutomaticTickProcedure {
	public static void execute(LevelAccessor world, double x, double y, double z) {
		boolean load = false;
		// Client-side calls stop here, so automation logic runs only on the server.
		if (world.isClientSide()) {
			return;
		}
		load = world.getBlockState(BlockPos.containing(x, y, z)).canSurvive(world, BlockPos.containing(x, y, z));
		if (world instanceof ServerLevel _level) {
			AirlockAutomationManager.tick(_level, BlockPos.containing(x, y, z));
		}
	}
}
