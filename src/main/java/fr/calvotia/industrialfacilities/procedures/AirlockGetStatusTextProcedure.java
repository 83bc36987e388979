/*
 * Returns the status text that AirlockStatusManager.evaluate gives for the controller position. If
 * the accessor is not a Level, it falls back to the MISSING status text.
 */
package fr.calvotia.industrialfacilities.procedures;

import fr.calvotia.industrialfacilities.airlock.AirlockStatusManager;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;

public class AirlockGetStatusTextProcedure {
	public static String execute(LevelAccessor world, double x, double y, double z) {
		return world instanceof Level level
				? AirlockStatusManager.evaluate(level, BlockPos.containing(x, y, z)).text()
				: AirlockStatusManager.Status.MISSING.text();
	}
}
