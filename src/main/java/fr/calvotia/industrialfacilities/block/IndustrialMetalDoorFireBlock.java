/*
 * Builds IndustrialMetalDoorBlock with IndustrialDoorStyle.FIRE and overrides nothing, so the
 * style alone sets it apart.
 */
package fr.calvotia.industrialfacilities.block;

import fr.calvotia.industrialfacilities.door.IndustrialDoorStyle;

/**
 * Uses the FIRE style's blast resistance, motion timings and sounds.
 */
public class IndustrialMetalDoorFireBlock extends IndustrialMetalDoorBlock {
    public IndustrialMetalDoorFireBlock() {
        super(IndustrialDoorStyle.FIRE);
    }
}
