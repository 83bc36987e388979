/*
 * Ties IndustrialDoorBlock to the DARK style in its controller role; all behaviour comes from the
 * parent, chosen by these two arguments.
 */
package fr.calvotia.industrialfacilities.block;

import fr.calvotia.industrialfacilities.door.IndustrialDoorBlock;
import fr.calvotia.industrialfacilities.door.IndustrialDoorStyle;

/**
 * The controller of the dark style; true marks the controller variant.
 */
public class IndustrialDoorDarkControllerBlock extends IndustrialDoorBlock {
    public IndustrialDoorDarkControllerBlock() {
        super(true, IndustrialDoorStyle.DARK);
    }
}
