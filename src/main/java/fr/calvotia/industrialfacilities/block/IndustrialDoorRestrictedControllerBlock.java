/*
 * RESTRICTED-style door block that passes true as the IndustrialDoorBlock flag; the matching frame
 * class passes false.
 */
package fr.calvotia.industrialfacilities.block;

import fr.calvotia.industrialfacilities.door.IndustrialDoorBlock;
import fr.calvotia.industrialfacilities.door.IndustrialDoorStyle;

public class IndustrialDoorRestrictedControllerBlock extends IndustrialDoorBlock {
    public IndustrialDoorRestrictedControllerBlock() {
        super(true, IndustrialDoorStyle.RESTRICTED);
    }
}
