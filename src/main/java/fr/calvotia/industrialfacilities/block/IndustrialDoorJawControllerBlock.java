/*
 * Builds a JAW-style controller on IndustrialDoorBlock that uses the six-direction FACING property
 * and adds the inherited FRAME_ROTATED flag to its own state. This class only registers that flag
 * and sets it to false by default; reading and acting on it happens in the parent.
 */
package fr.calvotia.industrialfacilities.block;

import fr.calvotia.industrialfacilities.door.IndustrialDoorBlock;
import fr.calvotia.industrialfacilities.door.IndustrialDoorStyle;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;

/**
 * The controller of the jaw style; it may face up or down, and FRAME_ROTATED turns a floor or
 * ceiling frame a quarter turn.
 */
public class IndustrialDoorJawControllerBlock extends IndustrialDoorBlock {
    public IndustrialDoorJawControllerBlock() {
        super(true, IndustrialDoorStyle.JAW);
        // Starts from the parent's default so its property values are kept, then clears the flag.
        // setValue only works because createBlockStateDefinition below adds FRAME_ROTATED.
        registerDefaultState(defaultBlockState().setValue(FRAME_ROTATED, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        // Extending the parent's builder keeps its properties; without this line, the setValue in
        // the constructor would fail because the state would have no such property.
        builder.add(FRAME_ROTATED);
    }

    /** Six directions; a static property, as the Block constructor reads it. */
    @Override
    protected DirectionProperty facingProperty() {
        return BlockStateProperties.FACING;
    }
}
