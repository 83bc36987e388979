/*
 * Ties IndustrialDoorBlock to the GLASS style in its controller role; all behaviour comes from the
 * parent, chosen by these two arguments.
 */
package fr.calvotia.industrialfacilities.block;

import fr.calvotia.industrialfacilities.door.IndustrialDoorBlock;
import fr.calvotia.industrialfacilities.door.IndustrialDoorStyle;

/**
 * The controller of the glass style; true marks the controller variant.
 */
public class IndustrialDoorGlassControllerBlock extends IndustrialDoorBlock {
    public IndustrialDoorGlassControllerBlock() {
        super(true, IndustrialDoorStyle.GLASS);
    }
}
