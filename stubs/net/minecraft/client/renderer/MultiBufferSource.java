/*
 * Stand-in of Minecraft 1.20.1's MultiBufferSource, for running the mod here without the game.
 */
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;

/** Hands out a vertex consumer for a kind of geometry. */
public interface MultiBufferSource {
    /** getBuffer. */
    VertexConsumer m_6299_(RenderType type);
}
