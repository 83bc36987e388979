/*
 * SAFE-style door block that passes false as the IndustrialDoorBlock flag, while its controller
 * class passes true.
 */
package fr.calvotia.industrialfacilities.block;

import fr.calvotia.industrialfacilities.door.IndustrialDoorBlock;
import fr.calvotia.industrialfacilities.door.IndustrialDoorStyle;

public class IndustrialDoorSafeFrameBlock extends IndustrialDoorBlock {
    public IndustrialDoorSafeFrameBlock() {
        super(false, IndustrialDoorStyle.SAFE);
    }
}
