/*
 * Ties IndustrialDoorBlock to the GLASS style in its frame role, leaving every behaviour to the
 * parent and its two arguments.
 */
package fr.calvotia.industrialfacilities.block;

import fr.calvotia.industrialfacilities.door.IndustrialDoorBlock;
import fr.calvotia.industrialfacilities.door.IndustrialDoorStyle;

/**
 * The glass style frame; false marks it as not the controller.
 */
public class IndustrialDoorGlassFrameBlock extends IndustrialDoorBlock {
    public IndustrialDoorGlassFrameBlock() {
        super(false, IndustrialDoorStyle.GLASS);
    }
}
