package net.minecraft.client;

// Stand-in for Minecraft's KeyMapping, written for this project from the way the mod calls it.

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.platform.InputConstants;

import net.neoforged.neoforge.client.settings.IKeyConflictContext;
import net.neoforged.neoforge.client.settings.KeyConflictContext;

/** A named action bound to a key: presses of the key count clicks that consumeClick takes one at a time. */
public class KeyMapping {
    private static final List<KeyMapping> ALL = new ArrayList<>();
    private final IKeyConflictContext context;
    private final InputConstants.Key key;
    private int clickCount;
    private boolean down;

    /**
     * The name and category are dropped in this stub, and the key is fixed; Minecraft's keeps
     * them, and the key can be rebound.
     */
    public KeyMapping(String name, IKeyConflictContext context, InputConstants.Type type, int keyCode, String category) {
        this.context = context;
        this.key = type.getOrCreate(keyCode);
        ALL.add(this);
    }

    public KeyMapping(String name, int keyCode, String category) {
        this(name, KeyConflictContext.UNIVERSAL, InputConstants.Type.KEYSYM, keyCode, category);
    }

    /** A press of the key counts a click on every mapping bound to it whose context is active. */
    public static void click(InputConstants.Key key) {
        for (KeyMapping mapping : ALL) if (mapping.key == key && mapping.context.isActive()) mapping.clickCount++;
    }

    public static void set(InputConstants.Key key, boolean down) {
        for (KeyMapping mapping : ALL) if (mapping.key == key) mapping.down = down && mapping.context.isActive();
    }

    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    public boolean isActiveAndMatches(InputConstants.Key input) { return input == key && context.isActive(); }
}
