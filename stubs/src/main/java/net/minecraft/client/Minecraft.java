package net.minecraft.client;

// Stand-in for Minecraft's Minecraft, written for this project from the way the mod calls it.

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import com.mojang.blaze3d.pipeline.MainTarget;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.profiling.InactiveProfiler;
import net.minecraft.world.phys.HitResult;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * The client of the single-player game, in the host's process. The host sets player and level
 * when the player joins, gives the integrated server and the client resources, calls tick() once
 * per game tick and disconnect() when it stops; screens open through setScreen, and render()
 * gives what a frame shows.
 */
public class Minecraft {
    /**
     * Fixed at false in this stub; Minecraft's is true when the game runs on macOS.
     */
    public static final boolean ON_OSX = false;
    private static Minecraft instance;

    public LocalPlayer player;
    public ClientLevel level;
    public Screen screen;
    public HitResult hitResult;
    public final Font font = new Font();
    public final Options options = new Options();
    public final KeyboardHandler keyboardHandler = new KeyboardHandler(this);
    public final MultiPlayerGameMode gameMode = new MultiPlayerGameMode(this);
    /**
     * The window and the main render target have a fixed size in this stub; Minecraft's follow the
     * real game window as it is resized.
     */
    private final Window window = new Window(1920, 1080, 3);
    private final RenderTarget mainRenderTarget = new MainTarget(1920, 1080);
    private final SoundManager soundManager = new SoundManager();
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final BlockRenderDispatcher blockRenderer = new BlockRenderDispatcher();
    private final BlockEntityRenderDispatcher blockEntityRenderDispatcher = new BlockEntityRenderDispatcher();
    private final ModelManager modelManager = new ModelManager();
    private final BlockColors blockColors = new BlockColors();
    private final List<PreparableReloadListener> reloadListeners = new ArrayList<>();
    private ResourceManager resourceManager = ResourceManager.Empty.INSTANCE;
    private MinecraftServer singleplayerServer;

    public static Minecraft getInstance() {
        if (instance == null) instance = new Minecraft();
        return instance;
    }

    /** Shows the screen (null for none): the old one is told it was removed, the new one is built at the window's size. */
    public void setScreen(Screen next) {
        Screen old = screen;
        if (old != null && old != next) old.removed();
        screen = next;
        if (next != null) next.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
    }

    /**
     * One client tick: ClientTickEvent.Pre, what the player looks at, the open screen's tick, the
     * playing sounds, ClientTickEvent.Post.
     */
    public void tick() {
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        if (player != null && level != null) hitResult = player.pick(player.blockInteractionRange(), 1.0F, false);
        if (screen != null) screen.tick();
        soundManager.tick(isPaused());
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    /** Leaves the world: LoggingOut fires, then no screen, player or level remain. */
    public void disconnect() {
        if (player != null) NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(gameMode, player));
        setScreen(null);
        soundManager.stop();
        player = null;
        level = null;
        hitResult = null;
    }

    /** Draws one frame: the HUD in a world (RenderGuiEvent.Pre, the hotbar, RenderGuiEvent.Post), then the open screen; returns what was drawn. */
    public GuiGraphics render(int mouseX, int mouseY) {
        GuiGraphics graphics = new GuiGraphics(this, renderBuffers.bufferSource());
        if (level != null && player != null) {
            NeoForge.EVENT_BUS.post(new RenderGuiEvent.Pre(graphics, DeltaTracker.ZERO));
            if (!options.hideGui) {
                for (int slot = 0; slot < 9; slot++) {
                    int x = graphics.guiWidth() / 2 - 88 + slot * 20, y = graphics.guiHeight() - 19;
                    graphics.renderItem(player.getInventory().getItem(slot), x, y);
                    graphics.renderItemDecorations(font, player.getInventory().getItem(slot), x, y);
                }
            }
            NeoForge.EVENT_BUS.post(new RenderGuiEvent.Post(graphics, DeltaTracker.ZERO));
        }
        if (screen != null) screen.render(graphics, mouseX, mouseY, 0.0F);
        return graphics;
    }

    public boolean isPaused() { return screen != null && screen.isPauseScreen(); }

    public MinecraftServer getSingleplayerServer() { return singleplayerServer; }

    public void setSingleplayerServer(MinecraftServer server) { this.singleplayerServer = server; }

    public ResourceManager getResourceManager() { return resourceManager; }

    public void addReloadListener(PreparableReloadListener listener) { reloadListeners.add(listener); }

    /** Loads the client resources: every client reload listener runs over them, in registration order. */
    public CompletableFuture<Void> reloadResourcePacks(ResourceManager resources) {
        resourceManager = resources;
        PreparableReloadListener.PreparationBarrier barrier = new PreparableReloadListener.PreparationBarrier() {
            @Override public <T> CompletableFuture<T> wait(T value) { return CompletableFuture.completedFuture(value); }
        };
        for (PreparableReloadListener listener : reloadListeners) {
            listener.reload(barrier, resources, InactiveProfiler.INSTANCE, InactiveProfiler.INSTANCE, Runnable::run, Runnable::run).join();
        }
        return CompletableFuture.completedFuture(null);
    }

    public Window getWindow() { return window; }
    public RenderTarget getMainRenderTarget() { return mainRenderTarget; }
    public SoundManager getSoundManager() { return soundManager; }
    public RenderBuffers renderBuffers() { return renderBuffers; }
    public BlockRenderDispatcher getBlockRenderer() { return blockRenderer; }
    public BlockEntityRenderDispatcher getBlockEntityRenderDispatcher() { return blockEntityRenderDispatcher; }
    public ModelManager getModelManager() { return modelManager; }
    public BlockColors getBlockColors() { return blockColors; }
    /**
     * Always the zero tracker in this stub; Minecraft's returns the live timer with the frame's
     * partial tick.
     */
    public DeltaTracker getTimer() { return DeltaTracker.ZERO; }
}
