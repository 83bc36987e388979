// Stand-in for Minecraft's Explosion, written for this project from the way the mod calls it.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ExplosionEvent;

/**
 * An explosion: rays from the centre lose strength through blocks by their blast resistance
 * (as the game's documentation describes), entities nearby take damage scaled by how much of
 * them the blast sees. ExplosionEvent.Detonate may trim both lists before anything happens.
 */
public class Explosion {
    private final Level level;
    @Nullable
    private final Entity source;
    private final double x;
    private final double y;
    private final double z;
    private final float radius;
    private final boolean breaksBlocks;
    private final List<BlockPos> toBlow = new ArrayList<>();
    private final List<Entity> affected = new ArrayList<>();

    public Explosion(Level level, @Nullable Entity source, double x, double y, double z, float radius, boolean breaksBlocks) {
        this.level = level;
        this.source = source;
        this.x = x;
        this.y = y;
        this.z = z;
        this.radius = radius;
        this.breaksBlocks = breaksBlocks;
    }

    public Vec3 center() { return new Vec3(x, y, z); }
    public float radius() { return radius; }
    public List<BlockPos> getToBlow() { return toBlow; }

    /** Works out the blocks and entities the blast reaches, then lets Detonate listeners trim them. */
    public void explode() {
        Set<BlockPos> blocks = new LinkedHashSet<>();
        // Rays run only when the blast breaks blocks, so getToBlow stays empty otherwise; the game
        // fills it either way and only skips the breaking.
        if (breaksBlocks) {
            for (int i = 0; i < 16; i++) for (int j = 0; j < 16; j++) for (int k = 0; k < 16; k++) {
                if (i != 0 && i != 15 && j != 0 && j != 15 && k != 0 && k != 15) continue;
                Vec3 dir = new Vec3(i / 15.0 * 2 - 1, j / 15.0 * 2 - 1, k / 15.0 * 2 - 1).normalize();
                float power = radius * (0.7F + level.random.nextFloat() * 0.6F);
                double px = x, py = y, pz = z;
                while (power > 0.0F) {
                    BlockPos pos = BlockPos.containing(px, py, pz);
                    if (level.isOutsideBuildHeight(pos)) break;
                    BlockState state = level.getBlockState(pos);
                    if (!state.isAir()) {
                        power -= (state.getExplosionResistance(level, pos, this) + 0.3F) * 0.3F;
                        if (power > 0.0F) blocks.add(pos);
                    }
                    px += dir.x * 0.3;
                    py += dir.y * 0.3;
                    pz += dir.z * 0.3;
                    power -= 0.225F;
                }
            }
        }
        toBlow.addAll(blocks);
        double reach = radius * 2.0;
        AABB area = new AABB(x - reach - 1, y - reach - 1, z - reach - 1, x + reach + 1, y + reach + 1, z + reach + 1);
        for (Entity e : level.getEntities(source, area)) {
            if (e.distanceToSqr(center()) <= reach * reach) affected.add(e);
        }
        NeoForge.EVENT_BUS.post(new ExplosionEvent.Detonate(level, this, affected));
    }

    /** Removes the blocks left in the list and damages the entities left in the list. */
    public void finalizeExplosion() {
        // No sound, particles or fire come from this stub, unlike the game's finalizeExplosion.
        for (BlockPos pos : List.copyOf(toBlow)) {
            BlockState state = level.getBlockState(pos);
            if (!state.isAir()) state.onBlockExploded(level, pos, this);
        }
        double reach = radius * 2.0;
        DamageSource damage = level.damageSources().explosion(source, source);
        // Damage lands here rather than in explode, as it does in the game, and no knockback is
        // given.
        for (Entity e : affected) {
            double distance = Math.sqrt(e.distanceToSqr(center())) / reach;
            if (distance > 1.0) continue;
            double impact = (1.0 - distance) * getSeenPercent(center(), e);
            float amount = (float) ((impact * impact + impact) / 2.0 * 7.0 * reach + 1.0);
            e.hurt(damage, amount);
        }
    }

    /** The share (0..1) of sample points across the entity's box that have a clear line to the centre. */
    public static float getSeenPercent(Vec3 center, Entity entity) {
        AABB box = entity.getBoundingBox();
        double sx = 1.0 / ((box.maxX - box.minX) * 2.0 + 1.0);
        double sy = 1.0 / ((box.maxY - box.minY) * 2.0 + 1.0);
        double sz = 1.0 / ((box.maxZ - box.minZ) * 2.0 + 1.0);
        int seen = 0, total = 0;
        for (double a = 0; a <= 1.0; a += sx) for (double b = 0; b <= 1.0; b += sy) for (double c = 0; c <= 1.0; c += sz) {
            // Points start at the box's min corner; the game shifts x and z by half the leftover
            // step to centre the grid.
            Vec3 point = new Vec3(box.minX + (box.maxX - box.minX) * a, box.minY + (box.maxY - box.minY) * b, box.minZ + (box.maxZ - box.minZ) * c);
            ClipContext ray = new ClipContext(point, center, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, entity);
            if (entity.level().clip(ray).getType() == HitResult.Type.MISS) seen++;
            total++;
        }
        return total == 0 ? 0.0F : (float) seen / total;
    }
}
