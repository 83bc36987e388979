/*
 * Placement condition that takes no inputs and always returns true, so placement is never refused.
 */
package fr.calvotia.industrialfacilities.procedures;

public class EmergencyExitSignRightBlockValidPlacementConditionProcedure {
	public static boolean execute() {
		return true;
	}
}
