/*
 * Delegates unchanged to AirlockGetPlayerTextProcedure, so both procedures return the same player
 * list text.
 */
package fr.calvotia.industrialfacilities.procedures;

import net.minecraft.world.level.LevelAccessor;

public class AirlockGetPlayersTextProcedure {
	public static String execute(LevelAccessor world, double x, double y, double z) {
		return AirlockGetPlayerTextProcedure.execute(world, x, y, z);
	}
}
