/*
 * Invisible member block of a multi-block industrial door. Its outline, collision and blast
 * resistance are recomputed on each query from a controller entity. Each member's
 * IndustrialDoorEntity stores an owner position. controller() resolves that owner, and collision()
 * turns the owner's style, height, origin, facing and progress into this cell's slice of the
 * moving panels. A cell with no usable controller is empty. Removing a member notifies
 * IndustrialDoorManager while its entity still exists.
 */
package fr.calvotia.industrialfacilities.block;

import fr.calvotia.industrialfacilities.door.IndustrialDoorBlock;
import fr.calvotia.industrialfacilities.door.IndustrialDoorContent;
import fr.calvotia.industrialfacilities.door.IndustrialDoorEntity;
import fr.calvotia.industrialfacilities.door.IndustrialDoorManager;
import fr.calvotia.industrialfacilities.door.IndustrialDoorPlane;
import fr.calvotia.industrialfacilities.door.IndustrialDoorStyle;
import fr.calvotia.industrialfacilities.door.IndustrialIrisDoorMotion;
import fr.calvotia.industrialfacilities.door.IndustrialJawDoorMotion;
import fr.calvotia.industrialfacilities.door.IndustrialMeshDoorMotion;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Bloc membre invisible d'une porte industrielle : sa collision suit l'animation du contrôleur.
 */
public class IndustrialDoorPartBlock extends Block implements EntityBlock {
    public IndustrialDoorPartBlock() {
        // Negative hardness makes the block unbreakable by mining. dynamicShape stops shapes from
        // being cached per state, which is needed because they follow the controller's progress
        // rather than the block state.
        super(BlockBehaviour.Properties.of().strength(-1.0F, 5.0F)
                .noOcclusion().noLootTable().dynamicShape());
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new IndustrialDoorEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // No isClientSide check is made, so the static tick runs on both sides; any other entity
        // type gets no ticker.
        return type == IndustrialDoorContent.TYPE ? (world, pos, tickState, door) -> IndustrialDoorEntity.tick(world, pos, tickState, (IndustrialDoorEntity) door) : null;
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.INVISIBLE;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Outline equals collision, so an open cell cannot be targeted.
        return collision(level, pos);
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return collision(level, pos);
    }

    /**
     * Returns null when this position holds no door entity, the part has no owner, or the owner is
     * not a door entity with size above zero. Callers treat null as an empty cell.
     */
    public static IndustrialDoorEntity controller(BlockGetter level, BlockPos pos) {
        if (!(level.getBlockEntity(pos) instanceof IndustrialDoorEntity part) || part.owner == null) return null;
        // Le contrôleur n'est consulté que si son chunk est déjà chargé.
        if (level instanceof Level loaded && !loaded.hasChunkAt(part.owner)) return null;
        return level.getBlockEntity(part.owner) instanceof IndustrialDoorEntity door && door.size > 0 ? door : null;
    }

    @Override
    public float getExplosionResistance(BlockState state, BlockGetter level, BlockPos pos, Explosion explosion) {
        IndustrialDoorEntity door = controller(level, pos);
        // Only a cell that currently collides resists blasts, using the style's value; open or
        // orphaned cells give 0.
        return door == null || collision(door, pos).isEmpty() ? 0F : door.style().blastResistance();
    }

    private VoxelShape collision(BlockGetter level, BlockPos pos) {
        IndustrialDoorEntity door = controller(level, pos);
        return door == null ? Shapes.empty() : collision(door, pos);
    }

