/*
 * Ties IndustrialDoorBlock to the MESH style in its frame role, leaving every behaviour to the
 * parent and its two arguments.
 */
package fr.calvotia.industrialfacilities.block;

import fr.calvotia.industrialfacilities.door.IndustrialDoorBlock;
import fr.calvotia.industrialfacilities.door.IndustrialDoorStyle;

/**
 * The mesh style frame; false marks it as not the controller.
 */
public class IndustrialDoorMeshFrameBlock extends IndustrialDoorBlock {
    public IndustrialDoorMeshFrameBlock() {
        super(false, IndustrialDoorStyle.MESH);
    }
}
