package net.minecraft.client;

// Stand-in for Minecraft's KeyboardHandler, written for this project from the way the mod calls it.

import java.util.HashSet;
import java.util.Set;

import com.mojang.blaze3d.platform.InputConstants;

/**
 * Where key presses come in (GLFW codes and actions: 1 press, 0 release, 2 repeat): with a screen
 * open they go to it, otherwise to the key mappings. It also keeps which keys are held and the
 * clipboard.
 */
public class KeyboardHandler {
    private final Minecraft minecraft;
    private final Set<Integer> held = new HashSet<>();
    private String clipboard = "";

    KeyboardHandler(Minecraft minecraft) { this.minecraft = minecraft; }

    public void keyPress(long window, int key, int scan, int action, int modifiers) {
        InputConstants.Key input = InputConstants.getKey(key, scan);
        if (action == 0) {
            held.remove(key);
            KeyMapping.set(input, false);
            return;
        }
        held.add(key);
        if (minecraft.screen != null) {
            minecraft.screen.keyPressed(key, scan, modifiers);
        } else {
            KeyMapping.set(input, true);
            KeyMapping.click(input);
        }
    }

    public boolean isDown(int key) { return held.contains(key); }

    /**
     * Kept in a field in this stub; Minecraft's reads and writes the system clipboard through
     * GLFW.
     */
    public String getClipboard() { return clipboard; }

    public void setClipboard(String text) { clipboard = text; }
}
