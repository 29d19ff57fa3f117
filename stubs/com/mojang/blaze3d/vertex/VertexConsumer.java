/*
 * Stand-in of Minecraft 1.20.1's VertexConsumer, for running the mod here without the game.
 */
package com.mojang.blaze3d.vertex;

import org.joml.Matrix4f;

/** Receives vertices: a position, a colour, then the end of the vertex. */
public interface VertexConsumer {
    /** vertex: a position transformed by the matrix. */
    VertexConsumer m_252986_(Matrix4f matrix, float x, float y, float z);

    /** color(int): the vertex colour as 0xAARRGGBB. */
    VertexConsumer m_193479_(int argb);

    /** color(float...): the vertex colour as components from 0 to 1. */
    VertexConsumer m_85950_(float r, float g, float b, float a);

    /** endVertex. */
    void m_5752_();
}
