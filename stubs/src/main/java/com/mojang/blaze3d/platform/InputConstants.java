/*
 * Type lacks blaze3d's MOUSE, and a Key carries no name string.
 */
package com.mojang.blaze3d.platform;

// Stand-in for blaze3d's InputConstants, written for this project from the way the mod calls it.

import java.util.HashMap;
import java.util.Map;

/** Key codes (GLFW values) and the Key objects key mappings are bound to. */
public final class InputConstants {
    public static final int KEY_G = 71;
    public static final int KEY_E = 69;
    public static final int KEY_TAB = 258;
    public static final int KEY_ESCAPE = 256;
    public static final int KEY_RETURN = 257;
    public static final int KEY_NUMPADENTER = 335;

    public static Key getKey(int keyCode, int scanCode) {
        return keyCode == -1 ? Type.SCANCODE.getOrCreate(scanCode) : Type.KEYSYM.getOrCreate(keyCode);
    }

    public enum Type {
        KEYSYM, SCANCODE;

        private final Map<Integer, Key> keys = new HashMap<>();

        public Key getOrCreate(int value) { return keys.computeIfAbsent(value, v -> new Key(this, v)); }
    }

    /** One per type and value, so keys compare with ==. */
    public static final class Key {
        private final Type type;
        private final int value;

        private Key(Type type, int value) {
            this.type = type;
            this.value = value;
        }

        /**
         * Gives type:value, such as KEYSYM:71, where blaze3d returns the key's name.
         */
        @Override public String toString() { return type + ":" + value; }
    }
}