    /**
     * depth is the door height minus 2, and planeY is the cell's row counted from one above
     * doorOrigin. Example: height 6 gives depth 4 and halfDepth 2, so at progress 0.5 opening is
     * 1.
     */
    private static VoxelShape collision(IndustrialDoorEntity door, BlockPos pos) {
        int depth = door.height() - 2;
        double halfDepth = depth / 2.0D;
        double opening = halfDepth * door.progress;
        double planeY = pos.getY() - door.doorOrigin().getY() - 1D;
        Direction facing = IndustrialDoorBlock.facing(door.getBlockState());
        IndustrialDoorStyle style = door.style();

        // Iris and jaw cells are located by column and row relative to the plane point (1, 1) from
        // the origin, and their motion classes supply the shape.
        if (style == IndustrialDoorStyle.IRIS || style == IndustrialDoorStyle.JAW) {
            IndustrialDoorPlane plane = door.plane();
            BlockPos bottomRight = plane.at(door.doorOrigin(), 1, 1);
            int column = plane.column(bottomRight, pos);
            int row = plane.row(bottomRight, pos);
            return style == IndustrialDoorStyle.IRIS
                    ? IndustrialIrisDoorMotion.collision(depth, door.progress, facing, column, row)
                    : IndustrialJawDoorMotion.layout(door, plane).collision(door.progress, plane, column, row);
        }
        // Mesh cells join the lower leaf, the upper leaf and the hazard beam built from the lower
        // leaf, each clipped to this cell's height.
        if (door.style() == IndustrialDoorStyle.MESH) {
            IndustrialMeshDoorMotion.Panel leaf = IndustrialMeshDoorMotion.lower(depth, door.progress);
            return Shapes.or(meshShape(leaf.bounds(1D, depth, facing), planeY),
                    meshShape(IndustrialMeshDoorMotion.upper(depth, door.progress).bounds(1D, depth, facing), planeY),
                    meshShape(IndustrialMeshDoorMotion.hazardBeam(leaf).bounds(1D, depth, facing), planeY));
        }

        // Slabs are 4 pixels thick (6 to 10) along the facing axis and full width on the other
        // axis.
        boolean facesZ = facing.getAxis() == Direction.Axis.Z;
        if (door.lifts()) {
            // Le rideau monte : la partie déjà dégagée de la cellule n'a plus de collision.
            double cut = Math.max(0D, depth * door.progress - planeY);
            // Example: depth 4 at progress 0.6 gives 2.4. Row 2 keeps a slab from 6.4 pixels up,
            // while rows 0 and 1 are cut by at least 1 and are empty.
            if (cut >= 1D) return Shapes.empty();
            return facesZ ? Block.box(0D, cut * 16D, 6D, 16D, 16D, 10D)
                    : Block.box(6D, cut * 16D, 0D, 10D, 16D, 16D);
        }
        // Otherwise the two panels meet at mid-height and part from the centre. With depth 4 at
        // progress 0.5, row 0 gets lowerHeight 1 (a full lower slab), rows 1 and 2 get nothing,
        // and row 3 gets upperStart 0 (a full upper slab).
        VoxelShape shape = Shapes.empty();
        double lowerHeight = Math.min(1D, halfDepth - opening - planeY);
        if (lowerHeight > 0D) {
            shape = Shapes.or(shape, facesZ ? Block.box(0D, 0D, 6D, 16D, lowerHeight * 16D, 10D)
                    : Block.box(6D, 0D, 0D, 10D, lowerHeight * 16D, 16D));
        }
        double upperStart = Math.max(0D, halfDepth + opening - planeY);
        if (upperStart < 1D) {
            shape = Shapes.or(shape, facesZ ? Block.box(0D, upperStart * 16D, 6D, 16D, 16D, 10D)
                    : Block.box(6D, upperStart * 16D, 0D, 10D, 16D, 16D));
        }
        return shape;
    }

    /** Ramène un panneau du maillage aux coordonnées verticales de la cellule. */
    private static VoxelShape meshShape(AABB bounds, double planeY) {
        // Null bounds mean the panel has no volume. Y is shifted by planeY and clamped to 0..1, X
        // and Z pass through unchanged, and a collapsed range gives an empty shape.
        if (bounds == null) return Shapes.empty();
        double minY = Math.max(0D, bounds.minY - planeY);
        double maxY = Math.min(1D, bounds.maxY - planeY);
        return minY >= maxY ? Shapes.empty()
                : Shapes.create(new AABB(bounds.minX, minY, bounds.minZ, bounds.maxX, maxY, bounds.maxZ));
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState replacement, boolean moving) {
        // Prévient le gestionnaire de porte qu'un membre est retiré.
        if (!state.is(replacement.getBlock()) && level instanceof ServerLevel server
                && level.getBlockEntity(pos) instanceof IndustrialDoorEntity part) {
            IndustrialDoorManager.breakMember(server, part);
        }
        // super.onRemove comes last because it removes the block entity when the block changes,
        // and the manager needs that part first.
        super.onRemove(state, level, pos, replacement, moving);
    }

    @Override
    public PushReaction getPistonPushReaction(BlockState state) {
        // Pistons can neither push nor pull members.
        return PushReaction.BLOCK;
    }
}
