/*
 * Stand-in of Minecraft 1.20.1's DefaultVertexFormat, for running the mod here without the game.
 */
package com.mojang.blaze3d.vertex;

/** The vertex formats the mod names. */
public class DefaultVertexFormat {
    /** POSITION_COLOR. */
    public static final VertexFormat f_85815_ = new VertexFormat();
}
