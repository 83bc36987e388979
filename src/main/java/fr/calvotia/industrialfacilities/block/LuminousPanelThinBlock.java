/*
 * Gives a luminous panel a half-block depth: the shape is picked from FACING, and the same half
 * box is reused as the occlusion shape so face culling matches what is drawn.
 */
package fr.calvotia.industrialfacilities.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class LuminousPanelThinBlock extends LuminousPanelBlock {
    public LuminousPanelThinBlock() { super(true); }
    @Override public boolean halfDepth() { return true; }
    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Demi-épaisseur collée à la face opposée à l'orientation
        return switch (state.getValue(FACING)) {
            // Box coordinates are in sixteenths of a block, so SOUTH fills z 0 to 8, the half on
            // the negative-z side.
            case SOUTH -> box(0D, 0D, 0D, 16D, 16D, 8D);
            case NORTH -> box(0D, 0D, 8D, 16D, 16D, 16D);
            case EAST -> box(0D, 0D, 0D, 8D, 16D, 16D);
            case WEST -> box(8D, 0D, 0D, 16D, 16D, 16D);
            // Any other FACING value gets a full cube.
            default -> Shapes.block();
        };
    }

    @Override
    protected VoxelShape getOcclusionShape(BlockState state, BlockGetter level, BlockPos pos) {
        return getShape(state, level, pos, CollisionContext.empty());
    }
}
