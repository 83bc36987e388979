/*
 * Ties IndustrialDoorBlock to the FIRE style in its controller role; all behaviour comes from the
 * parent, chosen by these two arguments.
 */
package fr.calvotia.industrialfacilities.block;

import fr.calvotia.industrialfacilities.door.IndustrialDoorBlock;
import fr.calvotia.industrialfacilities.door.IndustrialDoorStyle;

/**
 * The controller of the fire style; true marks the controller variant.
 */
public class IndustrialDoorFireControllerBlock extends IndustrialDoorBlock {
    public IndustrialDoorFireControllerBlock() {
        super(true, IndustrialDoorStyle.FIRE);
    }
}
