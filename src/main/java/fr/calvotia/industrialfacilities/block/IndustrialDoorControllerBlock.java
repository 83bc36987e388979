/*
 * Ties IndustrialDoorBlock to the LIGHT style in its controller role; the two constructor
 * arguments are the only thing this class adds.
 */
package fr.calvotia.industrialfacilities.block;

import fr.calvotia.industrialfacilities.door.IndustrialDoorBlock;
import fr.calvotia.industrialfacilities.door.IndustrialDoorStyle;

/**
 * The controller of the light style; true marks the controller variant.
 */
public class IndustrialDoorControllerBlock extends IndustrialDoorBlock {
    public IndustrialDoorControllerBlock() {
        super(true, IndustrialDoorStyle.LIGHT);
    }
}
