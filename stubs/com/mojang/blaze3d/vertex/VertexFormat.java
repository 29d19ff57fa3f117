/*
 * Stand-in of Minecraft 1.20.1's VertexFormat, for running the mod here without the game.
 */
package com.mojang.blaze3d.vertex;

/** The layout of a vertex; here only a marker, as vertices always hold a position and a colour. */
public class VertexFormat {
    VertexFormat() {
    }

    /** How vertices are joined into shapes. */
    public enum Mode {
        /** Each four vertices make a quad. */
        QUADS,
        /** Each vertex after the first two makes a triangle with the two before it. */
        TRIANGLE_STRIP,
        /** Each vertex after the second makes a triangle with the first and the one before it. */
        TRIANGLE_FAN
    }
}
