/*
 * Stand-in of Minecraft 1.20.1's RenderSystem, for running the mod here without the game.
 */
package com.mojang.blaze3d.systems;

import java.util.function.Supplier;

/**
 * Render state. Blend, cull, depth and shader switches are inert; the shader colour is kept and
 * {@code GuiGraphics} multiplies what it paints by it, as the game's shaders do.
 */
public class RenderSystem {
    private static final float[] SHADER_COLOR = {1f, 1f, 1f, 1f};

    private RenderSystem() {
    }

    /** Inert. */
    public static void enableBlend() {
    }

    /** Inert. */
    public static void disableBlend() {
    }

    /** Inert. */
    public static void defaultBlendFunc() {
    }

    /** Inert. */
    public static void enableCull() {
    }

    /** Inert. */
    public static void disableCull() {
    }

    /** Inert. */
    public static void enableDepthTest() {
    }

    /** Inert. */
    public static void disableDepthTest() {
    }

    /** Inert: there are no shaders here. */
    public static void setShader(Supplier<?> shader) {
    }

    /** Sets the colour everything drawn next is multiplied by. */
    public static void setShaderColor(float r, float g, float b, float a) {
        SHADER_COLOR[0] = r;
        SHADER_COLOR[1] = g;
        SHADER_COLOR[2] = b;
        SHADER_COLOR[3] = a;
    }

    /** The current shader colour {r, g, b, a}; the live array, as in the game. */
    public static float[] getShaderColor() {
        return SHADER_COLOR;
    }
}
