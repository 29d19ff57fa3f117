/*
 * Stand-in of Minecraft 1.20.1's Tooltip, for running the mod here without the game.
 */
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

/** Text shown while the mouse is over a widget. */
public class Tooltip {
    private final Component message;

    private Tooltip(Component message) {
        this.message = message;
    }

    /** create. */
    public static Tooltip m_257550_(Component message) {
        return new Tooltip(message);
    }

    /** The tooltip's text (stand-in accessor). */
    public Component message() {
        return message;
    }
}
