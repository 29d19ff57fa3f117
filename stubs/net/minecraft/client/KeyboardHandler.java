/*
 * Stand-in of Minecraft 1.20.1's KeyboardHandler, for running the mod here without the game.
 * It keeps the clipboard (there is no system clipboard here).
 */
package net.minecraft.client;

public class KeyboardHandler {

    /** The clipboard's text. */
    private String clipboard = "";

    /** The clipboard's text ("" when empty). */
    public String m_90876_() {
        return clipboard;
    }

    /** Puts text on the clipboard. */
    public void m_90911_(String text) {
        this.clipboard = text != null ? text : "";
    }
}
