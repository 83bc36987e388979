/*
 * Two-high invisible metal door whose lower half owns an IndustrialLiftDoorEntity. The panel is
 * cleared from the bottom up as that entity's progress rises. Collision, outline and explosion
 * resistance for both halves read the lower half's progress. When no entity is found, they fall
 * back to the OPEN property.
 */
package fr.calvotia.industrialfacilities.block;

import fr.calvotia.industrialfacilities.door.IndustrialDoorStyle;
import fr.calvotia.industrialfacilities.door.IndustrialLiftDoorEntity;
import fr.calvotia.industrialfacilities.door.IndustrialMetalDoorContent;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class IndustrialLiftDoorBlock extends IndustrialMetalDoorBlock {

    protected IndustrialLiftDoorBlock(IndustrialDoorStyle style) {
        // dynamicShape stops shapes from being cached per state, since they follow entity
        // progress.
        super(style, properties(style.blastResistance()).dynamicShape());
    }

    public static boolean isLower(BlockState state) {
        return state.getBlock() instanceof IndustrialLiftDoorBlock && state.getValue(HALF) == DoubleBlockHalf.LOWER;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Only the lower half carries the entity and ticker; the upper half reads progress from
        // the block below.
        return isLower(state) ? new IndustrialLiftDoorEntity(pos, state) : null;
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        return type == IndustrialMetalDoorContent.LIFT_TYPE && isLower(state) ? (world, pos, tickState, door) -> ((IndustrialLiftDoorEntity) door).tick(world, tickState) : null;
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) { return RenderShape.INVISIBLE; }

    @Override
    protected boolean canSurvive(BlockState state, LevelReader world, BlockPos pos) {
        // A lower half that already stands as this block always survives; every other case uses
        // the parent rules.
        return isLower(state) && world.getBlockState(pos).is(this) || super.canSurvive(state, world, pos);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        VoxelShape collision = getCollisionShape(state, level, pos, context);
        // An open upper half keeps a 2-pixel strip at its top (0.875 × 16 = 14) so it can still be
        // targeted; an open lower half has no outline.
        if (collision.isEmpty() && !isLower(state)) return panelShape(state.getValue(FACING), 0.875D);
        return collision;
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        boolean lower = isLower(state);
        BlockPos controller = lower ? pos : pos.below();
        float progress = level.getBlockEntity(controller) instanceof IndustrialLiftDoorEntity door ? door.progress : state.getValue(OPEN) ? 1F : 0F;
        // Progress spans both halves: the lower half clears over 0 to 0.5 and the upper half over
        // 0.5 to 1. At 0.75 the lower half gets 1.5 (empty) and the upper half 0.5, a panel
        // starting 8 pixels up.
        double used = Math.max(0F, progress * 2F - (lower ? 0 : 1));
        return used >= 1D ? Shapes.empty() : panelShape(state.getValue(FACING), used);
    }

    @Override
    public float getExplosionResistance(BlockState state, BlockGetter level, BlockPos pos, Explosion explosion) {
        // An open half offers no blast resistance; otherwise the block's configured resistance
        // applies.
        return getCollisionShape(state, level, pos, CollisionContext.empty()).isEmpty() ? 0F : getExplosionResistance();
    }

    /** Panneau de 3 pixels du côté opposé à la façade, dégagé sous la hauteur donnée. */
    public static VoxelShape panelShape(Direction facing, double used) {
        // NORTH and the vertical directions fall to the default branch, which places the panel
        // against the south face.
        double y = used * 16D;
        return switch (facing) {
            case EAST -> box(0D, y, 0D, 3D, 16D, 16D);
            case WEST -> box(13D, y, 0D, 16D, 16D, 16D);
            case SOUTH -> box(0D, y, 0D, 16D, 16D, 3D);
            default -> box(0D, y, 13D, 16D, 16D, 16D);
        };
    }
}
