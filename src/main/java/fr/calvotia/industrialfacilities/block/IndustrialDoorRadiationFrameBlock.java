/*
 * RADIATION-style door block that passes false as the IndustrialDoorBlock flag, unlike its
 * controller class, which passes true.
 */
package fr.calvotia.industrialfacilities.block;

import fr.calvotia.industrialfacilities.door.IndustrialDoorBlock;
import fr.calvotia.industrialfacilities.door.IndustrialDoorStyle;

public class IndustrialDoorRadiationFrameBlock extends IndustrialDoorBlock {
    public IndustrialDoorRadiationFrameBlock() {
        super(false, IndustrialDoorStyle.RADIATION);
    }
}
