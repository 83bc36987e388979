package com.mojang.blaze3d.vertex;

// Stand-in for blaze3d's VertexFormat, written for this project from the way the mod calls it.

/** Names a vertex layout; the stand-in draws nothing, so a format is only its name. */
public class VertexFormat {
    private final String name;

    VertexFormat(String name) { this.name = name; }

    @Override public String toString() { return name; }

    /**
     * Only QUADS; blaze3d lists more modes.
     */
    public enum Mode { QUADS }
}
