/*
 * RADIATION-style door block that passes true as the IndustrialDoorBlock flag; the matching frame
 * class passes false.
 */
package fr.calvotia.industrialfacilities.block;

import fr.calvotia.industrialfacilities.door.IndustrialDoorBlock;
import fr.calvotia.industrialfacilities.door.IndustrialDoorStyle;

public class IndustrialDoorRadiationControllerBlock extends IndustrialDoorBlock {
    public IndustrialDoorRadiationControllerBlock() {
        super(true, IndustrialDoorStyle.RADIATION);
    }
}
