// Stand-in for Minecraft's HorizontalDirectionalBlock, written for this project from the way the mod calls it.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;

/** A block with a horizontal FACING (subclasses add it to their state definition). */
public abstract class HorizontalDirectionalBlock extends Block {
    /**
     * Unlike vanilla's class, this one does not override rotate and mirror to turn FACING.
     */
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;

    protected HorizontalDirectionalBlock(Properties properties) { super(properties); }
}
