/*
 * RESTRICTED-style door block that passes false as the IndustrialDoorBlock flag, unlike its
 * controller class, which passes true.
 */
package fr.calvotia.industrialfacilities.block;

import fr.calvotia.industrialfacilities.door.IndustrialDoorBlock;
import fr.calvotia.industrialfacilities.door.IndustrialDoorStyle;

public class IndustrialDoorRestrictedFrameBlock extends IndustrialDoorBlock {
    public IndustrialDoorRestrictedFrameBlock() {
        super(false, IndustrialDoorStyle.RESTRICTED);
    }
}
