/*
 * Builds an IRIS-style controller on IndustrialDoorBlock and gives it BlockStateProperties.FACING
 * as its facing property, which covers all six directions, so the controller can point up or down
 * as well as sideways. All placement, opening and linking behaviour stays in the parent class.
 */
package fr.calvotia.industrialfacilities.block;

import fr.calvotia.industrialfacilities.door.IndustrialDoorBlock;
import fr.calvotia.industrialfacilities.door.IndustrialDoorStyle;

import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;

/**
 * The controller of the iris style; it may face up or down, for floor and ceiling frames.
 */
public class IndustrialDoorIrisControllerBlock extends IndustrialDoorBlock {
    public IndustrialDoorIrisControllerBlock() {
        super(true, IndustrialDoorStyle.IRIS);
    }

    /** Six directions; a static property, as the Block constructor reads it. */
    @Override
    protected DirectionProperty facingProperty() {
        return BlockStateProperties.FACING;
    }
}
