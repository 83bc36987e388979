/*
 * IndustrialLiftDoorBlock subclass fixed to the RADIATION style.
 */
package fr.calvotia.industrialfacilities.block;

import fr.calvotia.industrialfacilities.door.IndustrialDoorStyle;

public class IndustrialMetalDoorRadiationBlock extends IndustrialLiftDoorBlock {
    public IndustrialMetalDoorRadiationBlock() {
        super(IndustrialDoorStyle.RADIATION);
    }
}
