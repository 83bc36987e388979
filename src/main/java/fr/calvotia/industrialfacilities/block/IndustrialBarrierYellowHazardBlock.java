/*
 * Passes MapColor.COLOR_YELLOW to IndustrialBarrierBlock and overrides nothing, so any look that
 * sets it apart is not set in this class.
 */
package fr.calvotia.industrialfacilities.block;

import fr.calvotia.industrialfacilities.barrier.IndustrialBarrierBlock;

import net.minecraft.world.level.material.MapColor;

/**
 * Yellow industrial barrier with hazard stripes; same map colour as the plain yellow one.
 */
public class IndustrialBarrierYellowHazardBlock extends IndustrialBarrierBlock {
	public IndustrialBarrierYellowHazardBlock() {
		super(MapColor.COLOR_YELLOW);
	}
}
