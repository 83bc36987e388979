// Stand-in for Minecraft's MinecraftServer, written for this project from the way the mod calls it.
package net.minecraft.server;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;

import javax.annotation.Nullable;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.fml.loading.DataLoader;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * The integrated server: one overworld in a save folder, the players, the commands, the data
 * loaded from the mod's resources. {@link #tick()} runs one game tick of the server and then of
 * the local client; {@link #stop()} saves; a new server on the same folder loads the save again.
 */
public class MinecraftServer {
    private final Path saveDir;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList();
    private final Queue<Runnable> tasks = new ArrayDeque<>();
    private final GameProfileCache profileCache;
    private RegistryAccess registryAccess;
    private RecipeManager recipeManager;
    private Commands commands;
    private int tickCount;
    private boolean running;

    public MinecraftServer(Path saveDir) {
        this.saveDir = saveDir.toAbsolutePath().normalize();
        this.profileCache = new GameProfileCache(this.saveDir.resolve("usercache.json"));
    }

    /** Loads the data and the overworld, registers the commands; then the server can tick. */
    public void start() {
        ServerLifecycleHooks.setCurrentServer(this);
        NeoForge.EVENT_BUS.post(new ServerAboutToStartEvent(this));
        DataLoader.Loaded data = DataLoader.load();
        registryAccess = data.registryAccess();
        recipeManager = data.recipes();
        commands = new Commands(Commands.CommandSelection.INTEGRATED);
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(commands.getDispatcher()));
        // Only the overworld is created and loaded here, so getLevel for any other dimension
        // returns null; the real server creates a level for every dimension in its registry at
        // startup, normally the Nether and the End as well.
        levels.put(Level.OVERWORLD, new ServerLevel(this, Level.OVERWORLD, saveDir));
        for (ServerLevel level : levels.values()) level.load();
        Minecraft.getInstance().setSingleplayerServer(this);
        running = true;
    }

    /** A player joins with an offline profile, then PlayerLoggedInEvent fires. */
    public ServerPlayer login(String name) {
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
        profileCache.add(profile);
        ServerPlayer player = new ServerPlayer(this, overworld(), profile);
        loadPlayerData(player);
        playerList.placeNewPlayer(player);
        overworld().addNewPlayer(player);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        return player;
    }

    /** The player leaves: PlayerLoggedOutEvent, then it is removed from its level and the list. */
    public void logout(ServerPlayer player) {
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        savePlayerData(player);
        player.serverLevel().removePlayerImmediately(player);
        playerList.remove(player);
    }

    /** Writes the player's position and inventory to playerdata/<uuid>.dat. */
    private void savePlayerData(ServerPlayer player) {
        // Only the position and the non-empty inventory slots are written, unlike the real server,
        // which saves the player's full data (health, experience, ender chest, effects and more),
        // so anything else is lost across a logout here.
        CompoundTag tag = new CompoundTag();
        tag.putDouble("X", player.getX());
        tag.putDouble("Y", player.getY());
        tag.putDouble("Z", player.getZ());
        ListTag items = new ListTag();
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (stack.isEmpty()) continue;
            CompoundTag item = (CompoundTag) stack.save(registryAccess);
            item.putInt("Slot", slot);
            items.add(item);
        }
        tag.put("Inventory", items);
        try {
            Path file = getWorldPath(LevelResource.PLAYER_DATA_DIR).resolve(player.getUUID() + ".dat");
            Files.createDirectories(file.getParent());
            NbtIo.writeCompressed(tag, file);
        } catch (IOException error) {
            throw new UncheckedIOException(error);
        }
    }

    private void loadPlayerData(ServerPlayer player) {
        Path file = getWorldPath(LevelResource.PLAYER_DATA_DIR).resolve(player.getUUID() + ".dat");
        if (!Files.isRegularFile(file)) return;
        try {
            CompoundTag tag = NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap());
            player.setPos(tag.getDouble("X"), tag.getDouble("Y"), tag.getDouble("Z"));
            ListTag items = tag.getList("Inventory", Tag.TAG_COMPOUND);
            for (int i = 0; i < items.size(); i++) {
                CompoundTag item = items.getCompound(i);
                player.getInventory().setItem(item.getInt("Slot"), ItemStack.parseOptional(registryAccess, item));
            }
        } catch (IOException error) {
            throw new UncheckedIOException(error);
        }
    }

    /**
     * One tick: ServerTickEvent.Pre, every level ticks (blocks, block entities, entities and
     * players), queued work runs, ServerTickEvent.Post, then the local client ticks.
     */
    public void tick() {
        tickCount++;
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(this));
        for (ServerLevel level : List.copyOf(levels.values())) level.tick(() -> true);
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
        // The local client ticks inside this call, right after the server, so the two sides always
        // advance together, one client tick per server tick; in the real game the integrated
        // server runs on its own thread and the client ticks separately.
        Minecraft.getInstance().tick();
    }

    /** Runs the work at the end of the current (or next) tick, on the server thread. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** ServerStoppingEvent, the players leave, the levels are saved; the client disconnects. */
    public void stop() {
        if (!running) return;
        running = false;
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(this));
        for (ServerPlayer player : List.copyOf(playerList.getPlayers())) logout(player);
        for (ServerLevel level : levels.values()) level.save();
        Minecraft.getInstance().disconnect();
        Minecraft.getInstance().setSingleplayerServer(null);
        ServerLifecycleHooks.setCurrentServer(null);
    }

    /** Runs a command typed at the server console. */
    public void runConsoleCommand(String command) {
        commands.performPrefixedCommand(createCommandSourceStack(), command);
    }

    /** The server console as a command source: operator level 4, at the overworld's origin. */
    public CommandSourceStack createCommandSourceStack() {
        return CommandSourceStack.console(this, overworld());
    }

    /** Console feedback. */
    public void sendSystemMessage(Component message) {
        // Printed to standard output, where the real server writes console feedback through its
        // logger.
        System.out.println(message.getString());
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public Commands getCommands() {
        return commands;
    }

    public RecipeManager getRecipeManager() {
        return recipeManager;
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    @Nullable
    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    public Iterable<ServerLevel> getAllLevels() {
        return levels.values();
    }

    public int getTickCount() {
        return tickCount;
    }

    public GameProfileCache getProfileCache() {
        return profileCache;
    }

    /** An integrated server in offline mode. */
    public boolean usesAuthentication() {
        // Fixed to false here, where the real server returns its online-mode setting.
        return false;
    }

    public Path getWorldPath(LevelResource resource) {
        return saveDir.resolve(resource.getId());
    }
}
