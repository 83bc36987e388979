package net.minecraft.client.gui.components;

// Stand-in for Minecraft's Tooltip, written for this project from the way the mod calls it.

import net.minecraft.network.chat.Component;

/** A widget's hover text; the widget draws it through GuiGraphics while hovered. */
public final class Tooltip {
    private final Component message;

    private Tooltip(Component message) { this.message = message; }

    public static Tooltip create(Component message) { return new Tooltip(message); }

    public Component getMessage() { return message; }
}
