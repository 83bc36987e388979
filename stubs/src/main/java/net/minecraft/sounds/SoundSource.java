// Stand-in for Minecraft's SoundSource, written for this project from the way the mod calls it.
package net.minecraft.sounds;

/** Sound categories (volume sliders). */
public enum SoundSource {
    MASTER("master"), BLOCKS("block"), PLAYERS("player");

    private final String name;

    SoundSource(String name) { this.name = name; }
}
