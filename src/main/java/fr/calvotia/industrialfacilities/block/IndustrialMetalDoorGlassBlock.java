/*
 * Metal door fixed to the GLASS style.
 */
package fr.calvotia.industrialfacilities.block;

import fr.calvotia.industrialfacilities.door.IndustrialDoorStyle;

public class IndustrialMetalDoorGlassBlock extends IndustrialMetalDoorBlock {
    public IndustrialMetalDoorGlassBlock() {
        super(IndustrialDoorStyle.GLASS);
    }
}
