/*
 * Ties IndustrialDoorBlock to the MESH style in its controller role; all behaviour comes from the
 * parent, chosen by these two arguments.
 */
package fr.calvotia.industrialfacilities.block;

import fr.calvotia.industrialfacilities.door.IndustrialDoorBlock;
import fr.calvotia.industrialfacilities.door.IndustrialDoorStyle;

/**
 * The controller of the mesh style; true marks the controller variant.
 */
public class IndustrialDoorMeshControllerBlock extends IndustrialDoorBlock {
    public IndustrialDoorMeshControllerBlock() {
        super(true, IndustrialDoorStyle.MESH);
    }
}
