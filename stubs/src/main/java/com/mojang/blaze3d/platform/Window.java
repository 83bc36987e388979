/*
 * Size and scale are fixed at construction, with no GLFW window behind them.
 */
package com.mojang.blaze3d.platform;

// Stand-in for blaze3d's Window, written for this project from the way the mod calls it.

/** The game window's size in pixels and its GUI scale; screens are laid out in scaled pixels. */
public final class Window {
    private final int width;
    private final int height;
    private double guiScale;

    public Window(int width, int height, double guiScale) {
        this.width = width;
        this.height = height;
        this.guiScale = guiScale;
    }

    public int getGuiScaledWidth() { return (int) Math.ceil(width / guiScale); }
    public int getGuiScaledHeight() { return (int) Math.ceil(height / guiScale); }
}
