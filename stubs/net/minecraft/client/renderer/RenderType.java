/*
 * Stand-in of Minecraft 1.20.1's RenderType, for running the mod here without the game.
 */
package net.minecraft.client.renderer;

/** A kind of geometry; here only a marker, as every kind is painted the same way. */
public class RenderType {
    private static final RenderType GUI_OVERLAY = new RenderType();

    private RenderType() {
    }

    /** guiOverlay: flat coloured shapes on the gui. */
    public static RenderType m_285907_() {
        return GUI_OVERLAY;
    }
}
