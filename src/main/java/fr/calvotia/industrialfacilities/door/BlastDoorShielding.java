/*
 * Decides, for one entity and one explosion, whether a reinforced industrial door stands between
 * them. Entities beyond twice the blast radius are rejected first. Next, the blocks on the
 * straight line from the blast centre to the entity's bounding-box centre are walked until a
 * reinforced door block whose collision shape the line crosses is found. Shielding also requires
 * that the explosion's exposure check sees none of the entity.
 */
package fr.calvotia.industrialfacilities.door;

import fr.calvotia.industrialfacilities.block.IndustrialDoorPartBlock;
import fr.calvotia.industrialfacilities.block.IndustrialLiftDoorBlock;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

/** Decides whether a reinforced door shields an entity from an explosion. */
public final class BlastDoorShielding {

    public static boolean protects(ServerLevel level, Explosion explosion, Entity entity) {
        Vec3 center = explosion.center();
        // Compared with squared distances to avoid a square root. For example, radius 4 gives
        // reach 8, rejecting any squared distance above 64.
        double reach = 2.0D * explosion.radius();
        if (entity.distanceToSqr(center) > reach * reach) return false;

        // Shielded only when a reinforced door's collision shape crosses the line from the blast
        // to the entity's center and the blast sees none of the entity.
        CollisionContext collision = CollisionContext.of(entity);
        return intercepts(level, center, entity.getBoundingBox().getCenter(), collision)
                && Explosion.getSeenPercent(center, entity) == 0.0F;
    }

    private static boolean intercepts(
            ServerLevel level, Vec3 source, Vec3 target, CollisionContext collision) {
        return BlockGetter.traverseBlocks(source, target, level, (world, pos) -> {
            // Positions in unloaded chunks are passed over without being read, and the walk
            // carries on.
            if (!world.hasChunkAt(pos)) return null;
            BlockState state = world.getBlockState(pos);
            boolean reinforced = switch (state.getBlock()) {
                case IndustrialLiftDoorBlock lift -> true;
                case IndustrialDoorBlock frame -> frame.style.reinforced();
                // A part block resolves its door through the controller lookup; a part with no
                // door found counts as not reinforced.
                case IndustrialDoorPartBlock part -> {
                    IndustrialDoorEntity door = IndustrialDoorPartBlock.controller(world, pos);
                    yield door != null && door.style().reinforced();
                }
                default -> false;
            };
            // Returning null keeps traverseBlocks stepping. The fallback lambda yields false when
            // the walk ends without a hit.
            if (reinforced && state.getCollisionShape(world, pos, collision)
                    .clip(source, target, pos) != null) return true;
            return null;
        }, world -> false);
    }

    private BlastDoorShielding() {}
}
