// Stand-in for Minecraft's ServerLevel, written for this project from the way the mod calls it.
package net.minecraft.server.level;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import javax.annotation.Nullable;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ChunkEvent;

/**
 * The server side of a dimension. Its save folder holds blocks.dat (block states, block
 * entities, pending block ticks, game time) and data/NAME.dat for SavedData. Changes sent with
 * sendBlockUpdated reach the client copy (ClientLevel) at the end of each tick.
 */
public class ServerLevel extends Level {
    private static final String BLOCKS_FILE = "blocks.dat";

    private final MinecraftServer server;
    private final Path folder;
    private final DimensionDataStorage dataStorage;
    private final PriorityQueue<ScheduledTick> pendingTicks = new PriorityQueue<>();
    private final Set<ScheduledTick> pendingKeys = new java.util.HashSet<>();
    private final Set<BlockPos> changedBlocks = new LinkedHashSet<>();
    private long tickSequence;
    @Nullable
    private ClientLevel client;

    /** A level whose save folder is worldFolder (overworld) or worldFolder/dimensions/NS/PATH. */
    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, Path worldFolder) {
        super(dimension, false);
        this.server = server;
        ResourceLocation id = dimension.location();
        this.folder = dimension == OVERWORLD ? worldFolder : worldFolder.resolve("dimensions").resolve(id.getNamespace()).resolve(id.getPath());
        this.dataStorage = new DimensionDataStorage(folder.resolve("data"), this::registryAccess);
    }

    @Override public MinecraftServer getServer() { return server; }
    @Override public RegistryAccess registryAccess() { return server.registryAccess(); }
    @Override public RecipeManager getRecipeManager() { return server.getRecipeManager(); }
    public DimensionDataStorage getDataStorage() { return dataStorage; }

    // ---- entities ----

    @Override
    public List<ServerPlayer> players() {
        List<ServerPlayer> players = new ArrayList<>();
        for (Entity e : getAllEntities()) if (e instanceof ServerPlayer p) players.add(p);
        return players;
    }

    public void addNewPlayer(ServerPlayer player) { addFreshEntity(player); }

    public void removePlayerImmediately(ServerPlayer player) { removeEntity(player); }

    @Nullable
    public Entity getEntity(UUID id) {
        for (Entity e : getAllEntities()) if (e.getUUID().equals(id)) return e;
        return null;
    }

    /** The whole world is loaded and ticking in this host. */
    public boolean isPositionEntityTicking(BlockPos pos) { return true; }

    /**
     * Fixed to true for every chunk, where the real level asks its entity manager and gives false
     * for chunks whose entities are not loaded.
     */
    public boolean areEntitiesLoaded(long chunkPos) { return true; }

    /** Particles are not shown by this host. */
    public <T extends ParticleOptions> int sendParticles(T type, double x, double y, double z, int count,
            double dx, double dy, double dz, double speed) {
        // Nothing is sent and 0 is always returned, where the real level sends a particle packet
        // to each player in range and returns how many players it reached.
        return 0;
    }

    // ---- block ticks ----

    /** Block.tick runs after delay ticks; a tick already pending for this block and position is not doubled. */
    @Override
    public void scheduleTick(BlockPos pos, Block block, int delay) {
        ScheduledTick tick = new ScheduledTick(pos.immutable(), block, getGameTime() + Math.max(delay, 0), tickSequence++);
        if (pendingKeys.add(tick)) pendingTicks.add(tick);
    }

    /**
     * One server tick of this level: game time advances, due block ticks run, entities
     * (players included) tick, block entity tickers run, changes reach the client copy, and the
     * client copy ticks its own block entities.
     */
    public void tick(BooleanSupplier hasTimeLeft) {
        // Only scheduled block ticks, entities and block entities run here; the real level also
        // does random block ticks, fluid ticks, weather, day time, raids and block events on each
        // tick.
        gameTime++;
        List<ScheduledTick> due = new ArrayList<>();
        while (!pendingTicks.isEmpty() && pendingTicks.peek().time() <= gameTime) due.add(pendingTicks.poll());
        for (ScheduledTick t : due) {
            pendingKeys.remove(t);
            BlockState state = getBlockState(t.pos());
            if (state.is(t.block())) state.tick(this, t.pos(), random);
        }
        for (Entity e : getAllEntities()) {
            if (!e.isRemoved()) e.tick();
        }
        tickBlockEntities();
        broadcastChanges();
        if (client != null) client.tick(hasTimeLeft);
    }

    // ---- client copy ----

    /** Called by the ClientLevel built on this level. */
    public void attachClient(@Nullable ClientLevel client) { this.client = client; }

    @Override
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
        changedBlocks.add(pos.immutable());
    }

    /** Copies the changed blocks, and the update packet data of their block entities, to the client level. */
    public void broadcastChanges() {
        if (changedBlocks.isEmpty()) return;
        List<BlockPos> changed = new ArrayList<>(changedBlocks);
        changedBlocks.clear();
        if (client == null) return;
        for (BlockPos pos : changed) {
            BlockEntity entity = getChunkAt(pos).getBlockEntity(pos);
            ClientboundBlockEntityDataPacket packet = entity == null ? null : entity.getUpdatePacket();
            client.receiveBlockUpdate(pos, getBlockState(pos), packet == null ? null : packet.getTag());
        }
    }

    // ---- saving ----

    /** Writes blocks, block entities, pending ticks and game time, and the dirty SavedData. */
    public void save() {
        HolderLookup.Provider registries = registryAccess();
        CompoundTag root = new CompoundTag();
        root.putLong("GameTime", gameTime);
        Map<BlockState, Integer> palette = new HashMap<>();
        ListTag paletteTag = new ListTag();
        ListTag blocks = new ListTag();
        ListTag entities = new ListTag();
        for (LevelChunk chunk : getLoadedChunks()) {
            for (Map.Entry<BlockPos, BlockState> e : chunk.getBlockStates().entrySet()) {
                Integer index = palette.get(e.getValue());
                if (index == null) {
                    index = palette.size();
                    palette.put(e.getValue(), index);
                    paletteTag.add(writeState(e.getValue()));
                }
                CompoundTag block = position(e.getKey());
                block.putInt("S", index);
                blocks.add(block);
            }
            for (BlockEntity entity : chunk.getBlockEntities().values()) {
                if (!entity.isRemoved()) entities.add(entity.saveWithFullMetadata(registries));
            }
        }
        ListTag ticks = new ListTag();
        for (ScheduledTick t : pendingTicks) {
            ResourceLocation id = BuiltInRegistries.BLOCK.getKey(t.block());
            if (id == null) continue;
            CompoundTag tick = position(t.pos());
            tick.putString("Block", id.toString());
            tick.putLong("Delay", t.time() - gameTime);
            tick.putLong("Seq", t.sequence());
            ticks.add(tick);
        }
        root.put("Palette", paletteTag);
        root.put("Blocks", blocks);
        root.put("BlockEntities", entities);
        root.put("Ticks", ticks);
        // The whole level goes into one uncompressed NBT file, where the real level stores its
        // chunks compressed in region files and its entities in separate files.
        try {
            Files.createDirectories(folder);
            try (OutputStream out = Files.newOutputStream(folder.resolve(BLOCKS_FILE)); DataOutputStream data = new DataOutputStream(out)) {
                NbtIo.write(root, data);
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Could not save level " + dimension().location(), e);
        }
        dataStorage.save();
    }

    /**
     * Reads what save wrote (nothing when there is no save yet): blocks and block entities, then
     * every block entity's onLoad and a ChunkEvent.Load per chunk read.
     */
    public void load() {
        Path file = folder.resolve(BLOCKS_FILE);
        // Every saved block is read at once when the server starts, where the real level loads
        // chunks on demand as they come into range.
        if (!Files.isRegularFile(file)) return;
        CompoundTag root;
        try (InputStream in = Files.newInputStream(file); DataInputStream data = new DataInputStream(in)) {
            root = NbtIo.read(data, NbtAccounter.create(Long.MAX_VALUE));
        } catch (IOException e) {
            throw new UncheckedIOException("Could not read level " + dimension().location(), e);
        }
        HolderLookup.Provider registries = registryAccess();
        gameTime = root.getLong("GameTime");
        ListTag paletteTag = root.getList("Palette", Tag.TAG_COMPOUND);
        List<BlockState> palette = new ArrayList<>();
        for (int i = 0; i < paletteTag.size(); i++) palette.add(readState(paletteTag.getCompound(i)));
        Set<LevelChunk> loaded = new LinkedHashSet<>();
        ListTag blocks = root.getList("Blocks", Tag.TAG_COMPOUND);
        for (int i = 0; i < blocks.size(); i++) {
            CompoundTag block = blocks.getCompound(i);
            BlockPos pos = position(block);
            LevelChunk chunk = getChunkAt(pos);
            chunk.store(pos, palette.get(block.getInt("S")));
            loaded.add(chunk);
        }
        List<BlockEntity> added = new ArrayList<>();
        ListTag entities = root.getList("BlockEntities", Tag.TAG_COMPOUND);
        for (int i = 0; i < entities.size(); i++) {
            CompoundTag tag = entities.getCompound(i);
            BlockPos pos = position(tag);
            BlockState state = getBlockState(pos);
            if (!state.hasBlockEntity()) continue;
            BlockEntity entity = BlockEntity.loadStatic(pos, state, tag, registries);
            if (entity == null) continue;
            getChunkAt(pos).setBlockEntity(entity);
            added.add(entity);
        }
        ListTag ticks = root.getList("Ticks", Tag.TAG_COMPOUND);
        for (int i = 0; i < ticks.size(); i++) {
            CompoundTag tick = ticks.getCompound(i);
            ResourceLocation id = ResourceLocation.tryParse(tick.getString("Block"));
            if (id == null || !BuiltInRegistries.BLOCK.containsKey(id)) continue;
            scheduleTick(position(tick), BuiltInRegistries.BLOCK.get(id), (int) tick.getLong("Delay"));
        }
        for (BlockEntity entity : added) if (!entity.isRemoved()) entity.onLoad();
        for (LevelChunk chunk : loaded) NeoForge.EVENT_BUS.post(new ChunkEvent.Load(chunk, this, false));
        if (client != null) client.resync();
    }

    private static CompoundTag position(BlockPos pos) {
        CompoundTag tag = new CompoundTag();
        tag.putInt("x", pos.getX());
        tag.putInt("y", pos.getY());
        tag.putInt("z", pos.getZ());
        return tag;
    }

    private static BlockPos position(CompoundTag tag) { return new BlockPos(tag.getInt("x"), tag.getInt("y"), tag.getInt("z")); }

    private static CompoundTag writeState(BlockState state) {
        CompoundTag tag = new CompoundTag();
        tag.putString("Name", String.valueOf(BuiltInRegistries.BLOCK.getKey(state.getBlock())));
        CompoundTag properties = new CompoundTag();
        for (Map.Entry<Property<?>, Comparable<?>> e : state.getValues().entrySet()) {
            properties.putString(e.getKey().getName(), valueName(e.getKey(), e.getValue()));
        }
        tag.put("Properties", properties);
        return tag;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Comparable<T>> String valueName(Property<T> property, Comparable<?> value) {
        return property.getName((T) value);
    }

    private static BlockState readState(CompoundTag tag) {
        ResourceLocation id = ResourceLocation.tryParse(tag.getString("Name"));
        if (id == null || !BuiltInRegistries.BLOCK.containsKey(id)) return Blocks.AIR.defaultBlockState();
        Block block = BuiltInRegistries.BLOCK.get(id);
        BlockState state = block.defaultBlockState();
        CompoundTag properties = tag.getCompound("Properties");
        for (String key : properties.getAllKeys()) {
            Property<?> property = block.getStateDefinition().getProperty(key);
            if (property != null) state = withValue(state, property, properties.getString(key));
        }
        return state;
    }

    private static <T extends Comparable<T>> BlockState withValue(BlockState state, Property<T> property, String value) {
        return property.getValue(value).map(v -> state.setValue(property, v)).orElse(state);
    }

    /** A pending Block.tick; equal when position and block match. */
    private record ScheduledTick(BlockPos pos, Block block, long time, long sequence) implements Comparable<ScheduledTick> {
        @Override
        public int compareTo(ScheduledTick o) {
            return time != o.time ? Long.compare(time, o.time) : Long.compare(sequence, o.sequence);
        }

        @Override
        public boolean equals(Object o) { return o instanceof ScheduledTick t && t.pos.equals(pos) && t.block == block; }

        @Override
        public int hashCode() { return pos.hashCode() * 31 + System.identityHashCode(block); }
    }
}
