/*
 * Metal door fixed to the RESTRICTED style.
 */
package fr.calvotia.industrialfacilities.block;

import fr.calvotia.industrialfacilities.door.IndustrialDoorStyle;

public class IndustrialMetalDoorRestrictedBlock extends IndustrialMetalDoorBlock {
    public IndustrialMetalDoorRestrictedBlock() {
        super(IndustrialDoorStyle.RESTRICTED);
    }
}
