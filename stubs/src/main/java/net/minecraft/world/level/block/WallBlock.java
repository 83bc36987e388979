// Stand-in for Minecraft's WallBlock, written for this project from the way the mod calls it.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.WallSide;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A wall: an arm towards each neighbour that is a wall (tag minecraft:walls) or offers a full face, TALL when the block
 * above also covers that side; a post unless the wall runs straight.
 */
public class WallBlock extends Block {
    public static final BooleanProperty UP = BlockStateProperties.UP;
    public static final EnumProperty<WallSide> NORTH_WALL = BlockStateProperties.NORTH_WALL;
    public static final EnumProperty<WallSide> EAST_WALL = BlockStateProperties.EAST_WALL;
    public static final EnumProperty<WallSide> SOUTH_WALL = BlockStateProperties.SOUTH_WALL;
    public static final EnumProperty<WallSide> WEST_WALL = BlockStateProperties.WEST_WALL;

    private static final Direction[] HORIZONTALS = {Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST};

    public WallBlock(Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(UP, true).setValue(NORTH_WALL, WallSide.NONE)
                .setValue(EAST_WALL, WallSide.NONE).setValue(SOUTH_WALL, WallSide.NONE).setValue(WEST_WALL, WallSide.NONE));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(UP, NORTH_WALL, EAST_WALL, SOUTH_WALL, WEST_WALL);
    }

    public static EnumProperty<WallSide> side(Direction d) {
        return switch (d) {
            case NORTH -> NORTH_WALL;
            case EAST -> EAST_WALL;
            case SOUTH -> SOUTH_WALL;
            case WEST -> WEST_WALL;
            default -> throw new IllegalArgumentException("Not a horizontal side: " + d);
        };
    }

    /**
     * There is no collision shape override: vanilla walls collide up to 24 pixels high, above this
     * outline.
     */
    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        VoxelShape shape = state.getValue(UP) ? box(4, 0, 4, 12, 16, 12) : Shapes.empty();
        for (Direction d : HORIZONTALS) {
            WallSide s = state.getValue(side(d));
            if (s == WallSide.NONE) continue;
            double top = s == WallSide.TALL ? 16 : 14;
            shape = Shapes.or(shape, switch (d) {
                case NORTH -> box(5, 0, 0, 11, top, 8);
                case SOUTH -> box(5, 0, 8, 11, top, 16);
                case WEST -> box(0, 0, 5, 8, top, 11);
                default -> box(8, 0, 5, 16, top, 11);
            });
        }
        return shape;
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        return connect(defaultBlockState(), context.getLevel(), context.getClickedPos());
    }

    @Override
    protected BlockState updateShape(BlockState state, Direction direction, BlockState neighbor, LevelAccessor level,
            BlockPos pos, BlockPos neighborPos) {
        return direction == Direction.DOWN ? state : connect(state, level, pos);
    }

    /** Whether a wall at pos reaches out towards its neighbour on that side. */
    protected boolean connectsTo(LevelReader level, BlockPos pos, Direction d) {
        // Vanilla walls also join iron bars, panes and in-line fence gates, and skip solid faces
        // of excluded blocks such as leaves. Here only the walls tag and a sturdy face count.
        BlockPos other = pos.relative(d);
        BlockState neighbor = level.getBlockState(other);
        return neighbor.is(net.minecraft.tags.BlockTags.WALLS) || neighbor.isFaceSturdy(level, other, d.getOpposite());
    }

    private BlockState connect(BlockState state, LevelReader level, BlockPos pos) {
        BlockPos abovePos = pos.above();
        BlockState above = level.getBlockState(abovePos);
        boolean[] arm = new boolean[4];
        int i = 0;
        for (Direction d : HORIZONTALS) {
            boolean connected = connectsTo(level, pos, d);
            arm[i++] = connected;
            // Vanilla makes an arm tall whenever the shape above covers it (a slab, for one). Here
            // it takes a sturdy bottom face or a wall arm on that side.
            boolean tall = above.isFaceSturdy(level, abovePos, Direction.DOWN)
                    || above.getBlock() instanceof WallBlock && above.getValue(side(d)) != WallSide.NONE;
            state = state.setValue(side(d), !connected ? WallSide.NONE : tall ? WallSide.TALL : WallSide.LOW);
        }
        boolean straight = arm[0] && arm[2] && !arm[1] && !arm[3] || arm[1] && arm[3] && !arm[0] && !arm[2];
        boolean abovePost = above.getBlock() instanceof WallBlock && above.getValue(UP);
        // Vanilla also raises the post of a straight wall when the block above is in the wall post
        // override tag or covers the post.
        return state.setValue(UP, !straight || abovePost);
    }
}
