/*
 * RUSTY-style door block that passes false as the IndustrialDoorBlock flag, while its controller
 * class passes true.
 */
package fr.calvotia.industrialfacilities.block;

import fr.calvotia.industrialfacilities.door.IndustrialDoorBlock;
import fr.calvotia.industrialfacilities.door.IndustrialDoorStyle;

public class IndustrialDoorRustyFrameBlock extends IndustrialDoorBlock {
    public IndustrialDoorRustyFrameBlock() {
        super(false, IndustrialDoorStyle.RUSTY);
    }
}
