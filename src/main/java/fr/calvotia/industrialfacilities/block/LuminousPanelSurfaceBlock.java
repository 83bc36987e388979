/*
 * Half-height variant of the panel that sits in the lower or upper half of its block space, chosen
 * by CEILING. Its shape and occlusion both follow that half.
 */
package fr.calvotia.industrialfacilities.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public class LuminousPanelSurfaceBlock extends LuminousPanelBlock {
    public static final BooleanProperty CEILING = BooleanProperty.create("ceiling");

    public LuminousPanelSurfaceBlock() {
        super(true);
        registerDefaultState(defaultBlockState().setValue(CEILING, false));
    }

    @Override
    public boolean halfDepth() {
        return true;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) {
        super.createBlockStateDefinition(b);
        b.add(CEILING);
    }

    /**
     * Placed as a ceiling panel when the underside of a block is clicked, or a side face above its
     * midpoint. Example: a click at 0.7 up a side face gives ceiling. Unlike the parent, FACING is
     * the player's own direction.
     */
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext c) {
        boolean ceiling = c.getClickedFace() == Direction.DOWN
            || c.getClickedFace().getAxis().isHorizontal() && c.getClickLocation().y - c.getClickedPos().getY() > 0.5;
        return defaultBlockState()
            .setValue(FACING, c.getHorizontalDirection())
            .setValue(CEILING, ceiling);
    }

    @Override
    protected VoxelShape getShape(BlockState s, BlockGetter l, BlockPos p, CollisionContext c) {
        return s.getValue(CEILING) ? box(0, 8, 0, 16, 16, 16) : box(0, 0, 0, 16, 8, 16);
    }

    /**
     * Occlusion matches the half-height shape, so faces next to the empty half are not hidden.
     */
    @Override
    protected VoxelShape getOcclusionShape(BlockState s, BlockGetter l, BlockPos p) {
        return getShape(s, l, p, CollisionContext.empty());
    }
}
