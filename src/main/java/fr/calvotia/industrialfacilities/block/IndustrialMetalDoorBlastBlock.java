/*
 * BLAST-style lift door; shapes, entity and ticking all come from IndustrialLiftDoorBlock.
 */
package fr.calvotia.industrialfacilities.block;

import fr.calvotia.industrialfacilities.door.IndustrialDoorStyle;

public final class IndustrialMetalDoorBlastBlock extends IndustrialLiftDoorBlock {
    public IndustrialMetalDoorBlastBlock() { super(IndustrialDoorStyle.BLAST); }
}
