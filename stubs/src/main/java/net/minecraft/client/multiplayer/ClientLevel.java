// Stand-in for Minecraft's ClientLevel, written for this project from the way the mod calls it.
package net.minecraft.client.multiplayer;

import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.neoforge.client.model.data.ModelData;

/**
 * The client's copy of a server level, kept in step by the server's block updates (state plus the
 * block entity's update packet data), as the game's network does in single-player.
 */
public class ClientLevel extends Level {
    private final ServerLevel server;
    private boolean ticked;

    /** Builds the client copy of server and fills it with the server's current blocks. */
    public ClientLevel(ServerLevel server) {
        // Built straight from a server level in the same process and kept in step by direct calls,
        // where Minecraft's ClientLevel is fed by packets from its connection.
        super(server.dimension(), true);
        this.server = server;
        server.attachClient(this);
        resync();
    }

    @Override public RegistryAccess registryAccess() { return server.registryAccess(); }
    @Override public RecipeManager getRecipeManager() { return server.getRecipeManager(); }

    /** Rendering data of a block (this host keeps none). */
    public ModelData getModelData(BlockPos pos) { return ModelData.EMPTY; }

    /** Copies every block and block entity update tag of the server level (as when chunks are sent). */
    public void resync() {
        for (LevelChunk chunk : getLoadedChunks()) {
            for (BlockPos pos : java.util.List.copyOf(chunk.getBlockEntities().keySet())) chunk.removeBlockEntity(pos);
            for (BlockPos pos : java.util.List.copyOf(chunk.getBlockStates().keySet())) chunk.store(pos, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState());
        }
        gameTime = server.getGameTime();
        for (LevelChunk source : server.getLoadedChunks()) {
            LevelChunk target = getChunk(source.getPos().x, source.getPos().z);
            for (Map.Entry<BlockPos, BlockState> e : source.getBlockStates().entrySet()) target.store(e.getKey(), e.getValue());
            for (BlockEntity entity : source.getBlockEntities().values()) {
                BlockEntity copy = target.getBlockEntity(entity.getBlockPos(), LevelChunk.EntityCreationType.IMMEDIATE);
                if (copy != null && copy.getType() == entity.getType()) copy.handleUpdateTag(entity.getUpdateTag(registryAccess()), registryAccess());
            }
        }
    }

    /** Applies one block change from the server, then the block entity data sent with it. */
    public void receiveBlockUpdate(BlockPos pos, BlockState state, @Nullable CompoundTag entityData) {
        setBlock(pos, state, Block.UPDATE_ALL | Block.UPDATE_KNOWN_SHAPE);
        if (entityData == null) return;
        BlockEntity entity = getBlockEntity(pos);
        if (entity != null) entity.handleUpdateTag(entityData, registryAccess());
    }

    /**
     * One client tick: time follows the server, block entity tickers run. The server level calls
     * it after each of its ticks; a second call for the same server tick does nothing.
     */
    public void tick(BooleanSupplier hasTimeLeft) {
        if (ticked && gameTime == server.getGameTime()) return;
        ticked = true;
        gameTime = server.getGameTime();
        tickBlockEntities();
    }
}
