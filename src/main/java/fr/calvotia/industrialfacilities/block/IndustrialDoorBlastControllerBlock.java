/*
 * Ties IndustrialDoorBlock to the BLAST style in its controller role; all behaviour comes from the
 * parent, chosen by these two constructor arguments.
 */
package fr.calvotia.industrialfacilities.block;

import fr.calvotia.industrialfacilities.door.IndustrialDoorBlock;
import fr.calvotia.industrialfacilities.door.IndustrialDoorStyle;

/**
 * The controller of the blast style; true marks the controller variant.
 */
public class IndustrialDoorBlastControllerBlock extends IndustrialDoorBlock {
    public IndustrialDoorBlastControllerBlock() {
        super(true, IndustrialDoorStyle.BLAST);
    }
}
