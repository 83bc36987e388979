/*
 * Ties IndustrialDoorBlock to the BLAST style in its frame role, leaving every behaviour to the
 * parent and its two arguments.
 */
package fr.calvotia.industrialfacilities.block;

import fr.calvotia.industrialfacilities.door.IndustrialDoorBlock;
import fr.calvotia.industrialfacilities.door.IndustrialDoorStyle;

/**
 * The blast style frame; false marks it as not the controller.
 */
public class IndustrialDoorBlastFrameBlock extends IndustrialDoorBlock {
    public IndustrialDoorBlastFrameBlock() {
        super(false, IndustrialDoorStyle.BLAST);
    }
}
