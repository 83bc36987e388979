/*
 * Passes MapColor.COLOR_YELLOW to IndustrialBarrierBlock; every other property and behaviour comes
 * from that parent class.
 */
package fr.calvotia.industrialfacilities.block;

import fr.calvotia.industrialfacilities.barrier.IndustrialBarrierBlock;

import net.minecraft.world.level.material.MapColor;

/**
 * Yellow industrial barrier.
 */
public class IndustrialBarrierYellowBlock extends IndustrialBarrierBlock {
	public IndustrialBarrierYellowBlock() {
		super(MapColor.COLOR_YELLOW);
	}
}
