// Stand-in for Minecraft's ClientboundBlockEntityDataPacket, written for this project from the way the mod calls it.
package net.minecraft.network.protocol.game;

import java.util.function.BiFunction;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

/** Carries a block entity's update tag to the client. */
public class ClientboundBlockEntityDataPacket {
    private final CompoundTag tag;

    private ClientboundBlockEntityDataPacket(BlockPos pos, BlockEntityType<?> type, CompoundTag tag) {
        this.tag = tag;
    }

    /** Built from getUpdateTag of the block entity, with its level's registries. */
    public static ClientboundBlockEntityDataPacket create(BlockEntity entity) {
        return create(entity, BlockEntity::getUpdateTag);
    }

    public static ClientboundBlockEntityDataPacket create(BlockEntity entity, BiFunction<BlockEntity, RegistryAccess, CompoundTag> tagMaker) {
        // A block entity with no level gets RegistryAccess.BUILTIN here, while Minecraft reads the
        // level's registries directly.
        RegistryAccess registries = entity.getLevel() != null ? entity.getLevel().registryAccess() : RegistryAccess.BUILTIN;
        return new ClientboundBlockEntityDataPacket(entity.getBlockPos(), entity.getType(), tagMaker.apply(entity, registries));
    }

    public CompoundTag getTag() { return tag; }
}
