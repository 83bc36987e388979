/*
 * Ties IndustrialDoorBlock to the FIRE style in its frame role, leaving every behaviour to the
 * parent and its two arguments.
 */
package fr.calvotia.industrialfacilities.block;

import fr.calvotia.industrialfacilities.door.IndustrialDoorBlock;
import fr.calvotia.industrialfacilities.door.IndustrialDoorStyle;

/**
 * The fire style frame; false marks it as not the controller.
 */
public class IndustrialDoorFireFrameBlock extends IndustrialDoorBlock {
    public IndustrialDoorFireFrameBlock() {
        super(false, IndustrialDoorStyle.FIRE);
    }
}
