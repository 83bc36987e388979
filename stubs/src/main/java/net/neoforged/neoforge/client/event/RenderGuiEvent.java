package net.neoforged.neoforge.client.event;

// Stand-in for NeoForge's RenderGuiEvent, written for this project from the way the mod calls it.

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphics;
import net.neoforged.bus.api.Event;

/** Fired on the game bus around drawing the in-game HUD. */
public abstract class RenderGuiEvent extends Event {
    private final GuiGraphics graphics;

    /**
     * The partial tick is dropped; NeoForge's event returns it from getPartialTick.
     */
    protected RenderGuiEvent(GuiGraphics graphics, DeltaTracker partialTick) {
        this.graphics = graphics;
    }

    public GuiGraphics getGuiGraphics() { return graphics; }

    public static class Pre extends RenderGuiEvent {
        public Pre(GuiGraphics graphics, DeltaTracker partialTick) { super(graphics, partialTick); }
    }

    public static class Post extends RenderGuiEvent {
        public Post(GuiGraphics graphics, DeltaTracker partialTick) { super(graphics, partialTick); }
    }
}
