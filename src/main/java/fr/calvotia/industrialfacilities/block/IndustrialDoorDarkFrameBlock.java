/*
 * Ties IndustrialDoorBlock to the DARK style in its frame role, leaving every behaviour to the
 * parent and its two arguments.
 */
package fr.calvotia.industrialfacilities.block;

import fr.calvotia.industrialfacilities.door.IndustrialDoorBlock;
import fr.calvotia.industrialfacilities.door.IndustrialDoorStyle;

/**
 * The dark style frame; false marks it as not the controller.
 */
public class IndustrialDoorDarkFrameBlock extends IndustrialDoorBlock {
    public IndustrialDoorDarkFrameBlock() {
        super(false, IndustrialDoorStyle.DARK);
    }
}
