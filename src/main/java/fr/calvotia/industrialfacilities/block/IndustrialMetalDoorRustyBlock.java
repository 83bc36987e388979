/*
 * Metal door fixed to the RUSTY style.
 */
package fr.calvotia.industrialfacilities.block;

import fr.calvotia.industrialfacilities.door.IndustrialDoorStyle;

public class IndustrialMetalDoorRustyBlock extends IndustrialMetalDoorBlock {
    public IndustrialMetalDoorRustyBlock() {
        super(IndustrialDoorStyle.RUSTY);
    }
}
