// Stand-in for NeoForge's BlockCapabilityCache, written for this project from the way the mod calls it.
package net.neoforged.neoforge.capabilities;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/** Repeated lookups of one capability at one position and context; each call sees the current block. */
public final class BlockCapabilityCache<T, C> {
    private final BlockCapability<T, C> capability;
    private final ServerLevel level;
    private final BlockPos pos;
    private final C context;

    private BlockCapabilityCache(BlockCapability<T, C> capability, ServerLevel level, BlockPos pos, C context) {
        this.capability = capability;
        this.level = level;
        this.pos = pos;
        this.context = context;
    }

    public static <T, C> BlockCapabilityCache<T, C> create(BlockCapability<T, C> capability, ServerLevel level, BlockPos pos, C context) {
        return new BlockCapabilityCache<>(capability, level, pos.immutable(), context);
    }

    @Nullable
    public T getCapability() {
        // Each call runs the full lookup; NeoForge's cache keeps the result until the capability
        // at that position is invalidated.
        return capability.getCapability(level, pos, null, null, context);
    }
}
