/*
 * Stand-in of Minecraft 1.20.1's Tesselator, for running the mod here without the game.
 */
package com.mojang.blaze3d.vertex;

/** The shared buffer for immediate shapes; ending it paints them into the current frame. */
public class Tesselator {
    private static final Tesselator INSTANCE = new Tesselator();

    private final BufferBuilder builder = new BufferBuilder(null);

    /** getInstance. */
    public static Tesselator m_85913_() {
        return INSTANCE;
    }

    /** getBuilder. */
    public BufferBuilder m_85915_() {
        return builder;
    }

    /** end: paints what the builder holds. */
    public void m_85914_() {
        builder.end();
    }
}
