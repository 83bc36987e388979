// Stand-in for Minecraft's Level, written for this project from the way the mod calls it.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;

/**
 * A world on one side (server or client): blocks kept per chunk (the whole world counts as
 * loaded), block entities and their tickers, entities, game time and redstone.
 */
public abstract class Level implements LevelAccessor {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("overworld"));
    private static final int MIN_Y = -64;
    private static final int HEIGHT = 384;
    private static final Direction[] UPDATE_ORDER = {Direction.WEST, Direction.EAST, Direction.DOWN, Direction.UP, Direction.NORTH, Direction.SOUTH};

    public final boolean isClientSide;
    public final RandomSource random = RandomSource.create();
    private final ResourceKey<Level> dimension;
    private final Map<Long, LevelChunk> chunks = new HashMap<>();
    private final ChunkSource chunkSource = new ChunkSource(this);
    /** Block entities in the order they joined, for ticking. */
    private final Map<BlockPos, BlockEntity> tickingOrder = new LinkedHashMap<>();
    protected final List<Entity> entities = new ArrayList<>();
    protected long gameTime;
    private final DamageSources damageSources = new DamageSources();

    protected Level(ResourceKey<Level> dimension, boolean isClientSide) {
        this.dimension = dimension;
        this.isClientSide = isClientSide;
    }

    public ResourceKey<Level> dimension() { return dimension; }
    @Override public boolean isClientSide() { return isClientSide; }
    @Override public long getGameTime() { return gameTime; }
    @Override @Nullable public MinecraftServer getServer() { return null; }
    public abstract RegistryAccess registryAccess();
    public abstract RecipeManager getRecipeManager();
    /**
     * Every feature flag counts as enabled here, whereas the game's level reports only the flags
     * its world has turned on.
     */
    public FeatureFlagSet enabledFeatures() { return FeatureFlagSet.ALL; }
    public DamageSources damageSources() { return damageSources; }

    // ---- chunks and blocks ----

    @Override public int getMinBuildHeight() { return MIN_Y; }
    @Override public int getHeight() { return HEIGHT; }
    /**
     * This is always true because chunks are made on demand; the game answers true only for a
     * loaded chunk.
     */
    @Override public boolean hasChunkAt(BlockPos pos) { return true; }

    public ChunkSource getChunkSource() { return chunkSource; }

    /** The chunk at chunk coordinates, made empty on first use. */
    public LevelChunk getChunk(int x, int z) {
        return chunks.computeIfAbsent(ChunkPos.asLong(x, z), k -> new LevelChunk(this, new ChunkPos(x, z)));
    }

    public LevelChunk getChunkAt(BlockPos pos) { return getChunk(pos.getX() >> 4, pos.getZ() >> 4); }

    /** Every chunk that holds something. */
    public Collection<LevelChunk> getLoadedChunks() { return chunks.values(); }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        // Outside the build height this stub gives plain air, where the game gives void air, a
        // distinct block that still counts as air.
        return isOutsideBuildHeight(pos) ? Blocks.AIR.defaultBlockState() : getChunkAt(pos).getBlockState(pos);
    }

    @Override
    public FluidState getFluidState(BlockPos pos) { return getBlockState(pos).getFluidState(); }

    @Override
    @Nullable
    public BlockEntity getBlockEntity(BlockPos pos) {
        return isOutsideBuildHeight(pos) ? null : getChunkAt(pos).getBlockEntity(pos, LevelChunk.EntityCreationType.IMMEDIATE);
    }

    public void removeBlockEntity(BlockPos pos) {
        if (!isOutsideBuildHeight(pos)) getChunkAt(pos).removeBlockEntity(pos);
    }

    /** Called by a chunk when an entity joins it. */
    public void onBlockEntityAdded(BlockEntity entity) {
        tickingOrder.remove(entity.getBlockPos());
        tickingOrder.put(entity.getBlockPos(), entity);
    }

    /** Marks a block entity's chunk as changed (everything is saved on save in this host). */
    public void blockEntityChanged(BlockPos pos) {}

    /** NeoForge capability caches are not kept by this host, so there is nothing to drop. */
    public void invalidateCapabilities(BlockPos pos) {}

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) { return setBlock(pos, state, Block.UPDATE_ALL); }

    /**
     * Stores the state (see LevelChunk.setBlockState for the block hooks), then: flag 2 sends the
     * change to clients, flag 1 notifies the six neighbours, and unless flag 16 the neighbours
     * update their shapes against the new state.
     */
    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        if (isOutsideBuildHeight(pos)) return false;
        pos = pos.immutable();
        BlockState old = getChunkAt(pos).setBlockState(pos, state, (flags & Block.UPDATE_MOVE_BY_PISTON) != 0);
        if (old == null) return false;
        BlockState now = getBlockState(pos);
        if (now != state) return true;
        if ((flags & Block.UPDATE_CLIENTS) != 0 && (!isClientSide || (flags & Block.UPDATE_INVISIBLE) == 0)) {
            sendBlockUpdated(pos, old, state, flags);
        }
        // Comparator-style neighbours are not updated here; the game's setBlock also calls
        // updateNeighbourForOutputSignal when the new state has an analog output.
        if ((flags & Block.UPDATE_NEIGHBORS) != 0 && !isClientSide) {
            updateNeighborsAt(pos, old.getBlock());
        }
        if ((flags & Block.UPDATE_KNOWN_SHAPE) == 0 && recursionLeft > 0) {
            // Only the new state's neighbour shapes update here; the game also runs the indirect
            // shape updates of both the old and the new state.
            state.updateNeighbourShapes(this, pos, flags & ~(Block.UPDATE_NEIGHBORS | Block.UPDATE_SUPPRESS_DROPS), recursionLeft - 1);
        }
        return true;
    }

    @Override
    public boolean removeBlock(BlockPos pos, boolean moving) {
        return setBlock(pos, getFluidState(pos).createLegacyBlock(), Block.UPDATE_ALL | (moving ? Block.UPDATE_MOVE_BY_PISTON : 0));
    }

    @Override
    public boolean destroyBlock(BlockPos pos, boolean drop, @Nullable Entity breaker, int recursionLeft) {
        // The drop and breaker arguments are ignored, so nothing drops and no break effect plays;
        // the game drops the block's loot when drop is true.
        BlockState state = getBlockState(pos);
        if (state.isAir()) return false;
        return setBlock(pos, getFluidState(pos).createLegacyBlock(), Block.UPDATE_ALL, recursionLeft);
    }

    /** Tells listeners (the client copy) that a block changed; see ServerLevel. */
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {}

    /**
     * Ticks are never scheduled, so a block's scheduled tick never runs, unlike in the game.
     */
    @Override
    public void scheduleTick(BlockPos pos, Block block, int delay) {}

    // ---- redstone ----

    public void updateNeighborsAt(BlockPos pos, Block source) {
        // Neighbours are told at once and recursively here; the game routes this through its
        // neighbour updater, after NeoForge's neighbour-notify event, which can cancel it.
        for (Direction d : UPDATE_ORDER) neighborChanged(pos.relative(d), source, pos);
    }

    public void neighborChanged(BlockPos pos, Block source, BlockPos fromPos) {
        if (isClientSide) return;
        getBlockState(pos).handleNeighborChanged(this, pos, source, fromPos, false);
    }

    public int getDirectSignal(BlockPos pos, Direction direction) {
        return getBlockState(pos).getDirectSignal(this, pos, direction);
    }

    public int getDirectSignalTo(BlockPos pos) {
        int best = 0;
        for (Direction d : Direction.values()) best = Math.max(best, getDirectSignal(pos.relative(d), d));
        return best;
    }

    /** The power a block at pos gives out on that side (a solid block passes on the power it receives directly). */
    public int getSignal(BlockPos pos, Direction direction) {
        BlockState state = getBlockState(pos);
        int signal = state.getSignal(this, pos, direction);
        return state.isRedstoneConductor(this, pos) ? Math.max(signal, getDirectSignalTo(pos)) : signal;
    }

    public boolean hasSignal(BlockPos pos, Direction direction) { return getSignal(pos, direction) > 0; }

    public boolean hasNeighborSignal(BlockPos pos) {
        for (Direction d : Direction.values()) if (hasSignal(pos.relative(d), d)) return true;
        return false;
    }

    public int getBestNeighborSignal(BlockPos pos) {
        int best = 0;
        for (Direction d : Direction.values()) best = Math.max(best, getSignal(pos.relative(d), d));
        return best;
    }

    // ---- ticking ----

    /** Runs the ticker of every block entity (both sides), in the order they joined. */
    @SuppressWarnings("unchecked")
    public void tickBlockEntities() {
        for (BlockEntity entity : new ArrayList<>(tickingOrder.values())) {
            BlockPos pos = entity.getBlockPos();
            if (entity.isRemoved() || getChunkAt(pos).getBlockEntity(pos) != entity) {
                tickingOrder.remove(pos, entity);
                continue;
            }
            BlockState state = getBlockState(pos);
            if (!(state.getBlock() instanceof EntityBlock block)) continue;
            BlockEntityTicker<BlockEntity> ticker = block.getTicker(this, state, (BlockEntityType<BlockEntity>) entity.getType());
            if (ticker != null) ticker.tick(this, pos, state, entity);
        }
    }

    // ---- entities ----

    public boolean addFreshEntity(Entity entity) {
        if (!entities.contains(entity)) entities.add(entity);
        return true;
    }

    public void removeEntity(Entity entity) { entities.remove(entity); }

    /** Entities that are in this level and not removed. */
    public List<Entity> getAllEntities() {
        entities.removeIf(Entity::isRemoved);
        return List.copyOf(entities);
    }

    public List<? extends Player> players() {
        List<Player> players = new ArrayList<>();
        for (Entity e : getAllEntities()) if (e instanceof Player p) players.add(p);
        return players;
    }

    public List<Entity> getEntities(@Nullable Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> found = new ArrayList<>();
        for (Entity e : getAllEntities()) {
            if (e != except && e.getBoundingBox().intersects(box) && filter.test(e)) found.add(e);
        }
        return found;
    }

    public List<Entity> getEntities(@Nullable Entity except, AABB box) { return getEntities(except, box, e -> true); }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> found = new ArrayList<>();
        for (Entity e : getAllEntities()) {
            if (type.isInstance(e) && e.getBoundingBox().intersects(box) && filter.test(type.cast(e))) found.add(type.cast(e));
        }
        return found;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) { return getEntitiesOfClass(type, box, e -> true); }

    // ---- explosions, sounds, events ----

    public Explosion explode(@Nullable Entity source, double x, double y, double z, float radius, ExplosionInteraction interaction) {
        // No ExplosionEvent.Start is posted first, so nothing can cancel the blast, unlike
        // NeoForge's Level.explode.
        Explosion explosion = new Explosion(this, source, x, y, z, radius, interaction != ExplosionInteraction.NONE);
        explosion.explode();
        explosion.finalizeExplosion();
        return explosion;
    }

    /** Sounds are not played by this host. */
    public void playSound(@Nullable Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {}

    public void playSound(@Nullable Player except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {}

    /** Game events have no listeners in this host. */
    public void gameEvent(GameEvent event, BlockPos pos, GameEvent.Context context) {}

    /** What an explosion may break. */
    public enum ExplosionInteraction { NONE, TNT }
}
