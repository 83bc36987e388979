/*
 * Formats are bare names with no vertex elements, unlike blaze3d's.
 */
package com.mojang.blaze3d.vertex;

// Stand-in for blaze3d's DefaultVertexFormat, written for this project from the way the mod calls it.

public final class DefaultVertexFormat {
    public static final VertexFormat BLOCK = new VertexFormat("block");
    public static final VertexFormat NEW_ENTITY = new VertexFormat("new_entity");
    public static final VertexFormat POSITION_COLOR = new VertexFormat("position_color");
    public static final VertexFormat POSITION_TEX_COLOR = new VertexFormat("position_tex_color");
}
