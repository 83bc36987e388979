/*
 * Metal door fixed to the SAFE style.
 */
package fr.calvotia.industrialfacilities.block;

import fr.calvotia.industrialfacilities.door.IndustrialDoorStyle;

public class IndustrialMetalDoorSafeBlock extends IndustrialMetalDoorBlock {
    public IndustrialMetalDoorSafeBlock() {
        super(IndustrialDoorStyle.SAFE);
    }
}
