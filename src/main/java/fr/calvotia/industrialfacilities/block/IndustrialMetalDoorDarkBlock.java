/*
 * Metal door fixed to the DARK style.
 */
package fr.calvotia.industrialfacilities.block;

import fr.calvotia.industrialfacilities.door.IndustrialDoorStyle;

public class IndustrialMetalDoorDarkBlock extends IndustrialMetalDoorBlock {
    public IndustrialMetalDoorDarkBlock() {
        super(IndustrialDoorStyle.DARK);
    }
}
