/*
 * Ties IndustrialDoorBlock to the LIGHT style in its frame role; the two constructor arguments are
 * the only thing this class adds.
 */
package fr.calvotia.industrialfacilities.block;

import fr.calvotia.industrialfacilities.door.IndustrialDoorBlock;
import fr.calvotia.industrialfacilities.door.IndustrialDoorStyle;

/**
 * The light style frame; false marks it as not the controller.
 */
public class IndustrialDoorFrameBlock extends IndustrialDoorBlock {
    public IndustrialDoorFrameBlock() {
        super(false, IndustrialDoorStyle.LIGHT);
    }
}
