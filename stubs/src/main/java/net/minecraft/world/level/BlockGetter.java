// Stand-in for Minecraft's BlockGetter, written for this project from the way the mod calls it.
package net.minecraft.world.level;

import java.util.function.BiFunction;
import java.util.function.Function;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/** Read access to blocks between a minimum and maximum build height. */
public interface BlockGetter {
    @Nullable
    BlockEntity getBlockEntity(BlockPos pos);

    BlockState getBlockState(BlockPos pos);

    FluidState getFluidState(BlockPos pos);

    int getHeight();

    int getMinBuildHeight();

    default int getMaxBuildHeight() { return getMinBuildHeight() + getHeight(); }

    default boolean isOutsideBuildHeight(BlockPos pos) { return isOutsideBuildHeight(pos.getY()); }

    default boolean isOutsideBuildHeight(int y) { return y < getMinBuildHeight() || y >= getMaxBuildHeight(); }

    /** Casts the context's segment over the blocks' shapes; a miss ends at the segment's end. */
    default BlockHitResult clip(ClipContext context) {
        return traverseBlocks(context.getFrom(), context.getTo(), context, (ctx, pos) -> {
            BlockState state = getBlockState(pos);
            // Only the block shape is cast here; the game's clip also casts the fluid shape the
            // context asks for and returns the nearer of the two hits.
            return ctx.getBlockShape(state, this, pos).clip(ctx.getFrom(), ctx.getTo(), pos);
        }, ctx -> {
            Vec3 d = ctx.getFrom().subtract(ctx.getTo());
            double ax = Math.abs(d.x), ay = Math.abs(d.y), az = Math.abs(d.z);
            Direction face = ax >= ay && ax >= az ? (d.x > 0 ? Direction.EAST : Direction.WEST)
                    : ay >= az ? (d.y > 0 ? Direction.UP : Direction.DOWN) : (d.z > 0 ? Direction.SOUTH : Direction.NORTH);
            return BlockHitResult.miss(ctx.getTo(), face, BlockPos.containing(ctx.getTo().x, ctx.getTo().y, ctx.getTo().z));
        });
    }

    /**
     * Visits the block cells the segment from..to crosses, in order; the first non-null answer of
     * onBlock is returned, otherwise onMiss's.
     */
    static <T, C> T traverseBlocks(Vec3 from, Vec3 to, C context, BiFunction<C, BlockPos, T> onBlock, Function<C, T> onMiss) {
        if (from.equals(to)) return onMiss.apply(context);
        int x = (int) Math.floor(from.x), y = (int) Math.floor(from.y), z = (int) Math.floor(from.z);
        T result = onBlock.apply(context, new BlockPos(x, y, z));
        if (result != null) return result;
        double dx = to.x - from.x, dy = to.y - from.y, dz = to.z - from.z;
        int sx = (int) Math.signum(dx), sy = (int) Math.signum(dy), sz = (int) Math.signum(dz);
        double deltaX = sx == 0 ? Double.MAX_VALUE : sx / dx;
        double deltaY = sy == 0 ? Double.MAX_VALUE : sy / dy;
        double deltaZ = sz == 0 ? Double.MAX_VALUE : sz / dz;
        double nextX = sx == 0 ? Double.MAX_VALUE : (sx > 0 ? x + 1 - from.x : from.x - x) * deltaX;
        double nextY = sy == 0 ? Double.MAX_VALUE : (sy > 0 ? y + 1 - from.y : from.y - y) * deltaY;
        double nextZ = sz == 0 ? Double.MAX_VALUE : (sz > 0 ? z + 1 - from.z : from.z - z) * deltaZ;
        // This stub gives up after 100,000 cells and reports a miss, while the game's traversal
        // has no such cap.
        for (int guard = 0; guard < 100_000; guard++) {
            if (nextX > 1 && nextY > 1 && nextZ > 1) break;
            if (nextX <= nextY && nextX <= nextZ) {
                x += sx;
                nextX += deltaX;
            } else if (nextY <= nextZ) {
                y += sy;
                nextY += deltaY;
            } else {
                z += sz;
                nextZ += deltaZ;
            }
            result = onBlock.apply(context, new BlockPos(x, y, z));
            if (result != null) return result;
        }
        return onMiss.apply(context);
    }
}
